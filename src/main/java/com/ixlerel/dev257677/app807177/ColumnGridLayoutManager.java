/*
 * A GridLayoutManager that, once attached to a RecyclerView, recomputes its column count from the
 * view's measured width on wide screens. If the view has not been laid out yet, a one-shot global
 * layout listener repeats the computation after layout. setSpanCount is overridden to remember
 * each value, and that value is the starting point for the next computation.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Held weakly so the manager does not keep a detached view alive; it is reset to an empty
     * reference on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Because setSpanCount also updates the spanCount field, each attach searches upward from
        // the previous result. For example, a base of 3 that yields 4 makes the next attach start
        // from 4.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        // Picks the column count, from spanCount up to spanCount + 8, whose column width is
        // closest to the expected column width.
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return spanCount;
        }
        if (rv.getWidth() == 0) {
            // Calculate grid values after layout
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            return spanCount;
        }
        // We have a valid RecyclerView view bounds.
        // Now we can calculate a better span count based on available bounds.
        final int CANDIDATE_COUNT = 9;
        Context context = rv.getContext();
        int width = rv.getWidth();
        if (ScreenUtils.isWideScreen(context)) {
            int windowWidth = ScreenUtils.getWindowWidth(context);
            // Example: a window width of 1200 and spanCount 3 give an expected width of 400. For a
            // view width of 1600, 3 columns give 533 (diff 133) and 4 columns give 400 (diff 0). 5
            // columns give 320 (diff 80), which is larger than the previous diff, so the loop
            // returns 4.
            int expectedColumnWidth = windowWidth / spanCount;
            int argMinDiff = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            for (int i = 0; i < CANDIDATE_COUNT; ++i) {
                int columnCount = spanCount + i;
                int columnWidth = width / columnCount;
                int diff = Math.abs(columnWidth - expectedColumnWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    argMinDiff = columnCount;
                } else if (diff > lastDiff) {
                    return argMinDiff;
                }
                lastDiff = diff;
            }
            return argMinDiff;
        }
        // On screens that are not wide, the requested count is kept unchanged.
        return spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before updating, so it runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }

    }

}
