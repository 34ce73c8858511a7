package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportClicksAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity,
                R.array.Audioplayer_1593523729_6f4727852d_track_files,
                R.array.Audioplayer_1593523729_6f4727852d_track_titles,
                R.array.Audioplayer_1593523729_6f4727852d_track_descriptions,
                R.array.Audioplayer_1593523729_6f4727852d_track_types).build();
        playlist.setCurrentIndex(1);

        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                assertNotNull(menu);
                menus.add(position);
            }
        }, null, R.layout.audio_list_row_audioplayer_1593523729_6f4727852d);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        adapter.setPlaylist(playlist);
        ShadowLooper.idleMainLooper();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(4, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        assertEquals("Track One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("First bundled track of player one",
                ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());
        assertEquals("Live Radio", adapter.getItem(3).title);

        recycler.getChildAt(2).performClick();
        recycler.getChildAt(3).performLongClick();
        assertEquals(2, (int) clicks.get(0));
        assertEquals(3, (int) menus.get(0));
    }
}
