/*
 * Supplies Csj ad slot ids from the csjAd block of the app info held by the App application
 * object. Each getter casts the application context to App and returns an empty string when csjAd
 * is null. showInterceptionAd and showBannerView take that empty value as no ad.
 */
package com.briberel.android.comm.ad;

import android.content.Context;

import com.briberel.android.comm.App;
import com.briberel.android.comm.pojo.AppInfo;

public class CsjAdManager extends AbstractAppIdManager {

    public CsjAdManager(Context context) {
        super(context);

    }


    @Override
    public String getAdAppId() {
        // The app info is read again on every call rather than cached in this object.
        App app = (App) mContext.getApplicationContext();
        AppInfo.AdInfo ad = app.getAppInfo().csjAd;
        if (ad != null) {
            return ad.appId;
        }
        return "";
    }

    @Override
    public String getAdSplashId() {
        App app = (App) mContext.getApplicationContext();
        AppInfo.AdInfo ad = app.getAppInfo().csjAd;
        if (ad != null) {
            return ad.splashId;
        }
        return "";
    }

    @Override
    public String getInterceptionId() {
        App app = (App) mContext.getApplicationContext();
        AppInfo.AdInfo ad = app.getAppInfo().csjAd;
        if (ad != null) {
            return ad.interceptionId;
        }
        return "";
    }

    @Override
    public String getAdBannerId() {
        App app = (App) mContext.getApplicationContext();
        AppInfo.AdInfo ad = app.getAppInfo().csjAd;
        if (ad != null) {
            return ad.bannerId;
        }
        return "";
    }

    @Override
    public String getRewardVideoId() {
        App app = (App) mContext.getApplicationContext();
        AppInfo.AdInfo ad = app.getAppInfo().csjAd;
        if (ad != null) {
            return ad.rewardVideoId;
        }
        return "";
    }
}
