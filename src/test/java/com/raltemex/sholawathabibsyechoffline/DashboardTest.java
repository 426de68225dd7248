/*
 * Robolectric tests of the launcher dashboard. They check the toolbar title, the grid layout and
 * its one item, and a tap that starts the listed activity, sets a transition name and reads a
 * theme attribute through DeviceUtils. They also check the item image loaded through Glide. Every
 * test goes through start, which polls at most 250 rounds of 20 ms, about five seconds, and
 * returns even if the image never loaded.
 */
package com.raltemex.sholawathabibsyechoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 activity;
    private RecyclerView list;

    /**
     * Starts the dashboard and waits for the first item's image, so that no Glide load outlives
     * the test (Glide is shared by the tests).
     */
    private ItemViewHolder start() throws InterruptedException {
        activity = Robolectric.setupActivity(Dashboard_000.class);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler_view);
        ItemViewHolder item = (ItemViewHolder) list.findViewHolderForAdapterPosition(0);
        for (int i = 0; i < 250 && item.binding.itemImage.getDrawable() instanceof ColorDrawable; i++) {
            Thread.sleep(20);
            // Idling lets Glide's callbacks posted to the main thread replace the placeholder.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return item;
    }

    @Test
    public void startShowsTitleAndItemsInTheGrid() throws Exception {
        ItemViewHolder item = start();
        assertEquals("Dashboard", activity.toolbar.getTitle().toString());
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(1, list.getItemDecorationCount());
        assertEquals(1, list.getChildCount());
        // The single item's title is the same as the toolbar's.
        assertEquals("Dashboard", item.binding.itemTitle.getText().toString());
    }

    @Test
    public void tapOpensTheListedActivityOnly() throws Exception {
        ItemViewHolder item = start();
        ShadowActivity shadow = shadowOf(activity);
        item.itemView.performClick();
        // The one item lists Dashboard_000 itself, so tapping it starts the same activity class.
        assertEquals(Dashboard_000.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The click lock has been released by the time performClick returns.
        assertFalse(ClickState.locked);
        // The transition branch ran, with the target's app bar layout read from its theme.
        assertEquals("item_root_0", item.binding.itemRoot.getTransitionName());
        // getActivityInfo runs first, as the argument, and stores the resources that getAttrValue
        // needs.
        assertEquals(R.layout.standard_app_bar_no_image, DeviceUtils.getAttrValue(
                DeviceUtils.getActivityInfo(activity, Dashboard_000.class.getName()), R.attr.app_bar_layout));
        // An unknown class gives a null entry, which getAttrValue turns into 0.
        assertEquals(0, DeviceUtils.getAttrValue(DeviceUtils.getActivityInfo(activity, "a.Missing"), R.attr.app_bar_layout));

        // A direct call with 1 and 1 starts no activity.
        activity.onItemClick(item.itemView, 1, 1, item.binding);
        assertNull(shadow.getNextStartedActivity());

        // ClickState.locked is static, so it is reset right after the click to keep later tests
        // unlocked.
        ClickState.locked = true;
        item.itemView.performClick();
        ClickState.locked = false;
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void itemImageLoadsThroughGlide() throws Exception {
        ImageView image = start().binding.itemImage;
        // The placeholder colour has given way to the art, cropped to the image view.
        assertFalse(image.getDrawable() instanceof ColorDrawable);
        // The drawable's width matching the view's shows the art was sized to the view.
        assertEquals(image.getWidth(), image.getDrawable().getIntrinsicWidth());
        // GlideConfiguration is the first module ManifestParser reads from the manifest's
        // metadata.
        assertTrue(new ManifestParser(activity).parse().get(0) instanceof GlideConfiguration);
    }
}
