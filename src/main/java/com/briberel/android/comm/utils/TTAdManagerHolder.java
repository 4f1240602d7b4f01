/*
 * Initializes the TTAdSdk ad SDK once and hands out its TTAdManager. The config comes from
 * buildConfig, which reads the ad app id from AppIdHelper. Callers must call init and let its
 * asynchronous success callback run before calling get. Until then, get throws.
 */
package com.briberel.android.comm.utils;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.briberel.android.comm.ad.AppIdHelper;

/**
 * 穿山甲SDK管理类
 */
public final class TTAdManagerHolder {

    /**
     * Becomes true only inside the SDK's success callback. It stays false while initialization is
     * pending or after it fails.
     */
    private static boolean sInit;

    public static final TTAdManagerHolder INSTANCE = new TTAdManagerHolder();

    public final TTAdManager get() {
        // Throws rather than returning a manager, so any ad call made before the SDK reports
        // success fails fast.
        if (sInit) {
            return TTAdSdk.getAdManager();
        } else {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
    }

    public static final void init(Context context) {
        doInit(context);
    }

    // 广告sdk的初始化操作，只执行一次
    private static final void doInit(Context context) {
        // The guard only sees a completed success. A second init call before the first callback
        // arrives starts another TTAdSdk.init, and a later init call after a failure retries.
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context), new TTAdSdk.InitCallback() {
                @Override
                public void success() {
                    sInit = true;
                }

                @Override
                public void fail(int code, String msg) {
                    // On failure sInit stays false, so get keeps throwing until a later init
                    // succeeds.
                    Log.e("shell", "init TTAdSdk fail, code: " + code + ", msg: " + msg);
                }
            });
        }
    }

    private static final TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId(AppIdHelper.getInstance().getAdAppId())
                .useTextureView(false) //不使用TextureView控件播放视频
                .appName(context.getPackageName())
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(true) //开启调试日志
                .directDownloadNetworkType(4) //允许直接下载的网络状态
                .supportMultiProcess(true)//是否支持多进程，true支持
                .build();
    }

    private TTAdManagerHolder() {
    }
}
