// Stand-in for the GDT (优量汇) ad SDK, which is not available here: only the members the app calls; it serves no ads.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener mListener;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        Log.i("GDTAdSdk", "load interstitial ad: no ad");
        new Handler(Looper.getMainLooper()).post(() -> mListener.onNoAD(new AdError(5004, "no ad (stand-in)")));
    }

    /**
     * Always false; the SDK checks its loaded ad.
     */
    public boolean isValid() {
        return false;
    }

    public void show(Activity activity) {
    }

    public void close() {
    }
}
