/*
 * Loads and shows one unified interstitial ad at a time through a single shared instance,
 * reporting the outcome to the caller's Handler. Message 1 is sent after the ad is shown, and
 * message 0 is sent when no ad arrives, rendering fails or the shown ad is closed.
 */
package com.briberel.android.comm.dialog;

import android.app.Activity;
import android.os.Handler;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.briberel.android.comm.ad.AppIdHelper;

public final class AdHelper {

    /**
     * The constructor is private, so every caller goes through this instance and shares the one
     * mUiAd field.
     */
    public static final AdHelper INSTANCE = new AdHelper();

    private UnifiedInterstitialAD mUiAd;

    private AdHelper() {

    }

    public final void loadInteractionAd(final Activity context, final Handler handler) {
        // Closing the previous ad first means at most one interstitial is held before the new one
        // is built.
        if (mUiAd != null) {
            mUiAd.close();
        }
        // 1. 初始化插屏广告
        mUiAd = new UnifiedInterstitialAD(context, AppIdHelper.getInstance().getInterceptionId(), new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onNoAD(AdError adError) {
                // Failure and a closed ad both send 0, so the handler cannot tell them apart from
                // the message alone.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onRenderSuccess() {
                // The ad is shown only if the SDK reports it valid; otherwise this callback sends
                // no message at all.
                if (mUiAd != null && mUiAd.isValid()) {
                    mUiAd.show(context);
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onRenderFail() {
                handler.sendEmptyMessage(0);
            }
        });
        // 2. 加载广告
        mUiAd.loadAD();
    }

}
