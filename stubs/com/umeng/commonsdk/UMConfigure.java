// Stand-in for the Umeng analytics SDK, which is not available here: only the init the app calls; it sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        // Only logs; the real SDK initializes.
        Log.i("UMConfigure", "init appKey=" + appKey + ", channel=" + channel);
    }
}
