// Stand-in for the Pangle (穿山甲) ad SDK, which is not available here: only the members the app calls; it serves no ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public final class TTAdSdk {
    private static final TTAdManager sManager = new TTAdManager();

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        Log.i("TTAdSdk", "init appId=" + config.getAppId());
        if (callback != null) {
            callback.success();
        }
    }

    public static TTAdManager getAdManager() {
        return sManager;
    }
}
