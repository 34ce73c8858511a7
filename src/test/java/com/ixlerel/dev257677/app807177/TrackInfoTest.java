/*
 * Robolectric tests that open player activities bound to an AudioService, choose track info from a
 * track's context menu and check the dialog's text. Bundled tracks get their tags from
 * ShadowMediaMetadataRetriever, keyed by the asset's start offset, while the live-stream tests
 * point the stream at a local HttpServer whose statistics page requests are counted in
 * pageRequests. Each test opens a player through open, then showTrackInfo polls the main looper
 * until the dialog appears, and stopServer tears down after each test.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Counts requests to /7.html; atomic because the HttpServer handler runs on the server's own
     * thread, not the test thread.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void stopServer() throws Exception {
        // Only tests that called serve have a server; the bundled-track test leaves it null.
        if (server != null) {
            // A delay of 0 stops at once, so the port is freed before the next test.
            server.stop(0);
        }
        PlayerHarness.forgetReceivers();
    }

    @Test
    public void bundledTrackShowsItsTitleTagsAndDescription() throws Exception {
        // A device decoder reports the tags of the asset the player opens (keyed by its offset in the package)
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // The three arrays run in parallel: players[i] plays assets[i], whose first track is
        // titled titles[i].
        Class<?>[] players = {Audioplayer_1593523729_6f4727852d.class, Audioplayer_1593526964_0c89067c19.class};
        String[] assets = {"audio/p1_track1.ogg", "audio/p5_track1.ogg"};
        String[] titles = {"Track One", "Spring"};
        for (int i = 0; i < players.length; i++) {
            // asSubclass checks at runtime that the element is an Activity, since the array only
            // holds Class<?>.
            Activity player = open(players[i].asSubclass(Activity.class));
            AssetFileDescriptor afd = player.getAssets().openFd(assets[i]);
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + i);
            // Gives "1990" for the first player and "1991" for the second, so tags leaking between
            // players would fail.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "199" + i);

            Dialog dialog = showTrackInfo(player, 0);
            assertEquals(titles[i], text(dialog, R.id.title_text));
            assertEquals("Artist " + i, text(dialog, R.id.artist_text));
            assertEquals("Album " + i, text(dialog, R.id.album_text));
            assertEquals("199" + i, text(dialog, R.id.year_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // The expected description is entry 0 of that player's own array, matching track
            // position 0.
            assertEquals(player.getResources().getStringArray(i == 0
                            ? R.array.Audioplayer_1593523729_6f4727852d_track_descriptions
                            : R.array.Audioplayer_1593526964_0c89067c19_track_descriptions)[0],
                    text(dialog, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsTheStationStatisticsAndTheSongPlaying() throws Exception {
        // Judged by the assertions below, the values are 12 listeners, online status 1, peak 30,
        // maximum 100, 8 unique and 128 kbps, and everything after the sixth comma is the song, so
        // "Band - Song, Part 1" keeps its own comma.
        Activity player = playerWithLiveStreamAt(serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>12,1,30,100,8,128,Band - Song, Part 1</body></html>"));

        Dialog dialog = showTrackInfo(player, 3);
        // The dialog joins lines with the platform separator, so the expected text is built with
        // it too.
        String newLine = System.getProperty("line.separator");
        assertEquals("Live Radio" + newLine + newLine + "Band - Song, Part 1", text(dialog, R.id.title_text));
        assertEquals("Station is online" + newLine + "Listeners: 12 (8 unique)" + newLine + "Peak listeners: 30"
                + newLine + "Maximum listeners: 100" + newLine + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failingStatisticsPageIsNotAskedForAgainAndNoTrackGivesTheErrorToast() throws Exception {
        // A 404 makes the statistics lookup fail.
        Activity player = playerWithLiveStreamAt(serve(404, "no statistics here"));

        Dialog dialog = showTrackInfo(player, 3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        dialog = showTrackInfo(player, 3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        // Still 1 after the second dialog, so the failed page was remembered and not fetched
        // again.
        assertEquals(1, pageRequests.get());

        // The progress dialog prepared with no track to look up (e.g. restored after the request ended)
        ShadowToast.reset();
        // Here 3 is a dialog id passed to showDialog, not a track position; with no lookup
        // pending, the toast below is expected instead of a dialog.
        player.showDialog(3);
        // Runs queued main-thread work so the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private String serve(final int code, final String body) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before replying, so failing responses count as well.
                pageRequests.incrementAndGet();
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The stream URI keeps this host and port, so a statistics request for /7.html reaches the
        // handler above.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Opens a player bound to the audio service, as on a device. */
    private static Activity open(Class<? extends Activity> player) {
        Application app = RuntimeEnvironment.getApplication();
        // Routes the activity's bindService to a freshly created AudioService binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(player).setup().get();
    }

    /** The first player, its live stream pointed at this machine's server. */
    private static Activity playerWithLiveStreamAt(String uri) {
        Activity player = open(Audioplayer_1593523729_6f4727852d.class);
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        AudioItem live = ((PlaylistAdapter) list.getAdapter()).getItem(3);
        // Guards the fixture: position 3 of the first playlist must still be a live stream.
        assertTrue(live.type.isLiveStream());
        live.uri = uri;
        return player;
    }

    /** Chooses "track info" in the track's context menu and waits for the track-info dialog. */
    private static Dialog showTrackInfo(Activity player, int position) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(position);
        // The item id carries the track position, and group 6 selects the track-info action.
        item.setGroupId(6);
        player.onContextItemSelected(item);
        // Allows up to 10 seconds because the statistics fetch goes over HTTP off the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text skips other dialogs, such as a progress dialog shown while the
            // lookup runs.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track-info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view fails here rather than having its stale text compared.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
