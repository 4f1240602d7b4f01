/*
 * Supplies the ylhAd placement ids from the application's AppInfo to the AbstractAppIdManager
 * contract. Each getter reads the config again through the application context on every call, so a
 * replaced AppInfo takes effect without rebuilding this manager.
 */
package com.briberel.android.comm.ad;

import android.content.Context;

import com.briberel.android.comm.App;
import com.briberel.android.comm.pojo.AppInfo;

public class YlhAdManager extends AbstractAppIdManager {

    public YlhAdManager(Context context) {
        super(context);
    }

    @Override
    public String getAdAppId() {
        // The cast requires the application object to be an App; any other Application type throws
        // ClassCastException here.
        AppInfo.AdInfo info = ((App)mContext.getApplicationContext()).getAppInfo().ylhAd;
        if (info != null) {
            return info.appId;
        }
        // With no ylhAd section the caller gets an empty string rather than null, but a present
        // section whose field is unset still returns null.
        return "";
    }

    @Override
    public String getAdSplashId() {
        AppInfo.AdInfo info = ((App)mContext.getApplicationContext()).getAppInfo().ylhAd;
        if (info != null) {
            return info.splashId;
        }
        return "";
    }

    @Override
    public String getInterceptionId() {
        AppInfo.AdInfo info = ((App)mContext.getApplicationContext()).getAppInfo().ylhAd;
        if (info != null) {
            return info.interceptionId;
        }
        return "";
    }

    @Override
    public String getAdBannerId() {
        AppInfo.AdInfo info = ((App)mContext.getApplicationContext()).getAppInfo().ylhAd;
        if (info != null) {
            return info.bannerId;
        }
        return "";
    }

    @Override
    public String getRewardVideoId() {
        AppInfo.AdInfo info = ((App)mContext.getApplicationContext()).getAppInfo().ylhAd;
        if (info != null) {
            return info.rewardVideoId;
        }
        return "";
    }

}
