// Stand-in for the GDT (优量汇) ad SDK, which is not available here: only the members the app calls; it serves no ads.
package com.qq.e.comm.managers;

import android.content.Context;
import android.util.Log;

public class GDTAdSdk {
    public static void init(Context context, String appId) {
        // Only logs; the real SDK initializes.
        Log.i("GDTAdSdk", "init appId=" + appId);
    }
}
