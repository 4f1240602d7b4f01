/*
 * Keeps at most one banner ad view, held in a static field, inside whatever container the caller
 * passes. showBannerAd tears down the previous banner, builds a new one, adds it at full width
 * with a height derived from screen size and orientation, and then starts loading. The caller's
 * close callback runs when no ad is available or the banner is closed. getScale drives both
 * getUnifiedBannerLayoutParams and getBannerHeight, so the height a caller reserves matches the
 * height the view is laid out with.
 */
package com.briberel.android.comm.dialog;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.briberel.android.comm.ad.AppIdHelper;

public class BannerAdHelper {

    private static UnifiedBannerView mBannerView;

    /**
     * 请求广告条数据
     */
    public static void showBannerAd(final Activity activity, final ViewGroup container, IOnCloseCallback closeCallback) {
        // The old view is removed from this call's container, then destroyed and forgotten before
        // the new one is built.
        UnifiedBannerView bv = mBannerView;
        if (bv != null) {
            container.removeView(bv);
            bv.destroy();
            mBannerView = null;
        }
        bv = new UnifiedBannerView(activity, AppIdHelper.getInstance().getAdBannerId(), new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
            }

            @Override
            public void onADReceive() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClosed() {
                if (closeCallback != null) {
                    closeCallback.onCloseCallback();
                }
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {

            }
        });
        // The view joins the container before loading starts, at full width and with its height
        // from the screen-size rule below.
        container.addView(bv, getUnifiedBannerLayoutParams(activity));

        mBannerView = bv;
        bv.loadAD();
    }

    private static void loadBannerAd() {
        if (mBannerView != null) {
            mBannerView.loadAD();
        }
    }

    private static void closeBannerAd() {
        // Detaches the view from whatever parent currently holds it, unlike showBannerAd, which
        // uses the container it is given, and then destroys it.
        if (mBannerView != null) {
            ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
            mBannerView.destroy();
            mBannerView = null;
        }
    }

    /**
     * 获取联盟Banner 广告条局部属性
     *
     * @param activity 上下文
     */
    public static ViewGroup.LayoutParams getUnifiedBannerLayoutParams(Activity activity) {
        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        // Height is the screen width divided by getScale. A 1080x1920 portrait screen gives
        // round(1080 / 6.4) = 169 px, and a 1920x1080 landscape screen gives 1920 / 10 = 192 px.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(outSize.x / getScale(outSize.x, outSize.y)));
    }

    public static int getBannerHeight(Activity activity) {
        Point outSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        return Math.round(outSize.x / getScale(outSize.x, outSize.y));
    }

    public static void destroy() {
        // Only destroys the view: mBannerView keeps pointing at it and the view stays in its
        // parent.
        UnifiedBannerView ubv = mBannerView;
        if (ubv != null) {
            ubv.destroy();
        }
    }

    private static float getScale(int width, int height) {
        float scale;
        // A square screen does not count as wider, so it uses the portrait scale of 6.4.
        if (width > height) {
            scale = 10;
        } else {
            scale = 6.4f;
        }
        return scale;
    }

}
