package com.raltemex.sholawathabibsyechoffline;

import android.app.Activity;

/**
 * Base of the app's activities.
 */
public class AndromoActivity extends Activity {

    /**
     * Tells whether up navigation from an activity can reach a parent screen.
     */
    public static class NavigationHelper {

        /**
         * Returns true when an activity lies below the given one in its task, so that up
         * navigation has a parent to return to. The style names the dashboard style of the
         * caller (for example "material"); every style navigates the same way here.
         */
        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }
}
