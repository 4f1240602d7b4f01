/*
 * Records in a public static flag whether the device manufacturer string begins with a fixed
 * prefix.
 */
package com.solvalin.gtcompose;

import android.os.Build;

public class DeviceManager {
	public static boolean Marshall = false;

	public static void checkDevice() {
		try {
			Marshall = false;
						
			if(Build.MANUFACTURER == null)
				return;

			if(Build.MANUFACTURER.startsWith("Zound")) {
				Marshall = true;
			}
		}
		catch(Throwable ex) {
		}		
	}
}
