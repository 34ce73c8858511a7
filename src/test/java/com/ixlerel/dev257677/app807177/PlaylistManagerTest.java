/*
 * Tests two playlist managers directly, with no screen: each test builds a manager with
 * Robolectric and calls onHandleIntent on the test thread with EXPAND, LOAD, SAVE or CANCEL
 * intents shaped the way the activities send them. Manager2 and Manager5 take their track arrays
 * from ARRAYS, so each test picks the files and types that are expanded against the local
 * HttpServer started in setUp. Results are read from the manager class's static playlist, from
 * readStatus, and from the local broadcasts the receiver collects. Those broadcasts are delivered
 * on the main looper, so lastBroadcast idles it first. The slow.m3u context holds its request open
 * until released, which lets the cancel test catch an expansion mid-download.
 */
package com.ixlerel.dev257677.app807177;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefixes of the two managers; EXTRA is the extra-key prefix both of
     * them share.
     */
    private static final String A2 = "com.ixlerel.dev257677.app807177.Audioplayer_1593525414_1418547782.PlaylistManager.";
    private static final String A5 = "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.";
    private static final String EXTRA = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.";
    private static final String FILE_NAME = "Audioplayer_1593525414_1418547782_playlist.json";
    private static final String PLAYLIST_ID = "Audioplayer_1593525414_1418547782/playlist_2";

    /** The track arrays the managers read, by resource id (the app's arrays point at no server of this test). */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /**
     * Ids missing from ARRAYS fall back to the app's own arrays.
     */
    static Resources withArrays(final Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
            }
        };
    }

    /**
     * Public and static with no-argument constructors so Robolectric can build them as services.
     */
    public static class Manager2 extends Audioplayer_1593525414_1418547782_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager5 extends Audioplayer_1593526964_0c89067c19_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the broadcasts are delivered.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * requested opens when slow.m3u is hit; released lets that handler return, and tearDown opens
     * it even if a test failed before doing so.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The second entry is the relative "song.mp3", which the tests expect to be resolved
        // against base.
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\n" + base + "live1\n#EXTINF:215,Song\nsong.mp3\n");
        // Three items: the middle one has no enclosure, the third has a relative enclosure and no
        // author of its own, and the channel carries an author as well.
        serve("/feed.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss xmlns:itunes="
                + "\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title><itunes:author>Bar Tester</itunes:author>"
                + "<item><title>Ep 2</title><itunes:author>Guest Host</itunes:author><description>Two</description><pubDate>Tue, 02 Jun 2020 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + base + "ep2.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes</title></item>"
                + "<item><title>Ep 1</title><enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // Counts down, waits up to 20 s for the release, then closes the exchange without sending
        // a response.
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for all five broadcasts under both prefixes.
        for (String prefix : new String[]{A2, A5}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked in slow.m3u before the server is stopped.
        released.countDown();
        server.stop(0);
        ARRAYS.clear();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
    }

    /**
     * The empty playlist an activity hands the manager before expansion: expanded automatically,
     * played sequentially, repeating all tracks; the expanded result must keep these modes.
     */
    private static Playlist template(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = PLAYLIST_ID;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.activityClassName = "com.ixlerel.dev257677.app807177.Audioplayer_1593525414_1418547782";
        return expander.build();
    }

    /** The EXPAND intent of the activity's expandPlaylist(), after it set the track arrays. */
    private Intent expandIntent(String prefix, Class<?> manager, String fileName, String[] files, String[] types) {
        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_files, files);
        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_titles, new String[]{"Asset", "Remote", "Live", "Radio"});
        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_descriptions, new String[]{"d0", "d1", "d2", "d3"});
        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_types, types);
        // The extras carry resource ids rather than arrays, so the manager reads the arrays
        // through getResources, which Manager2 and Manager5 override.
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593525414_1418547782_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593525414_1418547782_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593525414_1418547782_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593525414_1418547782_track_types);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // With SAVE_AFTER_EXPANDING, a saved broadcast follows the expanded one.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        // maxAge is in milliseconds; a saved file older than this is reported stale.
        Intent intent = new Intent(A2 + "action.LOAD", null, app, Manager2.class);
        intent.putExtra(EXTRA + "FILENAME", FILE_NAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent lastBroadcast() {
        // Idles the main looper so posted local broadcasts are delivered; with none delivered, the
        // get below throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandReplacesTheRemotePlaylistByItsEntriesAndSavesTheResult() {
        Manager2 manager = Robolectric.buildService(Manager2.class).create().get();
        // The expansion fills in the playlist set here.
        Audioplayer_1593525414_1418547782_PlaylistManager.setLoadedPlaylist(template(app));
        // the audio service waits for this playlist to play its first track
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, PLAYLIST_ID);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        // The play request for index 0 is sent before the expanded playlist exists.
        audio.get().onStartCommand(play, 0, 1);
        // The four rows are asset, file, stream and playlist; the playlist row expands to the
        // m3u's two entries, so 3 + 2 = 5 items.
        manager.onHandleIntent(expandIntent(A2, Manager2.class, FILE_NAME,
                new String[]{"song1.mp3", base + "track.mp3", base + "live", base + "radio.m3u"},
                new String[]{"asset", "file", "stream", "playlist"}));

        assertEquals(PlaylistStatus.SAVED, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        assertEquals(A2 + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        // The first broadcast is the expansion, carrying the playlist id; the last is the save.
        Intent expanded = broadcasts.get(0);
        assertEquals(A2 + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(PLAYLIST_ID, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1593525414_1418547782_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, playlist.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // The m3u's entries take indexes 3 and 4: the first keeps its #EXTINF title, and the
        // relative song.mp3 becomes base + "song.mp3", taking the description d3 of the row it
        // came from.
        assertEquals(base + "live1", playlist.getUri(3));
        assertEquals("Radio One", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals(base + "song.mp3", playlist.getUri(4));
        assertTrue(playlist.getItem(4).isDownloadable());
        assertEquals("d3", playlist.getItem(4).description);
        assertTrue(app.getFileStreamPath(FILE_NAME).exists());
        // The waiting audio service now holds this same playlist instance.
        assertSame(playlist, audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void savedPlaylistIsLoadedBackFresh() {
        Manager2 manager = Robolectric.buildService(Manager2.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PLAYLIST_ID, null);
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Three items (asset, file, stream) are shuffled, and the current index is set to 1, so
        // the save must keep both the order and the position.
        Playlist saved = expander.expand(new String[]{"a.mp3", base + "b.mp3", base + "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "file", "stream"}).build();
        saved.setCurrentIndex(1);
        Audioplayer_1593525414_1418547782_PlaylistManager.setLoadedPlaylist(saved);
        Intent save = new Intent(A2 + "action.SAVE", null, app, Manager2.class);
        save.putExtra(EXTRA + "FILENAME", FILE_NAME);
        manager.onHandleIntent(save);
        assertEquals(A2 + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        // Clearing the playlist forces the load to read it back from the file.
        Audioplayer_1593525414_1418547782_PlaylistManager.setLoadedPlaylist(null);

        // A maximum age of one day, 86,400,000 ms; the file was just written, so it is fresh.
        manager.onHandleIntent(loadIntent(24 * 60 * 60 * 1000L));

        assertEquals(PlaylistStatus.FRESH, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        assertEquals(A2 + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audioplayer_1593525414_1418547782_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.contentEquals(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.DEFAULT_FOLDER, loaded.folder);
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test
    public void loadReportsStaleFilePastItsAgeNotFoundWithoutFileAndErrorForAnUnreadableOne() throws Exception {
        Manager2 manager = Robolectric.buildService(Manager2.class).create().get();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(template(app));
        writer.save(app, FILE_NAME);
        File file = app.getFileStreamPath(FILE_NAME);
        // Backdated two days, past the one-day limit, so the load reports STALE and
        // PLAYLIST_NOT_LOADED.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));

        manager.onHandleIntent(loadIntent(24 * 60 * 60 * 1000L));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        assertEquals(A2 + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());

        assertTrue(file.delete());
        // With no file at all, even a zero maximum age reports NOT_FOUND, which also appears in
        // the STATUS extra.
        manager.onHandleIntent(loadIntent(0));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A directory at the file's path cannot be read as a playlist, which gives ERROR_LOADING.
        assertTrue(file.mkdir());
        manager.onHandleIntent(loadIntent(0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheServer() throws Exception {
        final Manager2 manager = Robolectric.buildService(Manager2.class).create().get();
        Playlist template = template(app);
        Audioplayer_1593525414_1418547782_PlaylistManager.setLoadedPlaylist(template);
        final Intent expand = expandIntent(A2, Manager2.class, FILE_NAME,
                new String[]{base + "slow.m3u"}, new String[]{"playlist"});
        // The expansion runs on its own thread because it blocks inside the slow.m3u download.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the server holds the request, so the cancel lands mid-download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // Delivered through onStartCommand while the worker is still inside onHandleIntent.
        manager.onStartCommand(new Intent(A2 + "action.CANCEL", null, app, Manager2.class), 0, 2);
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        assertEquals(PLAYLIST_ID, lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expansion leaves the template in place and writes no file.
        assertSame(template, Audioplayer_1593525414_1418547782_PlaylistManager.getLoadedPlaylist());
        assertFalse(app.getFileStreamPath(FILE_NAME).exists());

        // a cancel that comes before an expansion starts is reported once, as a cancel
        Manager2 next = Robolectric.buildService(Manager2.class).create().get();
        next.onStartCommand(new Intent(A2 + "action.CANCEL", null, app, Manager2.class), 0, 3);
        // Flushes the cancel's broadcast first, so only what the expansion sends is counted
        // afterwards.
        lastBroadcast();
        broadcasts.clear();
        next.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        lastBroadcast();
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void feedExpandsToTheEpisodesWithEnclosures() {
        Manager5 manager = Robolectric.buildService(Manager5.class).create().get();
        // This manager keeps its playlist through setLastPlaylist rather than setLoadedPlaylist.
        Audioplayer_1593526964_0c89067c19_PlaylistManager.setLastPlaylist(template(app));
        manager.onHandleIntent(expandIntent(A5, Manager5.class, "Audioplayer_1593526964_0c89067c19_playlist.json",
                new String[]{base + "feed.xml"}, new String[]{"podcast"}));

        assertEquals(PlaylistStatus.SAVED, Audioplayer_1593526964_0c89067c19_PlaylistManager.readStatus(app));
        Playlist playlist = Audioplayer_1593526964_0c89067c19_PlaylistManager.getLastPlaylist();
        // The feed has three items, but only the two with enclosures become tracks.
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals(base + "ep2.mp3", first.uri);
        assertEquals("Ep 2", first.title);
        assertEquals("Two", first.description);
        // Album comes from the channel title and year from the item's pubDate; the item's own
        // author becomes the artist, while the second item falls back to the channel's author.
        assertEquals("Show", first.album);
        assertEquals("2020", first.year);
        assertEquals("Guest Host", first.artist);
        assertEquals("Bar Tester", playlist.getItem(1).artist);
        assertTrue(first.isDownloadable());
        // The relative enclosure ep1.mp3 is resolved against base.
        assertEquals(base + "ep1.mp3", playlist.getUri(1));
    }

    @Test
    public void expansionFailsWhenAnEntryCannotBeDownloaded() {
        Manager2 manager = Robolectric.buildService(Manager2.class).create().get();
        Audioplayer_1593525414_1418547782_PlaylistManager.setLoadedPlaylist(template(app));
        // No context serves missing.m3u, so its download fails and the expansion reports
        // ERROR_EXPANDING.
        manager.onHandleIntent(expandIntent(A2, Manager2.class, FILE_NAME,
                new String[]{"song1.mp3", base + "missing.m3u"}, new String[]{"asset", "playlist"}));

        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1593525414_1418547782_PlaylistManager.readStatus(app));
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void trackKindsAreParsedFromTokensOrGuessedFromTheFile() {
        // Tokens are matched after trimming and regardless of case; for a blank, null or unknown
        // token the kind is guessed from the file: no scheme means asset, a .PLS path even with a
        // query means playlist, .rss means podcast, and any other URL means file.
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.parse(" Asset ", "x.mp3"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.parse("file", "http://h/x"));
        assertEquals(AudioItem.Type.STREAM, AudioItem.Type.parse("STREAM", "http://h/x"));
        assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.parse("playlist", "http://h/x"));
        assertEquals(AudioItem.Type.PODCAST, AudioItem.Type.parse("podcast", "http://h/x"));
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.parse("", "music/x.mp3"));
        assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.parse(null, "http://h/radio.PLS?x=1"));
        assertEquals(AudioItem.Type.PODCAST, AudioItem.Type.parse("?", "https://h/feed.rss"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.parse("", "https://h/a.mp3"));

        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_files, new String[]{"a.mp3", "http://h/b"});
        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_types, new String[]{"asset", "stream"});
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return withArrays(super.getResources());
            }
        };
        // Asset and stream entries need no expansion; the check turns true once a podcast entry is
        // present.
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1593525414_1418547782_track_types,
                R.array.Audioplayer_1593525414_1418547782_track_files));
        ARRAYS.put(R.array.Audioplayer_1593525414_1418547782_track_types, new String[]{"asset", "podcast"});
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1593525414_1418547782_track_types,
                R.array.Audioplayer_1593525414_1418547782_track_files));
    }
}
