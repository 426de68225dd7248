/*
 * Resolves a theme attribute for an activity in two calls that share a static field.
 * getActivityInfo looks up the activity's manifest entry and stores the application's resources.
 * getAttrValue then builds a fresh theme from that entry's theme resource and reads the attribute
 * from it. Called before any getActivityInfo, getAttrValue returns 0.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class DeviceUtils {
    /**
     * The application's resources, kept by getActivityInfo so that getAttrValue can build the
     * theme of the activity it returned.
     */
    private static Resources resources;

    /**
     * Returns the manifest entry of the named activity of this app, or null when there is none.
     */
    public static ActivityInfo getActivityInfo(Context context, String className) {
        // Set before the lookup, so it is stored even when the activity is not found.
        resources = context.getApplicationContext().getResources();
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the resource id that the activity's theme (or else the application's theme) gives
     * the attribute, or 0 where it gives none.
     */
    public static int getAttrValue(ActivityInfo info, int attr) {
        if (info == null || resources == null || info.getThemeResource() == 0) {
            return 0;
        }
        Resources.Theme theme = resources.newTheme();
        // The new theme starts empty, so this style alone decides the result.
        theme.applyStyle(info.getThemeResource(), true);
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int value = values.getResourceId(0, 0);
        values.recycle();
        return value;
    }
}
