package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Provides the optimal number of columns to show in a GridLayout, for a given preferred column count
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Every setSpanCount() call overwrites this, including the computed count set in
     * onAttachedToWindow(), so later recomputations start from that value.
     */
    protected int baseSpanCount;
    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, final int preferredColumnCount) {
        super(context, preferredColumnCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Save this as the base span count for when the count needs to be re-calculated.
        baseSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Save RecyclerView as weak reference
        recyclerViewRef = new WeakReference<>(recyclerView);

        // Compute the span count that we want based upon the initially preferred column count
        int spanCount = computeSpanCount(baseSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Reset RecyclerView reference
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int preferredColumns) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return preferredColumns;
        }

        // A width of 0 means the view is not laid out yet. The preferred count is used for now,
        // and the listener recomputes once the view has been measured.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            return preferredColumns;
        }

        Context context = recyclerView.getContext();

        int actualColumns;
        final boolean isTablet = DisplayUtils.isTablet(context);
        if (isTablet) {

            // For tablets, search upwards from the preferred column count for the column width
            // closest to the one the preferred count gives on the full screen width
            final int rvWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);

            // preferredColumns must be above 0, or this divides by zero. For example, with a 1200
            // px screen and 3 preferred columns the target is 400 px. A 1200 px view gives a diff
            // of 0 at 3 columns and 100 at 4, so the search stops at 3.
            final int targetColumnWidth = screenWidth / preferredColumns;

            actualColumns = preferredColumns;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int numIterations = 0;
            // This tries at most nine counts, from the preferred count up to the preferred count
            // plus 8.
            final int MAX_ITERATIONS = 9;

            while (numIterations < MAX_ITERATIONS) {
                int columns = preferredColumns + numIterations;
                int actualColumnWidth = rvWidth / columns;
                int diff = Math.abs(actualColumnWidth - targetColumnWidth);
                if (diff < bestDiff) {
                    actualColumns = columns;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    // The difference is growing again, so the best count has been found
                    break;
                }
                numIterations++;
                previousDiff = diff;
            }
        } else {
            // This is a smartphone, so just go with the preferred column count
            actualColumns = preferredColumns;
        }

        return actualColumns;
    }

    /**
     * Listens for the view tree's global layout, so the span count is computed once the view is
     * measured
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View targetView = this.recyclerView;

            // The RecyclerView has now been measured, so remove this listener to stop further calls
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener() only exists from API 16, so older versions use
                // the deprecated name.
                targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // targetView has been measured, now compute span count
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            int spanCount = computeSpanCount(baseSpanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
