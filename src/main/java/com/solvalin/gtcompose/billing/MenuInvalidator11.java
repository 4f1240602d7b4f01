/*
 * Asks the activity to redraw its options menu, and swallows any error so a failed menu refresh
 * never reaches the caller.
 */
package com.solvalin.gtcompose.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("NewApi")
public class MenuInvalidator11 extends MenuInvalidator
{
    @Override
    public void invalidateMenu(Activity activity)
    {
        try
        {
            activity.invalidateOptionsMenu();
        }
        catch (Throwable e)
        {
            //ignore, don't let menu change affect other things
        }
    }
}
