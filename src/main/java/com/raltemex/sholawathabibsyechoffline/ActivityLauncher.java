package com.raltemex.sholawathabibsyechoffline;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts activities of this app by class name.
 */
public class ActivityLauncher {

    public static void launch(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }
}
