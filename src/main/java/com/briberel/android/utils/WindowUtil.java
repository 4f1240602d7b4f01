/*
 * Window helper that sets system UI flags on the decor view.
 */
package com.briberel.android.utils;

import android.view.View;
import android.view.Window;

public class WindowUtil {

    //隐藏底部虚拟按键，保留状态栏
    public static void SetOnlyNavigationWithVisibleStatus(Window window) {
        // Sticky immersive mode lets a swipe show the bars briefly, after which they hide again on
        // their own.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
