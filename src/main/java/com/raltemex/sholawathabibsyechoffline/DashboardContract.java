package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;

/**
 * What a dashboard tells its adapter: the activities its items open and how items are bound.
 */
public interface DashboardContract {

    /**
     * The activity class names, one per item position.
     */
    String[] getClassNamesArray(Context context);

    String[] getParentClassNamesArray();

    ItemBindingUtils getItemBindingUtils();
}
