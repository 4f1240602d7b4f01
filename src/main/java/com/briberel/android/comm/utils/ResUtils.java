/*
 * Looks up resource ids by name at runtime. Each public method is a thin wrapper for one resource
 * type, and all of them delegate to getResourceId, which searches only the calling app's own
 * package.
 */
package com.briberel.android.comm.utils;

import android.content.Context;

public class ResUtils {
    public static int getAnimatorId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "animator");
    }

    public static int getRawId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "raw");
    }

    public static int getStringId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "string");
    }

    public static int getColorId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "color");
    }

    public static int getIdId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "id");
    }


    public static int getLayoutId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "layout");
    }

    public static int getStyleId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "style");
    }

    public static int getDrawableId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "drawable");
    }

    public static int getIntegerId(Context context, String resourceName) {
        return getResourceId(context, resourceName, "integer");
    }


    /**
     * Resources.getIdentifier returns 0 when no resource with that name and type exists, so
     * callers must check for 0 before using the id. For example, getStringId(context,
     * "service_protocol") resolves the string named service_protocol. This name-based lookup is
     * slower than a compiled constant, so avoid it in hot paths.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }
}
