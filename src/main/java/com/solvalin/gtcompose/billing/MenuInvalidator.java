package com.solvalin.gtcompose.billing;

import android.app.Activity;
import android.os.Build;

public class MenuInvalidator
{
	/**
	 * Single shared instance, created on the first call and returned on every later call.
	 */
	protected static MenuInvalidator _invalidator = null;

    /**
     * Returns the menu invalidator
     * Returns the MenuInvalidator11 for Honeycomb and
     * the normal MenuInvalidator for older Android Versions
     */
    public static MenuInvalidator getMenuInvalidator()
    {
        try
        {
            if (_invalidator != null)
            {
                return _invalidator;
            }

            // API 11 and newer get the subclass that calls invalidateOptionsMenu. Older versions
            // get this class, whose invalidateMenu does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                _invalidator = new MenuInvalidator11();
            }
            else
            {
                _invalidator = new MenuInvalidator();
            }
        }
        catch (Throwable e)
        {
            //Fall back to the no-op invalidator
            _invalidator = new MenuInvalidator();
        }

        return _invalidator;
    }

    /**
     * Does nothing. This is the behaviour before Honeycomb and after a failed choice.
     */
    public void invalidateMenu(Activity activity) {}
}
