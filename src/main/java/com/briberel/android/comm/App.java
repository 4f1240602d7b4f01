/*
 * Process-wide state for the app. The application object stores itself in a static field and
 * builds the shared preferences wrapper, a background handler on its own thread and a main-thread
 * handler, which other code reaches through getInstance. The ad listener starts as a default and
 * can be replaced with setAdListener, and the app config is read lazily from a JSON asset.
 * Analytics and the ad manager are started at launch only when this is not the first launch;
 * initUmeng is public and can also be called on its own.
 */
package com.briberel.android.comm;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.briberel.android.comm.ad.AppAdManager;
import com.briberel.android.comm.ad.AppIdHelper;
import com.briberel.android.comm.ad.IAdListener;
import com.briberel.android.comm.ad.YlhAdListener;
import com.briberel.android.comm.pojo.AdSwitchResult;
import com.briberel.android.comm.pojo.AppInfo;
import com.briberel.android.comm.utils.LocalShared;
import com.google.gson.Gson;
import com.umeng.commonsdk.UMConfigure;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class App extends Application {
    // 应用配置（主入口、渠道、友盟、隐私协议、广告id），随应用打包在 assets 中
    private static final String APP_INFO_FILE = "app_info.json";

    /**
     * Null until onCreate runs; it is set there before anything else, so code started from
     * onCreate can already use getInstance.
     */
    private static App sInstance;

    private LocalShared mLocalShared;
    private Handler mAsyncHandler;
    private Handler mUiHandler;
    private IAdListener mAdListener;
    private AdSwitchResult mAdSwitchResult;
    private AppInfo mAppInfo;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mLocalShared = new LocalShared(this);
        // Background looper thread that is started and never quit in this class, so mAsyncHandler
        // runs posted tasks one at a time off the main thread.
        HandlerThread thread = new HandlerThread("shell-async");
        thread.start();
        mAsyncHandler = new Handler(thread.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());

        AppIdHelper.getInstance().init(this);
        // 默认优量汇广告
        mAdListener = new YlhAdListener();

        // On the first launch neither SDK is started here.
        if (!mLocalShared.isFirstLaunch()) {
            // 已同意隐私协议：初始化友盟统计和广告SDK
            initUmeng();
            AppAdManager.init(this);
        }
    }

    public LocalShared getLocalShared() {
        return mLocalShared;
    }

    public Handler getAsyncHandler() {
        return mAsyncHandler;
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    public IAdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(IAdListener adListener) {
        mAdListener = adListener;
    }

    public void setAdStatusResult(AdSwitchResult result) {
        mAdSwitchResult = result;
    }

    /**
     * Synchronized so concurrent first calls parse the asset only once. A read or parse failure,
     * or a JSON null, falls back to an empty AppInfo, which is cached, so a failed read is not
     * retried.
     */
    public synchronized AppInfo getAppInfo() {
        if (mAppInfo == null) {
            try (Reader reader = new InputStreamReader(getAssets().open(APP_INFO_FILE), StandardCharsets.UTF_8)) {
                mAppInfo = new Gson().fromJson(reader, AppInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mAppInfo == null) {
                mAppInfo = new AppInfo();
            }
        }
        return mAppInfo;
    }

    public void initUmeng() {
        AppIdHelper helper = AppIdHelper.getInstance();
        // Registers the analytics SDK as a phone with the key and channel from AppIdHelper, so
        // AppIdHelper.init must have run first; the last argument is an empty string.
        UMConfigure.init(this, helper.getUmId(), helper.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
