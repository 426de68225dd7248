/*
 * Configures one dashboard screen and opens the screen chosen on it. The overrides give the base
 * activity fixed values: grid layout numbers, decoration, ads, analytics labels, toolbar and share
 * settings, and the class-name array read from resources. A click on an item resolves its adapter
 * position to a class name in that array and launches it through ActivityLauncher. When the base
 * class has transitions active, it first names the item's views for shared-element transitions,
 * based on the target's app bar layout. After any launch it resets the shared ClickState, and one
 * static ItemBindingUtils is built lazily and shared by every instance.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, DashboardContract {

    private static final boolean rootDashboard = true;

    private boolean transitionsEnabled = true;
    private boolean initialized = true;

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        // rootDashboard is always true, so this always returns false and the && stops before
        // navigationHelper is called.
        return !isRootDashboard() && navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is both the context and the click listener of the adapter, so adapter
        // clicks arrive at onItemClick below.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        // Landscape allows one more span than portrait (5 against 4).
        return 5;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0F;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0F;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0F;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // The result is indexed by adapter position in onItemClick, so entry i of this array is
        // the screen opened by item i.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray, but from this activity's own resources
        // instead of a passed context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * Static, so one helper is shared by all instances; in this class it is only reachable from
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the base activity's setup has run before the title is
        // applied.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and then reused by every instance, since the field is static.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    public ItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
        // Class.cast passes null through and throws ClassCastException for any binding that is not
        // an ItemBinding.
        return ItemBinding.class.cast(binding);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
        // closed instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // The adapter position can be -1 when the holder is not bound, which the range check in
        // the next method rejects.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] activities = getResources().getStringArray(R.array.activity_000_classes);
        // No position (-1) and positions past the end of the class list open nothing. This early
        // return also skips the click-state reset below.
        if (position < 0 || position >= activities.length) {
            return;
        }

        String activityToOpen = activities[position];

        if (transitionsActive) {
            boolean collapsingAppBar = true;
            boolean noImage = true;
            // The target's app_bar_layout attribute picks the transition targets: with_image gives
            // collapsing and image, collapsing_no_image gives collapsing and no image,
            // standard_no_image gives non-collapsing and no image, and any other value gives
            // non-collapsing with an image.
            switch (DeviceUtils.getAttrValue(DeviceUtils.getActivityInfo(this, activityToOpen), R.attr.app_bar_layout)) {
                case R.layout.collapsing_app_bar_with_image:
                    collapsingAppBar = true;
                    noImage = false;
                    break;
                case R.layout.collapsing_app_bar_no_image:
                    collapsingAppBar = true;
                    break;
                case R.layout.standard_app_bar_no_image:
                    collapsingAppBar = false;
                    break;
                default:
                    collapsingAppBar = false;
                    noImage = false;
                    break;
            }

            // Throws ClassCastException if the adapter supplied another binding type.
            ItemBinding itemBinding = (ItemBinding) binding;
            if (itemBinding.itemRoot != null) {
                // The item id makes each name unique among the items, e.g. id 7 gives
                // "item_root_7" and "item_image_7".
                ViewCompat.setTransitionName(itemBinding.itemRoot, "item_root_" + id);
            }
            if (itemBinding.itemImage != null) {
                ViewCompat.setTransitionName(itemBinding.itemImage, "item_image_" + id);
            }
            View statusBar = findViewById(android.R.id.statusBarBackground);
            View navigationBar = findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> pairs = new ArrayList<>(8);
            if (itemBinding.itemImage != null) {
                // A plain color drawable or a target without an image maps the item image onto the
                // target's app bar; otherwise it maps onto the target's image.
                if ((itemBinding.itemImage.getDrawable() instanceof ColorDrawable) || noImage) {
                    pairs.add(Pair.create(itemBinding.itemImage, "app_bar_layout"));
                } else {
                    pairs.add(Pair.create(itemBinding.itemImage, "activity_image"));
                }
            }
            if (itemBinding.itemTitle != null) {
                ViewCompat.setTransitionName(itemBinding.itemTitle, "item_title_" + id);
                // The title maps to the collapsing toolbar only when the target's layout uses one,
                // else to the plain toolbar.
                if (collapsingAppBar) {
                    pairs.add(Pair.create(itemBinding.itemTitle, "collapsing_toolbar"));
                } else {
                    pairs.add(Pair.create(itemBinding.itemTitle, "toolbar"));
                }
            }
            pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            pairs.add(Pair.create(toolbar, "toolbar"));

            pairs.toArray(new Pair[pairs.size()]);
            ActivityLauncher.launch(this, activityToOpen);
        } else {
            ActivityLauncher.launch(this, activities[position]);
        }

        // Both launch paths reach this reset, so the next tap is handled again after a launch.
        ClickState.locked = false;
        ClickState.count = 0;
    }

    /**
     * Walks the view tree depth first, clearing each background drawable's callback, then empties
     * every group after its children are done. A null view ends that branch.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Children are visited before removeAllViews below, while getChildAt can still reach
            // them.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            viewGroup.removeAllViews();
        }
    }
}
