/*
 * Persists two boolean flags, first launch and has comment, in a private preferences file named
 * "shared". resetLaunch separately writes a fixed set of values into a second private file named
 * after the package plus ".v2.playerprefs". Setters use apply, so the write to disk is
 * asynchronous but a read right after it sees the new value.
 */
package com.briberel.android.comm.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalShared {
    private static final String FLAG_FIRST_LAUNCH = "first_launch";
    private static final String FLAG_HAS_COMMENT = "has_comment";
    private SharedPreferences mSp;

    public LocalShared(Context context) {
        mSp = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
    }

    public void resetLaunch(Context context) {
        context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("Con", 0)
                .putInt("UserConsent", 0)
                .putInt("Concent1", 0)
                .putInt("GDPR", 0)
                .putInt("Consent", 0)
                .putInt("PrivacyCheck", 0)
                .putString("SquishBall", "Watched")
                .apply();
    }

    public void setFirstLaunch(boolean isFirst) {
        mSp.edit().putBoolean(FLAG_FIRST_LAUNCH, isFirst).apply();
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install with no stored flag counts as a first launch until
        // setFirstLaunch(false) is called.
        return mSp.getBoolean(FLAG_FIRST_LAUNCH, true);
    }

    public void setHasComment(boolean hasComment) {
        mSp.edit().putBoolean(FLAG_HAS_COMMENT, hasComment).apply();
    }

    public boolean hasComment() {
        // Defaults to false when the flag has never been written.
        return mSp.getBoolean(FLAG_HAS_COMMENT, false);
    }

}
