// Stand-in for the GDT (优量汇) ad SDK, which is not available here: only the members the app calls; it serves no ads.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private final RewardVideoADListener mListener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        Log.i("GDTAdSdk", "load reward video ad: no ad");
        // Always onError; the real SDK requests ads.
        new Handler(Looper.getMainLooper()).post(() -> mListener.onError(new AdError(5004, "no ad (stand-in)")));
    }

    public void showAD(Activity activity) {
    }
}
