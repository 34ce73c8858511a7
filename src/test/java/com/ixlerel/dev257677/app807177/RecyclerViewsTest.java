/*
 * Robolectric tests of two custom RecyclerView behaviours: a grid layout manager that recomputes
 * its span count from the laid-out width, and a player list view that releases its adapter when it
 * is removed from its parent. Each test builds a bare activity and attaches a RecyclerView. It
 * then checks state before and after the main looper runs layout or removal.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewsTest {

    /**
     * The mdpi qualifier makes 1dp one pixel, so the window is 800 pixels wide. Two window columns
     * are 400 pixels each, and 1600 / 400 gives the 4 spans expected after layout.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp-mdpi")
    public void gridSpanCountFollowsWindowWidthOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        // Twice the 800dp window's width: columns as wide as 2 columns of the window make 4
        activity.setContentView(recycler, new FrameLayout.LayoutParams(1600, 400));
        // Before any layout pass, the span count is still the constructor value of 2.
        assertEquals(2, layoutManager.getSpanCount());

        // Idling the main looper runs the pending layout pass. This gives the recycler its
        // 1600-pixel width so the manager can recompute its columns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, recycler.getWidth());
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void playersListDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // The player's real layout is inflated under the app theme, so the RecyclerView checked
        // here comes from that layout rather than from code.
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        // A minimal one-item adapter; only its registration with the recycler matters, not what it
        // shows.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        recycler.setAdapter(adapter);
        assertSame(adapter, recycler.getAdapter());

        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the view from its parent detaches it, after which the recycler must hold no
        // adapter.
        assertNull(recycler.getAdapter());
        // No observers left means the recycler unregistered its data observer, so the adapter no
        // longer points back to the detached view.
        assertFalse(adapter.hasObservers());
    }
}
