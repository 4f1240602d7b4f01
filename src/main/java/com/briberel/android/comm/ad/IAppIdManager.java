/*
 * Per-network lookup of ad app and slot ids, channel, user protocol and privacy URLs, and a banner
 * bottom margin.
 */
package com.briberel.android.comm.ad;

public interface IAppIdManager {
    String getAdAppId();

    String getChannel();

    String getUmId();

    String getUserProtocolUrl();

    String getUserPrivacyUrl();

    String getAdSplashId();

    String getInterceptionId();

    String getAdBannerId();
    String getRewardVideoId();
    int getBannerBottomMargin();
}
