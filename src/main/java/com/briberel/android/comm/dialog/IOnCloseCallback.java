/*
 * Single-method callback that BannerAdHelper runs when its banner gets no ad or is closed.
 */
package com.briberel.android.comm.dialog;

public interface IOnCloseCallback {

    void onCloseCallback();

}
