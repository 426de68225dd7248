/*
 * Two static readings of the context's current resources: the smallest width, which does not
 * change with orientation, and the pixel width, which does.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;

public class DisplayUtils {

    /**
     * A device counts as a tablet when its smallest screen width is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels, the unit of View.getWidth().
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
