/*
 * Drives four more player screens end to end through PlayerHarness: each test opens a screen from
 * the launcher, checks its rows, plays one row and then opens a row's track-info dialog from the
 * context menu. Screens whose playlists name the fixed sample host get a short-lived HttpServer on
 * that port from serveOnSampleHost, which each such test calls before the screen is opened. For
 * bundled tracks, assetTrackInfo registers an artist tag with Robolectric's metadata retriever
 * shadow under the same "asset@" plus offset key the harness sets up, so the dialog's artist line
 * can be checked. setUp builds a fresh harness for every test, and tearDown closes it together
 * with any sample-host server.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The other four player screens: each, opened from the launcher, shows its playlist, plays the
 * track tapped and shows track info through its own listeners. The remote entries of the sample playlists are
 * served on 127.0.0.1:8089, where the playlists point.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPlayerScreensTest {
    /**
     * Expected dialog texts are joined with the platform line separator, the same separator the
     * assertions below compare against.
     */
    private static final String NL = System.getProperty("line.separator");
    private PlayerHarness harness;
    /**
     * Created only by serveOnSampleHost, so it stays null in tests that never call it, which
     * tearDown checks.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        harness = new PlayerHarness();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // Stopping with no delay frees the fixed port for the next test that binds it.
            server.stop(0);
        }
        harness.close();
    }

    /**
     * Takes alternating path and body arguments, so the count must be even; for example
     * ("/7.html", "<html>...") adds one context that answers 200 with that body.
     */
    private void serveOnSampleHost(String... pathsAndBodies) throws Exception {
        // Another run of these tests on this machine may hold the port for a moment
        long end = System.currentTimeMillis() + 30000;
        // Retries the bind every 100 ms until it succeeds; once 30 s have passed, the last
        // BindException is rethrown.
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            // The body is encoded once, outside the handler, so every request gets the same bytes
            // and the declared length matches what is written.
            final byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        // Started only after every context exists, so no request can reach a path that is not yet
        // registered.
        server.start();
    }

    /** Opens the screen from the launcher, checks its rows, plays the track at play and returns the screen. */
    private Activity openAndPlay(Class<? extends Activity> screenClass, List<String> titles, int play) {
        // harness.open already pumps, so the playlist, expanded entries included, is in place
        // before its rows are compared.
        Activity screen = harness.open(screenClass).get();
        assertEquals(titles, PlayerHarness.rows(screen));
        PlayerHarness.tap(screen, play);
        // Hands the play intent that the tap sent over to the AudioService.
        harness.pump();
        // Two seconds of main-looper time with 60 s media make the current time read "0:02".
        harness.elapse(2000);
        assertEquals(titles.get(play), PlayerHarness.text(screen, R.id.track_title));
        assertTrue(PlayerHarness.shown(screen, R.id.pause));
        assertEquals("0:02", PlayerHarness.text(screen, R.id.time_current));
        return screen;
    }

    /** Chooses "track info" in the row's context menu; returns the track-info dialog once shown. */
    private static Dialog trackInfo(Activity screen, int position) throws InterruptedException {
        // The item's id is the row position, and group 6 makes it the track-info choice here.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Polls for up to 10 s, idling the main looper each round, because the dialog may not be
        // ready when the menu choice returns.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is showing but has no title_text is not yet the track-info one, so
            // polling continues.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track-info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Track info of a bundled track: its title and description, and the artist tag the decoder reports. */
    private static void assetTrackInfo(Activity screen, String asset, String title, String description)
            throws Exception {
        // Opens the same asset the player opened, so its start offset rebuilds the harness's
        // data-source key; for example, offset 1234 gives "asset@1234".
        AssetFileDescriptor afd = screen.getAssets().openFd("audio/" + asset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        // Only the offset was needed, so the descriptor is closed before the dialog is opened.
        afd.close();
        // Row 0 is the first bundled track on every screen that uses this helper.
        Dialog dialog = trackInfo(screen, 0);
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("Some Artist", text(dialog, R.id.artist_text));
        assertEquals(description, text(dialog, R.id.description_text));
    }

    @Test
    public void screen3ShowsTheStatisticsOfItsLiveStation() throws Exception {
        // The body is one line of numbers and a title; the expectations below take 5 listeners
        // from its first field, 4 unique from its fifth, and the now-playing title from its last.
        serveOnSampleHost("/7.html", "<html><body>5,1,9,50,4,64,Band - Song</body></html>");
        Activity screen = openAndPlay(Audioplayer_1593525997_8be0a685a1.class,
                Arrays.asList("North", "South", "Live Station"), 0);
        // Row 2 is the live station; its dialog title is the station name, a blank line, then the
        // title the server reported.
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live Station" + NL + NL + "Band - Song", text(dialog, R.id.title_text));
        // startsWith, because further station lines follow the listener counts.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Station is online" + NL + "Listeners: 5 (4 unique)"));
    }

    @Test
    public void screen4() throws Exception {
        // Plays row 1 but asks for info on row 0, so track info also works for a row that is not
        // playing.
        Activity screen = openAndPlay(Audioplayer_1593526533_db1b83d296.class, Arrays.asList("Red", "Green", "Blue"), 1);
        assetTrackInfo(screen, "p4_track1.ogg", "Red", "First bundled track of player four");
    }

    @Test
    public void screen7ExpandsItsPlaylistAndFeed() throws Exception {
        // The m3u names one live entry and the feed one episode, so the rows become "Seven FM" and
        // "Episode 7" after the bundled "Harbour".
        serveOnSampleHost("/playlists/list_seven.m3u", "#EXTM3U\n#EXTINF:-1,Seven FM\nhttp://127.0.0.1:8089/live/seven\n",
                "/podcasts/feed_seven.rss", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Show</title>"
                        + "<item><title>Episode 7</title><enclosure url=\"http://127.0.0.1:8089/ep7.mp3\""
                        + " type=\"audio/mpeg\"/></item></channel></rss>");
        Activity screen = openAndPlay(Audioplayer_1593594635_0fffa8e889.class,
                Arrays.asList("Harbour", "Seven FM", "Episode 7"), 0);
        assetTrackInfo(screen, "p7_track1.ogg", "Harbour", "Bundled track of player seven");
    }

    @Test
    public void screen8() throws Exception {
        // As for screen4, playback is on row 1 and the info is read for bundled row 0.
        Activity screen = openAndPlay(Audioplayer_1595088649_988b9afffc.class,
                Arrays.asList("Sunrise", "Sunset", "Download"), 1);
        assetTrackInfo(screen, "p8_track1.ogg", "Sunrise", "First bundled track of player eight");
    }
}
