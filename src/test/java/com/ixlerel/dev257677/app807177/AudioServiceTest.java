/*
 * Robolectric tests for AudioService playback, run on the shadow media player with a simulated
 * clock. setUp registers media info for three asset tracks, told apart by their offset in the
 * package file. It reaches the service instance through its ServiceBinder and builds a three-track
 * playlist from those assets. Tests call onStartCommand with the service's own action strings,
 * then run the main looper so that preparation and completion fire. They check state, position,
 * the notification and the order of local broadcasts, which actions() flattens to text. Remote
 * URLs use port 1 on localhost and play only through media info or exceptions registered on the
 * shadow player for that exact URL. tearDown destroys the service, unregisters the receiver,
 * resets the data-source transform and registers null for audio_cache.dat.
 */
package com.ixlerel.dev257677.app807177;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.ixlerel.dev257677.app807177.";
    private static final String PLAYER = APP + "Audioplayer_1593523729_6f4727852d";
    private static final String[] FILES = {"p1_track1.ogg", "p1_track2.ogg", "p2_track1.ogg"};
    /**
     * Length in ms of every registered track; MediaInfo(DURATION, 0) prepares with no delay, while
     * the slow track's 1000 makes preparation take 1000 ms of looper time.
     */
    private static final int DURATION = 10000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Players that other test classes left started would take the service's broadcasts
        PlayerHarness.forgetReceivers();
        // An asset is a slice of the package file: tell the assets apart by their offset in it
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String file : FILES) {
            // Each asset is opened only to read its start offset and length, so the registered
            // data source matches the one the player gets when the service opens the same asset.
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            afd.close();
        }

        IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Player type 0 is put on the intent used both to build and to bind the service.
        Intent bind = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(APP + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder's serviceRef gives the AudioService instance that the tests call directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                "Audioplayer_1593523729_6f4727852d/playlist_1", null);
        // The tap intent of the notification targets this class, as the first test checks.
        expander.activityClassName = PLAYER;
        // Titles go in the second array; the third holds nulls, and every track is of type asset.
        playlist = expander.expand(FILES, new String[] {"Track one", "Track two", "Track three"},
                new String[3], new String[] {"asset", "asset", "asset"}).build();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        DataSource.reset();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void send(String action) {
        // startId is always 1; idle then runs work the service posted to the main looper.
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle();
    }

    /**
     * Resets retryCount and the resume flag so that earlier plays in the same test do not change
     * how this play starts.
     */
    private void play(int index) {
        service.setPlaylist(playlist);
        service.retryCount = 0;
        service.setResumeRequested(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(APP + "extra.TRACK_INDEX", index);
        intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs only tasks that are already due; it does not move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward, which fires the shadow player's timed events such as
     * preparation after its delay and completion after DURATION.
     */
    private static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Strips the broadcast prefix and appends the STATE and NOW_PLAYING_TEXT extras when present,
     * giving entries such as "STATE_CHANGED Playing" or "NOW_PLAYING_TEXT_CHANGED Track two".
     */
    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction().substring((APP + "broadcast.").length());
            String state = intent.getStringExtra(APP + "extra.STATE");
            String text = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
            list.add(action + (state != null ? " " + state : "") + (text != null ? " " + text : ""));
        }
        return list;
    }

    /**
     * Checks index, uri and the Playing state together, so a wrong track or a track that has
     * stopped both fail.
     */
    private void assertTrack(int index) {
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(FILES[index], service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void playsAnAssetTrackOfThePlaylistWithItsNotification() {
        play(1);

        assertTrack(1);
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());
        // The text and track broadcasts come before preparation, and Playing only after Preparing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Track two, TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                actions().toString());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track two", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification must carry four actions, and tapping it must reopen the player with
        // AutoPlayTrack set to the playing index.
        assertEquals(4, notification.actions.length);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PLAYER, tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playOnThePausedTrackResumesIt() {
        play(0);
        elapse(3000);
        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        elapse(2000);

        play(0);

        assertTrack(0);
        assertEquals(3000, service.getCurrentPosition());
        assertTrue(actions().toString().endsWith("STATE_CHANGED Paused, STATE_CHANGED Playing]"));
    }

    @Test
    public void pauseWhilePreparingKeepsThePreparedTrackPausedUntilPlay() {
        String url = "http://127.0.0.1:1/slow.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        playlist = new Playlist.PlaylistExpander(playlist.id, null).expand(new String[] {url},
                new String[] {"Slow"}, new String[1], new String[] {"file"}).build();

        play(0);
        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(actions().toString().endsWith("STATE_CHANGED Preparing, STATE_CHANGED Paused]"));
        elapse(2000);

        play(0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Play after the pause starts at 0, because the track never played before the pause.
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void seekMovesThePositionAndBroadcastsIt() {
        play(0);

        service.seekTo(4000);
        idle();

        assertEquals(4000, service.getCurrentPosition());
        // The seek must be the last broadcast, carrying 4000 in SEEK_POSITION.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(APP + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(4000, last.getIntExtra(APP + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void repeatOffStopsAtBothEndsAndAdvancesAtTheEndOfATrack() {
        play(0);
        send(service.getPrevAction());
        assertTrack(0);
        send(service.getNextAction());
        assertTrack(1);

        elapse(DURATION);
        assertTrack(2);
        send(service.getNextAction());
        assertTrack(2);

        elapse(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void repeatAllTracksWrapsAround() {
        play(0);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);

        send(service.getPrevAction());
        assertTrack(2);
        elapse(DURATION);
        assertTrack(0);
        send(service.getPrevAction());
        send(service.getNextAction());
        assertTrack(0);
    }

    @Test
    public void repeatOneTrackReplaysTheTrackButNextMovesOn() {
        play(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);

        elapse(DURATION);
        assertTrack(2);
        assertEquals(0, service.getCurrentPosition());
        send(service.getNextAction());
        assertTrack(0);
        send(service.getPrevAction());
        assertTrack(0);
    }

    @Test
    public void stopReleasesTheTrackAndStopsTheService() {
        play(0);

        // After stop the service has no track, its position reads -1 and it leaves the foreground
        // and stops itself.
        send(service.getStopAction());

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(actions().toString().endsWith("STATE_CHANGED Stopped]"));
    }

    @Test
    public void playsARemoteFileFromTheCacheWhenItIsCached() {
        String url = "http://127.0.0.1:1/cached.mp3";
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(url, cache.generatePath(url));
        cache.setFlag(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(url)),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        playlist = new Playlist.PlaylistExpander(playlist.id, null).expand(new String[] {url},
                new String[] {"Cached"}, new String[1], new String[] {"file"}).build();

        play(0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertFalse(service.isStreaming());
    }

    @Test
    public void unplayableTrackBroadcastsAnError() {
        String url = "http://127.0.0.1:1/broken.mp3";
        // Setting this data source throws, so the track cannot play and the service ends Stopped
        // with an ERROR naming its title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no decoder"));
        playlist = new Playlist.PlaylistExpander(playlist.id, null).expand(new String[] {url},
                new String[] {"Broken"}, new String[1], new String[] {"file"}).build();

        play(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(APP + "broadcast.ERROR", last.getAction());
        assertEquals("Unable to play Broken", last.getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void titleReadInTheBackgroundBecomesTheNowPlayingText() throws InterruptedException {
        String url = "http://127.0.0.1:1/untitled.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        playlist = new Playlist.PlaylistExpander(playlist.id, null).expand(new String[] {url},
                new String[1], new String[1], new String[] {"file"}).build();

        play(0);
        assertTrue(service.isStreaming());
        for (int i = 0; i < 500 && !"Tagged title".equals(service.getNowPlayingText()); i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals("Tagged title", service.getNowPlayingText());
        assertTrue(actions().toString().startsWith("[NOW_PLAYING_TEXT_CHANGED untitled.mp3,"));
        assertTrue(actions().toString().endsWith("NOW_PLAYING_TEXT_CHANGED Tagged title]"));
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistAndPlaysTheTrack() {
        Intent load = new Intent(APP + "Audioplayer_1593523729_6f4727852d.PlaylistManager.action.LOAD")
                .setClassName(app, PLAYER + "_PlaylistManager");
        Intent intent = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(APP + "extra.TRACK_INDEX", 2);
        intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        intent.putExtra(APP + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", APP + "Audioplayer_1593523729_6f4727852d.PlaylistManager.");
        intent.putExtra(APP + "extra.TITLE", "Track three");
        intent.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(intent, 0, 1);

        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Track three", service.getNowPlayingText());
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertTrack(2);
    }
}
