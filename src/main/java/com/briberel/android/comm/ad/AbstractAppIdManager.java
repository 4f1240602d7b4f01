/*
 * Base for IAppIdManager implementations that reads umId, channel and the protocol and privacy
 * URLs from App's AppInfo, with a banner bottom margin of 0. The ad unit ids are left to
 * subclasses.
 */
package com.briberel.android.comm.ad;

import android.content.Context;

import com.briberel.android.comm.App;
import com.briberel.android.comm.pojo.AppInfo;

public abstract class AbstractAppIdManager implements IAppIdManager {
    protected Context mContext;

    /**
     * The context's application must be App, since every getter casts getApplicationContext() to
     * it.
     */
    public AbstractAppIdManager(Context context) {
        mContext = context;
    }

    @Override
    public String getUmId() {
        return ((App)mContext.getApplicationContext()).getAppInfo().umId;
    }

    @Override
    public String getUserProtocolUrl() {
        AppInfo.UrlInfo urlInfo = ((App)mContext.getApplicationContext()).getAppInfo().privacyInfo;
        // Without privacy info, both URL getters return an empty string instead of null.
        if (urlInfo != null) {
            return urlInfo.protocolUrl;
        }
        return "";
    }

    @Override
    public String getUserPrivacyUrl() {
        AppInfo.UrlInfo urlInfo = ((App)mContext.getApplicationContext()).getAppInfo().privacyInfo;
        if (urlInfo != null) {
            return urlInfo.privacyUrl;
        }
        return "";
    }

    @Override
    public String getChannel() {
        return ((App)mContext.getApplicationContext()).getAppInfo().channel;
    }

    @Override
    public int getBannerBottomMargin() {
        return 0;
    }
}
