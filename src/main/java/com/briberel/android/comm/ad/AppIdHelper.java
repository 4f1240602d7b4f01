/*
 * Process-wide singleton that forwards every IAppIdManager call to a delegate chosen by chooseAd
 * or setProxy. If no delegate is set, the first getter creates a YlhAdManager, so init should run
 * with a context before any getter or chooseAd. chooseAd, setProxy and the null check are
 * synchronized on the instance, but each getter reads the delegate after that check returns.
 */
package com.briberel.android.comm.ad;

import android.content.Context;

import com.briberel.android.comm.pojo.AdSwitchResult;

public class AppIdHelper implements IAppIdManager{

    private IAppIdManager mManager;
    private Context mContext;
    private static AppIdHelper mHelper;

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Any value other than TYPE_AD_PLATFORM_CSJ selects YlhAdManager, unknown platform codes
     * included.
     */
    public synchronized void chooseAd(int adsPlatform) {
        if (adsPlatform != AdSwitchResult.TYPE_AD_PLATFORM_CSJ) {
            setProxy(new YlhAdManager(mContext));
        } else {
            setProxy(new CsjAdManager(mContext));
        }
    }

    public synchronized void setProxy(IAppIdManager proxy) {
        mManager = proxy;
    }

    /**
     * Falls back to YlhAdManager the first time a getter finds no delegate; before init it is
     * built with a null context.
     */
    private synchronized void checkNull() {
        if (mManager == null) {
            // 默认优量汇广告
            mManager = new YlhAdManager(mContext);
        }
    }

    @Override
    public String getUmId() {
        checkNull();
        return mManager.getUmId();
    }

    @Override
    public String getAdAppId() {
        checkNull();
        return mManager.getAdAppId();
    }

    @Override
    public String getAdSplashId() {
        checkNull();
        return mManager.getAdSplashId();
    }

    @Override
    public String getInterceptionId() {
        checkNull();
        return mManager.getInterceptionId();
    }

    @Override
    public String getAdBannerId() {
        checkNull();
        return mManager.getAdBannerId();
    }

    @Override
    public String getRewardVideoId() {
        checkNull();
        return mManager.getRewardVideoId();
    }

    @Override
    public String getUserProtocolUrl() {
        checkNull();
        return mManager.getUserProtocolUrl();
    }

    @Override
    public String getUserPrivacyUrl() {
        checkNull();
        return mManager.getUserPrivacyUrl();
    }

    @Override
    public int getBannerBottomMargin() {
        checkNull();
        return mManager.getBannerBottomMargin();
    }

    @Override
    public String getChannel() {
        checkNull();
        return mManager.getChannel();
    }

    /**
     * Creates the single instance lazily; because the method is synchronized on the class,
     * concurrent first calls share one helper.
     */
    public static synchronized AppIdHelper getInstance() {
        if (mHelper == null) {
            mHelper = new AppIdHelper();
        }
        return mHelper;
    }
}
