/*
 * Starts the launcher activity through Robolectric's create, start and resume steps, then drains
 * the main looper so posted work such as the list's layout finishes. It prints the toolbar title
 * and each laid-out item's title. It asserts nothing, so it fails only if startup throws.
 */
package com.raltemex.sholawathabibsyechoffline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric launches the launcher activity, and this prints what
 * its screen shows. Run only by name (mvn -q test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Dashboard_000 activity = Robolectric.setupActivity(Dashboard_000.class);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Toolbar: " + activity.toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Only laid-out children are counted, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Item " + (i + 1) + ": " + title.getText());
        }
    }
}
