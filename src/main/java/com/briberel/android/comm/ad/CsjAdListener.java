/*
 * Shows ads from the TTAdSdk library in four formats: splash, interstitial inside a dialog, banner
 * and reward video. Each show method reads a slot id from a new CsjAdManager, builds an AdSlot and
 * loads through a TTAdNative. The load listener then attaches the ad view and its interaction
 * listener. Completion goes back through IAdFinishCallback for splash and reward video,
 * IOnCloseCallback for banners, and Handler messages for interstitials: message 1 follows a
 * successful render and message 0 a dismissal. The interstitial dialog and its ad sit in static
 * fields, so a later show or destroyInterceptionAd can tear down the previous one.
 */
package com.briberel.android.comm.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.briberel.android.comm.dialog.IOnCloseCallback;
import com.briberel.android.comm.utils.AppUtils;
import com.briberel.android.comm.utils.IAdFinishCallback;
import com.briberel.android.comm.utils.ResUtils;
import com.briberel.android.comm.utils.ViewUtils;

import java.util.List;

public class CsjAdListener implements IAdListener {
    /**
     * Set to true by both onRewardVideoCached overloads; onRewardVideoAdLoad tests it.
     */
    private boolean mIsRewardVideoLoaded;
    /**
     * Interstitial dialog that is currently or was last shown. It is static, so every instance
     * shares it and it outlives the instance that created it; this lets showAd and
     * destroyInterceptionAd dismiss it from any instance.
     */
    private static Dialog mAdDialog;
    /**
     * Express ad shown in mAdDialog; it is destroyed when the next interstitial replaces it and in
     * destroyInterceptionAd.
     */
    private static TTNativeExpressAd mAd;

