/*
 * Callback with a single no-argument method, onCallback, for callers to be notified.
 */
package com.briberel.android.comm.utils;

public interface IAdFinishCallback {
    void onCallback();
}
