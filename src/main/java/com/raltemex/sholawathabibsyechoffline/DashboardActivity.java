package com.raltemex.sholawathabibsyechoffline;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the dashboards: builds the screen (toolbar and item grid) from the layout, decoration
 * and toolbar settings that the subclass supplies through the hooks below.
 */
public abstract class DashboardActivity extends AndromoActivity {
    /**
     * True where the platform has activity transitions (API 21 and up).
     */
    protected boolean transitionsActive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * The toolbar, set as the action bar; null when the toolbar is not enabled.
     */
    protected Toolbar toolbar;

    protected abstract boolean isRootDashboard();

    protected abstract boolean isParentReachable();

    /**
     * Sets the layout, which holds a DetachingRecyclerView with id recycler_view and, when the
     * toolbar is enabled, a Toolbar with id toolbar.
     */
    protected abstract void setContentView();

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getLayoutStyle();

    /**
     * The preferred column count, kept within the minimum and the maximum spans for the current
     * orientation.
     */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /**
     * 0 for no decoration; any other type spaces the items by getDecorationSize() dp on each side.
     */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isShareActionEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        int maxSpans = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int columns = Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(), maxSpans));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, columns));
        if (getDecorationType() != 0) {
            final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics()));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * Sets the activity title and, when there is one, the toolbar title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            menu.add(Menu.NONE, R.id.action_share, Menu.NONE, R.string.share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Shares the title text through the chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getTitle().toString());
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The up arrow returns to the activity below, which isParentReachable() found.
     */
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