    @Override
    public void showSplashAd(final Activity context, final ViewGroup parent, final IAdFinishCallback callback) {
        // The full screen size in pixels is requested as the image size, so a 1080x2340 screen
        // asks for a 1080x2340 splash.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        IAppIdManager appIdManager = new CsjAdManager(context);
        AdSlot adSlot;
        adSlot = new AdSlot.Builder()
                .setCodeId(appIdManager.getAdSplashId())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        // The loader gets the application context, while the Activity is still used below to check
        // isFinishing before the view is attached.
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context.getApplicationContext());
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("shell", "onError: " + code + ", msg: " + message);
                // A load error ends the splash at once, so the caller is not left waiting.
                callback.onCallback();
            }

            @Override
            public void onTimeout() {
                // Reached when loading exceeds the 30000 ms limit passed as the last argument of
                // loadSplashAd.
                Log.w("shell", "onTimeout");
                callback.onCallback();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd splashAd) {
                if (splashAd == null) {
                    callback.onCallback();
                    return;
                }
                View view = splashAd.getSplashView();
                // The view is attached only when it exists, a parent was given and the Activity is
                // not finishing; otherwise the caller is released at once. The parent is cleared
                // first, so repeated calls leave a single splash view in it.
                if (view != null && parent != null && !context.isFinishing()) {
                    parent.setVisibility(View.VISIBLE);
                    parent.removeAllViews();
                    parent.addView(view);
                } else {
                    callback.onCallback();
                }
                // Skip and natural end both finish the splash; clicks and show events need no
                // action here.
                splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onAdSkip() {
                        callback.onCallback();
                    }

                    @Override
                    public void onAdTimeOver() {
                        callback.onCallback();
                    }
                });
                // A download listener is attached only for download-type ads. It records in
                // hasShow that a download became active and ignores every other state.
                if (splashAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    splashAd.setDownloadListener(new TTAppDownloadListener() {
                        // Turns true on the first onDownloadActive and stays true.
                        boolean hasShow;

                        public final boolean getHasShow() {
                            return this.hasShow;
                        }

                        public final void setHasShow(boolean hasShow) {
                            this.hasShow = hasShow;
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!this.hasShow) {
                                this.hasShow = true;
                            }

                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {


                        }

                        @Override
                        public void onIdle() {

                        }

                    });
                }
            }
        }, 30000);

    }

    /**
     * No splash reference is kept by this class, so there is nothing to release.
     */
    @Override
    public void destroySplashAd() {
    }

    @Override
    public void showInterceptionAd(final Activity context, final Handler handler) {
        // An empty or null id skips the load, and no Handler message is sent. CsjAdManager returns
        // an empty string when no Csj settings exist.
        String codeId = new CsjAdManager(context).getInterceptionId();
        if (TextUtils.isEmpty(codeId)) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int imgWidth;
        int imgHeight;
        float density = dm.density;
        // Portrait: the width is the screen width minus 40 dp of margin and the height is two
        // thirds of that width; 1080 px at density 3 gives 1080 - 120 = 960 wide and 640 high.
        // Landscape: the height is two thirds of the screen height and the width equals the screen
        // height; a 1080 px height gives 1080 x 720.
        if (ViewUtils.isPortrait(context)) {
            imgWidth = (int) (dm.widthPixels - (40 * dm.density));
            imgHeight = imgWidth * 2 / 3;
        } else {
            imgHeight = dm.heightPixels * 2 / 3;
            imgWidth = dm.heightPixels;
        }
        Log.d("shell", "ad width: " + imgWidth + ", height: " + imgHeight);
        // The image size is in pixels, while the express size is divided by density to give dp, so
        // 960x640 px at density 3 becomes about 320x213 dp. Two ads are requested, but only the
        // first is shown.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(2)
                .setImageAcceptedSize(imgWidth, imgHeight)
                .setExpressViewAcceptedSize(imgWidth / density, imgHeight / density)
                .setNativeAdType(AdSlot.TYPE_INTERACTION_AD)
                .build();
        TTAdSdk.getAdManager().createAdNative(context).loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String msg) {
                // Load errors are only logged, and the handler gets no message in this case.
                Log.w("shell", "load error : " + code + ", " + msg);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                // imgWidth and imgHeight are effectively final, which lets the listener pass them
                // on to size the dialog.
                showAd(context, handler, ads.get(0), imgWidth, imgHeight);
            }
        });


    }

    /**
     * Shows a loaded interstitial in a dialog that replaces any earlier one. It dismisses a
     * showing dialog and destroys the previous ad first, then stores the new ones in the static
     * fields. A render success sends handler message 1. The close button, an ad click, an ad
     * dismiss and a render failure each dismiss the dialog, and the dismiss listener then sends
     * message 0.
     */
    private final void showAd(final Context context, final Handler handler, final TTNativeExpressAd ad, final int imgWidth, final int imgHeight) {
        // Nothing is shown for a finishing Activity, and the stored dialog and ad are left as they
        // are.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        if (mAdDialog != null && mAdDialog.isShowing()) {
            mAdDialog.dismiss();
            mAdDialog = null;
        }
        // The previous ad is destroyed whether or not its dialog was still showing.
        if (CsjAdListener.mAd != null) {
            CsjAdListener.mAd.destroy();
        }
        CsjAdListener.mAd = ad;
        final Dialog dialog = new Dialog(context, ResUtils.getStyleId(context, "CommDialog"));
        mAdDialog = dialog;
        // The back key closes the dialog, but a touch outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context).inflate(ResUtils.getLayoutId(context, "dialog_ad_insert"), null);
        float density = context.getResources().getDisplayMetrics().density;
        // The dialog is 20 dp wider and 10 dp taller than the ad area; with 960x640 px at density
        // 3, the content is 1020x670 px.
        dialog.setContentView(view, new ViewGroup.LayoutParams((int) (imgWidth + 20 * density), (int) (imgHeight + density * 10)));
        ViewGroup container = dialog.findViewById(ResUtils.getIdId(context, "container"));
        View closeView = dialog.findViewById(ResUtils.getIdId(context, "dialog_close"));
        closeView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                dialog.dismiss();
            }
        });
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onAdClicked(View view, int type) {
                dialog.dismiss();
            }

            @Override
            public void onAdDismiss() {
                dialog.dismiss();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                dialog.dismiss();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // Message 1 tells the handler's owner that the interstitial rendered; message 0
                // comes from the dismiss listener below.
                handler.sendEmptyMessage(1);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface f) {
                handler.sendEmptyMessage(0);
            }
        });
        // render is called before the view goes into the container; the result arrives through
        // onRenderSuccess or onRenderFail.
        ad.render();

        View adView = ad.getExpressAdView();
        ViewParent vp = null;
        // An express view attached earlier may still have a parent. Adding a view that already has
        // a parent throws IllegalStateException, so the old parent is emptied first.
        if (adView != null) {
            vp = adView.getParent();
        }
        if (vp instanceof ViewGroup) {
            ((ViewGroup) vp).removeAllViews();
        }
        container.addView(ad.getExpressAdView());
        dialog.show();
    }

    @Override
    public void destroyInterceptionAd() {
        // Dismisses the dialog whether or not it is showing, destroys the ad and clears both
        // static fields, so the next showAd starts with nothing stored.
        if (mAdDialog != null) {
            mAdDialog.dismiss();
        }
        mAdDialog = null;
        if (mAd != null) {
            mAd.destroy();
        }
        mAd = null;
    }

    /**
     * No banner ad reference is kept by this class, so this does nothing.
     */
    @Override
    public void destroyBannerAd() {
    }

    @Override
    public void showBannerView(final Activity context, final ViewGroup rootView, final IOnCloseCallback closeCallback) {
        String codeId = new CsjAdManager(context).getAdBannerId();
        // An empty banner id reports a close straight away; load errors and empty results below do
        // the same.
        if (TextUtils.isEmpty(codeId)) {
            if (closeCallback != null) {
                closeCallback.onCloseCallback();
            }
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // The width passed is the raw pixel width of the screen, such as 1080, with a fixed height
        // of 75.
        float expressViewHeight = 75;
        float expressViewWidth = dm.widthPixels;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(2)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String msg) {
                Log.e("shell", "load banner ad error: " + code + ", msg: " + msg);
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                if (list == null || list.isEmpty()) {
                    if (closeCallback != null) {
                        closeCallback.onCloseCallback();
                    }
                    return;
                }
                // Only the first of up to two ads is placed. The static showAd gets a null
                // handler, so banner events are reported only through closeCallback.
                showAd(context, list.get(0), rootView, closeCallback, null);

            }
        });

    }

    /**
     * Converts 50 dp in portrait or 40 dp in landscape to pixels and truncates; at density 2.75,
     * portrait gives 137 px and landscape gives 110 px.
     */
    @Override
    public int getBannerHeight(Activity activity) {
        int height = 50;
        if (!AppUtils.isPortrait(activity)) {
            height = 40;
        }
        int h = (int) (activity.getResources().getDisplayMetrics().density * height);
        return h;
    }

    @Override
    public void showRewardVideo(final Activity context, final IAdFinishCallback callback) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(new CsjAdManager(context).getRewardVideoId()) //广告位id
                .setRewardName("") //奖励的名称
                .setRewardAmount(1)  //奖励的数量
                .setUserID("tag123456")//用户id,必传参数
                .setMediaExtra("media_extra") //附加参数，可选
                .setOrientation(2) //必填参数，期望视频的播放方向
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("shell", "reward video --> onError: " + code + ", " + message);
                // A load error ends the flow through the callback without showing anything.
                callback.onCallback();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Only logs; showing waits for the cached callback below.
                Log.e("shell", "Callback --> onRewardVideoCached");
                if(ad != null) {
                    if(!mIsRewardVideoLoaded) {

                    }
                }
            }

            @Override
            public void onRewardVideoCached() {
                Log.e("shell", "Callback --> onRewardVideoCached");
                mIsRewardVideoLoaded = true;
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                Log.e("shell", "Callback --> onRewardVideoCached");
                mIsRewardVideoLoaded = true;
                showRewardVideoAd(context, ttRewardVideoAd, callback);
            }
        });
    }

    /**
     * Shows the video in a custom scene named reward_dialog, then sets the interaction listener.
     * hasFinished makes the callback fire at most once, for whichever of close, video error or
     * reward verification comes first; a verified reward followed by a close triggers it only on
     * verification. rewardVerify is not inspected, so every outcome reaches the caller the same
     * way.
     */
    private void showRewardVideoAd(Activity context, TTRewardVideoAd mttRewardVideoAd, final IAdFinishCallback callback) {
        mttRewardVideoAd.showRewardVideoAd(context, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "reward_dialog");
        //设置广告互动监听回调
        mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            boolean hasFinished;

            @Override
            public void onAdShow() {

            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onAdClose() {
                if (!hasFinished) {
                    hasFinished = true;
                    callback.onCallback();
                }
            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onVideoError() {
                if (!hasFinished) {
                    hasFinished = true;
                    callback.onCallback();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                if (!hasFinished) {
                    hasFinished = true;
                    callback.onCallback();
                }
            }

            @Override
            public void onSkippedVideo() {

            }
        });
    }

    /**
     * Places a loaded express banner in container. Dismissal, render failure and a dislike
     * selection go to closeCallback and handler message 0, and render success sends message 1;
     * either target may be null. context must be an Activity because it is cast for the dislike
     * dialog.
     */
    private static void showAd(final Context context, final TTNativeExpressAd ad, final ViewGroup container, final IOnCloseCallback closeCallback, final Handler handler) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdDismiss() {
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        });
        ad.render();
        // As with the interstitial, a view still attached elsewhere is removed from its parent
        // before it is added here.
        View adView = ad.getExpressAdView();
        ViewParent vp = null;
        if (adView != null) {
            vp = adView.getParent();
        }
        if (vp instanceof ViewGroup) {
            ((ViewGroup) vp).removeAllViews();
        }
        // A negative top margin pulls the banner up by 5 dp in portrait or 15 dp in landscape,
        // which is -15 px or -45 px at density 3. The container is emptied first, so it holds one
        // banner.
        int top = AppUtils.isPortrait(context) ? -5 : -15;
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = (int) (top * context.getResources().getDisplayMetrics().density);
        container.removeAllViews();
        container.addView(adView, params);

        // Choosing a dislike reason counts as a close; cancelling the dislike dialog keeps the
        // banner.
        ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
            public void onShow() {
            }

            public void onSelected(int position, String value, boolean enforce) {
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }

            public void onCancel() {
            }
        });
    }

    /**
     * No reward ad reference is kept by this class, so there is nothing to release.
     */
    @Override
    public void destroyRewardAd() {

    }
}
