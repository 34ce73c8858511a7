/*
 * Every test builds a fresh harness and opens the same screen in setUp, then drives it only
 * through its views, menus and the harness. click, menu and play each perform the action and then
 * pump, so any service intent is handled before the assertions run. State is checked both on the
 * views and on the harness's AudioService. Several tests destroy, reopen or recreate the screen to
 * show that playback, modes and pending requests outlive the activity.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The rules the player screens share, run once on Audioplayer_1593525414_1418547782 (its playlist
 * expands a remote .m3u into Morning, Evening, Radio One, Radio Two).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * The two bundled tracks come first, then the two entries the served m3u expands to.
     */
    private static final List<String> TITLES = Arrays.asList("Morning", "Evening", "Radio One", "Radio Two");

    private PlayerHarness harness;
    /**
     * Kept so tests can pause, stop, destroy or recreate the screen.
     */
    private ActivityController<Audioplayer_1593525414_1418547782> controller;
    /**
     * Reassigned whenever a test reopens or recreates the screen.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        harness = new PlayerHarness();
        controller = harness.open(Audioplayer_1593525414_1418547782.class);
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    private void click(int id) {
        // Pumping after the click lets the command reach the service before anything is asserted.
        screen.findViewById(id).performClick();
        harness.pump();
    }

    private void menu(int id) {
        // Performs the options-menu choice just as a tap on it would.
        shadowOf(screen).clickMenuItem(id);
        harness.pump();
    }

    private String title() {
        return PlayerHarness.text(screen, R.id.track_title);
    }

    private void play(int position) {
        PlayerHarness.tap(screen, position);
        harness.pump();
    }

    @Test
    public void pauseResumesWherePausedNextPreviousSeekAndStop() {
        play(0);
        // Two seconds of playback, then pause; the three seconds spent paused must not count.
        harness.elapse(2000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, harness.service.getState());
        assertTrue(PlayerHarness.shown(screen, R.id.play));
        assertFalse(PlayerHarness.shown(screen, R.id.pause));
        harness.elapse(3000);

        click(R.id.play);
        harness.elapse(1000);
        assertEquals("Morning", title());
        assertTrue(PlayerHarness.shown(screen, R.id.pause));
        // 2 s before the pause plus 1 s after resuming gives "0:03"; counting the paused time
        // would have given 0:06.
        assertEquals("0:03", PlayerHarness.text(screen, R.id.time_current));

        click(R.id.next);
        assertEquals("Evening", title());
        click(R.id.prev);
        assertEquals("Morning", title());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag; 30000 ms is shown as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        harness.pump();
        assertEquals(30000, harness.service.getCurrentPosition());
        assertEquals("0:30", PlayerHarness.text(screen, R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, harness.service.getState());
        assertEquals("", title());
        assertTrue(PlayerHarness.shown(screen, R.id.play));
        // Stop resets the seek bar and the time to zero as well as clearing the title.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", PlayerHarness.text(screen, R.id.time_current));
    }

    /** The indexes "next" visits from the current track, once round the playlist. */
    private List<Integer> playOrder() {
        // Four steps of next, each recording the index the service then plays.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < TITLES.size(); i++) {
            click(R.id.next);
            order.add(harness.service.getPlaylist().getCurrentIndex());
        }
        return order;
    }

    @Test
    public void shuffleAndRepeatMenusSetTheIndicatorsAndThePlayOrderAndSurviveARestart() {
        play(0);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // While shuffle is off, its indicator is tinted differently from the play button.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Starting at index 0 in the default modes, next goes 1, 2, 3 and then stays on the last
        // track.
        assertEquals(Arrays.asList(1, 2, 3, 3), playOrder());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // With repeat set to one track, next from index 3 wraps round to 0, giving 0, 1, 2, 3.
        assertEquals(Arrays.asList(0, 1, 2, 3), playOrder());
        // Each choice of "shuffle on" draws a new order; three tracks after the current one keep theirs 1 time in 6
        List<Integer> order;
        int tries = 0;
        do {
            menu(R.id.shuffle_mode_on);
            order = playOrder();
        } while (order.equals(Arrays.asList(0, 1, 2, 3)) && ++tries < 20);
        // Four steps round a looping four-track list end on the starting track, index 3.
        assertEquals(Integer.valueOf(3), order.get(3));
        // The sorted set equal to 0..3 shows that each track is visited exactly once.
        assertEquals(Arrays.asList(0, 1, 2, 3), new ArrayList<>(new TreeSet<>(order)));
        assertNotEquals(Arrays.asList(0, 1, 2, 3), order);
        // With shuffle on, the indicator takes the play button's tint.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // The reopened screen must show the same shuffle and repeat choices, both in its
        // indicators and in its checked menu items.
        controller.pause().stop().destroy();
        screen = harness.open(Audioplayer_1593525414_1418547782.class).get();
        play = (ImageView) screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrackTextAndGotoCurrentTrackTellsThereIsNone() {
        play(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string formatted with the playing row's title.
        assertEquals(screen.getString(R.string.listening_to, "Evening"), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // The item is looked up before the click so its expanded state can be watched during the
        // refresh.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The one fetch so far came from opening the screen.
        assertEquals(1, harness.requests);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Until pump delivers the expand intent, the refresh item stays expanded as if in
        // progress.
        assertTrue(refresh.isActionViewExpanded());

        harness.pump();
        // The second fetch is the refresh; once it completes, the item collapses and the rows are
        // the same.
        assertEquals(2, harness.requests);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, PlayerHarness.rows(screen));
    }

    @Test
    public void thePlayingNotificationBringsBackTheScreen() {
        play(0);
        Notification notification = shadowOf(harness.service).getLastForegroundNotification();
        // The notification's content intent is the one the screen is rebuilt from below.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1593525414_1418547782.class.getName(), back.getComponent().getClassName());
        controller.pause().stop().destroy();
        // The service keeps playing for 4 s while no screen exists.
        harness.elapse(4000);

        screen = Robolectric.buildActivity(Audioplayer_1593525414_1418547782.class, back).setup().get();
        harness.pump();
        harness.elapse(1000);
        assertEquals("Morning", title());
        assertTrue(PlayerHarness.shown(screen, R.id.pause));
        // 4 s without a screen plus 1 s after reopening gives "0:05", so playback never stopped.
        assertEquals("0:05", PlayerHarness.text(screen, R.id.time_current));
        assertEquals(TITLES, PlayerHarness.rows(screen));
    }

    @Test
    public void rotationKeepsTheState() throws Exception {
        play(1);
        menu(R.id.shuffle_mode_on);
        // Track info of a bundled track is still loading when the screen turns, and the playlist loads anew
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        // Asks for info on row 0 while row 1 is playing.
        screen.onContextItemSelected(trackInfo);
        // Recreates the screen, as a rotation would.
        controller.recreate();
        screen = controller.get();
        // as a device does with the progress dialog it restores, before the playlist is back
        screen.showDialog(3);
        harness.pump();

        assertEquals(TITLES, PlayerHarness.rows(screen));
        assertEquals("Evening", title());
        assertTrue(PlayerHarness.shown(screen, R.id.pause));
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls for up to 10 s, pumping each round, until the latest dialog has title_text; the
        // info requested before the rotation must appear on the new screen.
        for (long end = System.currentTimeMillis() + 10000; dialog.findViewById(R.id.title_text) == null
                && System.currentTimeMillis() < end; dialog = ShadowDialog.getLatestDialog()) {
            Thread.sleep(10);
            harness.pump();
        }
        assertEquals("Morning", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void upGoesToTheLauncherNamedAsParentInTheResources() {
        ActionBar actionBar = ((AppCompatActivity) screen).getSupportActionBar();
        // The action bar must show the up arrow.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Choosing home is handled: it starts the launcher and finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
