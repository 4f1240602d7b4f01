/*
 * Provides the same ad formats with the com.qq.e ad SDK, reading slot ids from a new YlhAdManager
 * on each call. Here the SDK objects load and render themselves: the splash shows directly in the
 * parent, interstitials show on render success, banners are added to the root view before loading,
 * and reward videos show once loaded. Interstitial and banner objects are kept in fields so that a
 * new show can close or destroy the previous one. The reward video object is kept so its load
 * callback can show it. Handler message 1 marks a shown interstitial, and 0 marks a failure or a
 * close.
 */
package com.briberel.android.comm.ad;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.briberel.android.comm.dialog.BannerAdHelper;
import com.briberel.android.comm.dialog.IOnCloseCallback;
import com.briberel.android.comm.utils.IAdFinishCallback;

import java.util.Map;

public class YlhAdListener implements IAdListener {
    /**
     * Assigned just before loadAD so onADLoad can call showAD on it; each showRewardVideo call
     * replaces it.
     */
    private RewardVideoAD mRewardVideoAd;
    @Override
    public void showSplashAd(Activity activity, ViewGroup parent, IAdFinishCallback callback) {
        IAppIdManager manager = new YlhAdManager(activity);
        SplashAD splashAD = new SplashAD(activity, manager.getAdSplashId(), new SplashADListener() {
            @Override
            public void onADDismissed() {
                // Both dismissal and no ad release the caller; the other events need no action.
                callback.onCallback();
            }

            @Override
            public void onNoAD(AdError adError) {
                callback.onCallback();
            }

            @Override
            public void onADPresent() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADTick(long l) {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADLoaded(long l) {

            }
        }, 0);
        // Loads the splash and shows it inside parent in one step.
        splashAD.fetchFullScreenAndShowIn(parent);
    }

    @Override
    public void destroySplashAd() {

    }

    private UnifiedInterstitialAD mUiAd;

    @Override
    public void showInterceptionAd(final Activity context, final Handler handler) {
        // A previous interstitial is closed before a new one replaces the field.
        if (mUiAd != null) {
            mUiAd.close();
        }
        mUiAd = new UnifiedInterstitialAD(context, new YlhAdManager(context).getInterceptionId(), new UnifiedInterstitialADListener() {


            @Override
            public void onADReceive() {

            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {
                // No ad, a close and a render failure each send message 0.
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
                // The ad is shown only while it is still valid; if it is not, this render sends no
                // message.
                if(mUiAd != null && mUiAd.isValid()) {
                    mUiAd.show(context);
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onRenderFail() {
                handler.sendEmptyMessage(0);
            }
        });
        mUiAd.loadAD();
    }

    /**
     * Does nothing; mUiAd is closed only when the next showInterceptionAd starts.
     */
    @Override
    public void destroyInterceptionAd() {

    }

    private UnifiedBannerView mBannerView;

    @Override
    public void showBannerView(Activity activity, final ViewGroup rootView, final IOnCloseCallback closeCallback) {
        // Any previous banner is destroyed before the id check, so even an empty id releases the
        // old banner object.
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
        String id = new YlhAdManager(activity).getAdBannerId();
        if (TextUtils.isEmpty(id)) {
            if (closeCallback != null) {
                closeCallback.onCloseCallback();
            }
            return;
        }
        UnifiedBannerView bannerView = new UnifiedBannerView(activity, id, new UnifiedBannerADListener() {

            @Override
            public void onADReceive() {

            }

            /**
             * 广告曝光
             */
            @Override
            public void onADExposure() {

            }

            /**
             * 广告点击
             */
            @Override
            public void onADClicked() {

            }

            /**
             * 广告点击离开应用
             */
            @Override
            public void onADLeftApplication() {

            }

            /**
             * 广告关闭
             */
            @Override
            public void onADClosed() {
                // Close and no ad both report through closeCallback; the other events are ignored.
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
            }

            /**
             * 广告展开全屏
             */
            @Override
            public void onADOpenOverlay() {

            }

            /**
             * 广告关闭全屏
             */
            @Override
            public void onADCloseOverlay() {

            }

            @Override
            public void onNoAD(AdError error) {
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
            }
        });
        // The banner view is added before loadAD, using layout params from BannerAdHelper, and
        // replaces whatever rootView held.
        rootView.removeAllViews();
        ViewGroup.LayoutParams params = BannerAdHelper.getUnifiedBannerLayoutParams(activity);
        rootView.addView(bannerView, params);
        this.mBannerView = bannerView;
        bannerView.loadAD();
    }

    @Override
    public int getBannerHeight(Activity activity) {
        // The height comes from BannerAdHelper, the same helper that sizes the banner's layout
        // params.
        return BannerAdHelper.getBannerHeight(activity);
    }
    @Override
    public void destroyBannerAd() {

    }

    @Override
    public void showRewardVideo(final Activity context, final IAdFinishCallback callback) {
        RewardVideoAD rewardVideoAD = new RewardVideoAD(context, new YlhAdManager(context).getRewardVideoId(), new RewardVideoADListener() {
            // Guards onReward and onADClose so the callback fires at most once; a reward followed
            // by a close gives one call. onError does not check the flag.
            boolean hasFinished;

            @Override
            public void onADLoad() {
                // mRewardVideoAd is set before loadAD runs, so it points to this load's ad unless
                // a later showRewardVideo has replaced it since.
                if(mRewardVideoAd != null) {
                    mRewardVideoAd.showAD(context);
                }

            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onADShow() {

            }

            @Override
            public void onADExpose() {

            }

            @Override
            public void onReward(Map<String, Object> map) {
                if (!hasFinished) {
                    hasFinished = true;
                    callback.onCallback();
                }
            }

            @Override
            public void onADClick() {

            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onADClose() {
                if (!hasFinished) {
                    hasFinished = true;
                    callback.onCallback();
                }
            }

            @Override
            public void onError(AdError error) {
                if (error != null) {
                    Log.e("shell", "ylh ad code: " + error.getErrorCode() + ", msg: " + error.getErrorMsg());
                }
                // The callback runs even when error is null; only the log line is skipped.
                callback.onCallback();
            }
        });
        mRewardVideoAd = rewardVideoAD;
        rewardVideoAD.loadAD();
    }

    @Override
    public void destroyRewardAd() {

    }
}
