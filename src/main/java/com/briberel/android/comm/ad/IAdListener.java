/*
 * Contract for an ad backend, implemented by CsjAdListener and YlhAdListener. Each format pairs a
 * show method with a destroy method and reports completion through a callback or, for
 * interstitials, Handler messages; it also supplies a banner height.
 */
package com.briberel.android.comm.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.briberel.android.comm.dialog.IOnCloseCallback;
import com.briberel.android.comm.utils.IAdFinishCallback;

public interface IAdListener {
    void showSplashAd(Activity activity, ViewGroup parent, IAdFinishCallback callback);
    void destroySplashAd();
    void showInterceptionAd(Activity context, Handler handler);
    void destroyInterceptionAd();
    void showBannerView(Activity context, ViewGroup rootView, IOnCloseCallback closeCallback);
    int getBannerHeight(Activity activity);
    void destroyBannerAd();
    void showRewardVideo(Activity context, IAdFinishCallback callback);
    void destroyRewardAd();
}
