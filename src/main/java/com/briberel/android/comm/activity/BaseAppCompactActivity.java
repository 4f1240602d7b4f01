/*
 * Empty base activity that adds nothing to the platform Activity.
 */
package com.briberel.android.comm.activity;

import android.app.Activity;

public class BaseAppCompactActivity extends Activity {
}
