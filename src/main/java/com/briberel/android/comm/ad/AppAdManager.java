/*
 * Initializes both ad SDKs in one call. TTAdSdk gets a config whose app id comes from
 * CsjAdManager, and GDTAdSdk gets the application context and the app id from YlhAdManager. The
 * TTAdSdk callback only logs failures under the tag "shell"; success does nothing.
 */
package com.briberel.android.comm.ad;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;

public class AppAdManager {
    public static void init(Context context) {
        final Context applicationContext = context.getApplicationContext();

        // 穿山甲 SDK 初始化
        TTAdSdk.init(context, buildConfig(context), new TTAdSdk.InitCallback() {
            @Override
            public void success() {
            }

            @Override
            public void fail(int code, String msg) {
                Log.e("shell", "init TTAdSdk fail, code: " + code + ", msg: " + msg);
            }
        });

        // 优量汇SDK 初始化
        GDTAdSdk.init(applicationContext, new YlhAdManager(context).getAdAppId());
    }

    /**
     * Uses the package name as the app name, turns off debug and TextureView, and enables
     * multi-process support, notifications and showing pages over the lock screen.
     */
    private static final TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId( new CsjAdManager(context).getAdAppId())
                .useTextureView(false)
                .appName(context.getPackageName())
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .debug(false)
                .directDownloadNetworkType(4)
                .supportMultiProcess(true)
                .build();
    }
}
