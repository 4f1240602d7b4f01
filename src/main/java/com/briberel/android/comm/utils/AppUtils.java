/*
 * Small app helpers: the installed version name, or an empty string when the package lookup fails,
 * and the orientation check delegated to ViewUtils.
 */
package com.briberel.android.comm.utils;

import android.content.Context;

public class AppUtils {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isPortrait(Context context) {
        return ViewUtils.isPortrait(context);
    }
}
