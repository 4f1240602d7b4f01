// Stand-in for the Pangle (穿山甲) ad SDK, which is not available here: only the members the app calls; it serves no ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
