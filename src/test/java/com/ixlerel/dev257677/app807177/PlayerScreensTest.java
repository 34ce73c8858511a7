/*
 * Runs a single scenario, opensAndPlays, on four screens with different playlists. Each run checks
 * the rows, plays row 1 for two seconds, pauses, and then closes the screen, checking that the
 * current-time blink stops once the screen is gone.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * Each player screen, opened from the launcher, shows its playlist and plays the track tapped; paused, its current
 * time blinks until the screen is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private PlayerHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new PlayerHarness();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    private void opensAndPlays(Class<? extends Activity> screenClass, List<String> titles) {
        ActivityController<? extends Activity> controller = harness.open(screenClass);
        Activity screen = controller.get();
        assertEquals(titles, PlayerHarness.rows(screen));
        // Before anything plays, the title shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), PlayerHarness.text(screen, R.id.track_title));

        PlayerHarness.tap(screen, 1);
        harness.pump();
        // Two seconds of looper time on 60 s media.
        harness.elapse(2000);

        assertEquals(titles.get(1), PlayerHarness.text(screen, R.id.track_title));
        assertTrue(PlayerHarness.shown(screen, R.id.pause));
        assertFalse(PlayerHarness.shown(screen, R.id.play));
        assertEquals("0:02", PlayerHarness.text(screen, R.id.time_current));
        // DURATION of 60000 ms is shown as "1:00" and becomes the seek bar's maximum.
        assertEquals("1:00", PlayerHarness.text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(PlayerHarness.DURATION, seekBar.getMax());
        // Progress is in milliseconds, so any value within the third second passes.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);

        screen.findViewById(R.id.pause).performClick();
        harness.pump();
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        harness.elapse(500);
        // The current time's visibility must change within 500 ms while paused.
        assertNotEquals(visibility, time.getVisibility());
        controller.pause().stop().destroy();
        visibility = time.getVisibility();
        harness.elapse(500);
        // Once the screen is destroyed, 500 ms more leave the visibility as it was, so the
        // blinking stopped with it.
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void screen1() {
        opensAndPlays(Audioplayer_1593523729_6f4727852d.class,
                Arrays.asList("Track One", "Track Two", "Remote Track", "Live Radio"));
    }

    @Test
    public void screen2ExpandsItsRemotePlaylist() {
        // "Radio One" and "Radio Two" come from the m3u the harness serves.
        opensAndPlays(Audioplayer_1593525414_1418547782.class,
                Arrays.asList("Morning", "Evening", "Radio One", "Radio Two"));
    }

    @Test
    public void screen5() {
        opensAndPlays(Audioplayer_1593526964_0c89067c19.class, Arrays.asList("Spring", "Summer", "Autumn"));
    }

    @Test
    public void screen6ExpandsItsPodcastFeed() {
        // "Episode 1" comes from the feed the harness serves.
        opensAndPlays(Audioplayer_1593594357_13203fba15.class, Arrays.asList("River", "Mountain", "Episode 1"));
    }
}
