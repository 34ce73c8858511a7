/*
 * Robolectric tests that drive the audio cache service end to end against a local HTTP server.
 * Each test starts the cache service with an action intent, then hands each FileDownloader intent
 * that the service starts to a single downloader instance. It then runs the main looper until the
 * matching local broadcast arrives. setUp fills a shared 50000-byte body and serves four paths: a
 * good track, a 404, an HTML page and a slow 6 MiB body gated by a latch. It also registers one
 * receiver for the downloader, cache, loader and updater broadcasts. tearDown opens the latch so a
 * held response can end, stops the server and registers null for the test cache file name.
 */
package com.ixlerel.dev257677.app807177;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.ixlerel.dev257677.app807177.";
    private static final String CACHE_FILE = "test_audio_cache.dat";
    private static final int MIB = 1024 * 1024;
    /**
     * Static and refilled in each setUp with the same values: byte i is (byte) i, so the values
     * run 0 to 127, then -128 to -1, and repeat, so index 256 is 0 again.
     */
    private static final byte[] AUDIO = new byte[50000];

    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Counted down by a test or by tearDown to let /long.mp3 send its second half; the handler
     * waits 10 s at most.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter for both the cache and downloader start calls, so every start command in a test
     * gets a distinct id.
     */
    private int startId;
    /**
     * LocalBroadcastManager posts its deliveries to the main looper, so this list only grows while
     * await idles that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the /long.mp3 handler blocked on
        // the latch does not hold up other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/track.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "audio/mpeg", new byte[1]));
        // Status 200 but an HTML content type: reportsFailedDownloadAsError expects the error
        // message to name text/html.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", new byte[10]));
        // 3 MiB, then the rest once the test releases it
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared 6 MiB length means the client sees an unfinished body after the first
            // flush, long enough for a PROGRESS broadcast to go out.
            exchange.sendResponseHeaders(200, 6 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 * MIB]);
                out.flush();
                // The await result is ignored: after 10 s the second half is written even if the
                // latch was never opened.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(APP + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        filter.addAction(APP + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(APP + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(APP + "AudioCacheUpdater.broadcast.CANCELLED");
        // An intent carrying a category matches only if the filter lists it, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created once per test; every startCache call delivers to this same instance, which keeps
        // the items between calls.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a /long.mp3 handler still waiting can finish
        // its write.
        release.countDown();
        server.stop(0);
        // shutdownNow interrupts handler threads that are still blocked.
        executor.shutdownNow();
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /** An updater that waits in its cache file's opening, for loading or for saving, until the test lets it go on. */
    public static class HeldUpdater extends AudioCacheUpdater {
        /**
         * Chooses which open blocks: false holds in openFileInput (loading), true holds in
         * openFileOutput (saving). These fields are static because Robolectric creates the service
         * instance itself.
         */
        static volatile boolean holdSave;
        /**
         * Released once when the updater reaches the chosen open, so the test knows it is blocked
         * there before it sends CANCEL.
         */
        static final Semaphore held = new Semaphore(0);
        /**
         * Released by the test to let the held open go on; each loop round pairs one release with
         * one acquire.
         */
        static final Semaphore go = new Semaphore(0);

        /**
         * Signals held before waiting on go, so the test never cancels before the updater is
         * inside the open; the wait ignores interrupts.
         */
        private void hold(boolean saving) {
            if (saving == holdSave) {
                held.release();
                go.acquireUninterruptibly();
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            hold(false);
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            hold(true);
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * Headers must be set before sendResponseHeaders; passing body.length declares a fixed-length
     * response of exactly that many bytes.
     */
    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds the prefixed action with one string extra and delivers it to the shared cache
     * controller under the next startId.
     */
    private Intent startCache(String action, String extra, String value) {
        Intent intent = new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(APP + "extra." + extra, value);
        cache.withIntent(intent).startCommand(0, ++startId);
        return intent;
    }

    /** The next service the app started, checked to be of the given class. */
    private Intent nextStarted(Class<?> serviceClass) {
        // Each call takes one entry from the application's queue of started services, so calls
        // must follow the order in which services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Delivers the next intent for FileDownloader, to one running instance as the system would. */
    private void runDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        // The downloader is built from the first intent only; later intents go to the same
        // instance, so queued and cancelled downloads share one service, as the cancel test needs.
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class, intent).create();
        }
        downloader.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper until a broadcast with this action about this uri arrives (10 s at most). */
    private Intent await(String action, String uri) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each time, so broadcasts that worker threads
        // post get delivered. Matches on FROM_URI or FILE, or on the action alone when uri is
        // null. Returns the first match in the list, which may be an earlier broadcast, because
        // the list is only cleared in the updater test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action) && (uri == null
                        || uri.equals(intent.getStringExtra(APP + "extra.FROM_URI"))
                        || uri.equals(intent.getStringExtra(APP + "extra.FILE")))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action + " for " + uri);
        return null;
    }

    /**
     * Downloads one uri through the cache and downloader services and returns the TO_PATH of its
     * DOWNLOADED broadcast.
     */
    private String download(String uri) throws InterruptedException {
        startCache("DOWNLOAD", "FROM_URI", uri);
        runDownloader();
        return await(APP + "AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(APP + "extra.TO_PATH");
    }

    @Test
    public void downloadsIntoCacheThenStartsAutoplayIntent() throws Exception {
        String uri = base + "/track.mp3";
        // The play intent is wrapped in an immutable PendingIntent as AUTOPLAY_INTENT; after the
        // download the cache service is expected to start it, which
        // nextStarted(AudioService.class) checks below.
        Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class);
        Intent intent = new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(APP + "extra.FROM_URI", uri);
        intent.putExtra(APP + "extra.AUTOPLAY", true);
        intent.putExtra(APP + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        cache.withIntent(intent).startCommand(0, ++startId);
        runDownloader();

        String path = await(APP + "AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(APP + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = cache.get().getItem(uri);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // runDownloader has already taken the FileDownloader entry, so the next started service
        // must be AudioService.
        assertEquals(APP + "audio.action.PLAY", nextStarted(AudioService.class).getAction());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // Already cached: not fetched again, and no download notification is left behind
        startCache("DOWNLOAD", "FROM_URI", uri);
        await(APP + "AudioCache.broadcast.ALREADY_IN_CACHE", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);

        startCache("SAVE_CACHE", "FILENAME", CACHE_FILE);
        Robolectric.buildService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().startCommand(0, 1);
        await(APP + "AudioCache.broadcast.SAVED", null);

        AudioCacheService.registerCache(CACHE_FILE, null);
        startCache("LOAD_CACHE", "FILENAME", CACHE_FILE);
        Robolectric.buildService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().startCommand(0, 1);
        await(APP + "AudioCacheLoader.broadcast.LOADED", null);

        AudioCacheMap loaded = AudioCacheService.getCache(CACHE_FILE);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, loaded.getStatus(uri));
        assertTrue(loaded.isCached(uri));
        assertEquals(path, loaded.getPath(uri));
    }

    @Test
    public void updaterMarksDownloadInItsCacheFile() throws Exception {
        String uri = base + "/track.mp3";
        // The path comes from a fresh map's generatePath, and the test then checks that the
        // updater stores this exact path.
        String path = new AudioCacheMap().generatePath(uri);
        Intent intent = new Intent(APP + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        intent.putExtra(APP + "extra.AUDIO_CACHE_FILENAME", CACHE_FILE);
        intent.putExtra(APP + "extra.KEY", uri);
        intent.putExtra(APP + "extra.PATH", path);
        // The updater service alone writes the cache file; a fresh map then loads it to check the
        // entry.
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().startCommand(0, 1);
        await(APP + "AudioCacheUpdater.broadcast.SAVED", null);

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE_FILE, new CancelSignalImpl());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
    }

    @Test
    public void updaterCancelledWhileLoadingOrSavingReportsCancelled() throws Exception {
        // kept is saved first, so each round can check that a cancelled update leaves the file's
        // earlier entry as DOWNLOADED.
        String kept = base + "/track.mp3";
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(kept, CacheItem.ItemStatus.DOWNLOADED);
        map.save(app, CACHE_FILE, new CancelSignalImpl());
        // The first round holds the updater while it loads the file, the second while it saves it.
        for (boolean holdSave : new boolean[] {false, true}) {
            HeldUpdater.holdSave = holdSave;
            // Cleared so that await sees this round's CANCELLED, not the one from the round
            // before.
            broadcasts.clear();
            Intent intent = new Intent(APP + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
            intent.putExtra(APP + "extra.AUDIO_CACHE_FILENAME", CACHE_FILE);
            intent.putExtra(APP + "extra.KEY", base + "/other.mp3");
            intent.putExtra(APP + "extra.PATH", map.generatePath(base + "/other.mp3"));
            ServiceController<HeldUpdater> updater = Robolectric.buildService(HeldUpdater.class, intent).create().startCommand(0, 1);
            // Waits up to 10 s until the updater is blocked in the chosen open.
            assertTrue(HeldUpdater.held.tryAcquire(10, TimeUnit.SECONDS));

            // Cancelled, the updater stops itself and the system destroys it
            updater.withIntent(new Intent(APP + "AudioCacheUpdater.action.CANCEL", null, app, AudioCacheUpdater.class)).startCommand(0, 2);
            updater.destroy();
            // Lets the blocked open go on only after CANCEL and destroy, so the updater finds
            // itself cancelled mid-operation.
            HeldUpdater.go.release();
            await(APP + "AudioCacheUpdater.broadcast.CANCELLED", null);
            AudioCacheMap saved = new AudioCacheMap();
            saved.load(app, CACHE_FILE, new CancelSignalImpl());
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getStatus(kept));
        }
    }

    @Test
    public void cancelsDownloadInProgressAndDownloadsTheNextOne() throws Exception {
        String uri = base + "/long.mp3";
        startCache("DOWNLOAD", "FROM_URI", uri);
        runDownloader();
        await(APP + "FileDownloader.broadcast.PROGRESS", uri);

        String next = base + "/track.mp3";
        startCache("DOWNLOAD", "FROM_URI", next);
        runDownloader();
        cache.get().cancelDownload(uri);
        // cancelDownload is expected to start FileDownloader once more, and this call delivers
        // that intent.
        runDownloader();
        // Stopping would end the downloader with the next download still queued
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Opens the latch so the held response for the cancelled uri can end.
        release.countDown();

        await(APP + "AudioCache.broadcast.DOWNLOADED", next);
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.get().getItem(uri).status);
        assertFalse(new File(cache.get().getItemPath(uri)).exists());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.get().getItem(next).status);
    }

    @Test
    public void firstCacheFileKeepsQueuedItems() {
        String uri = base + "/track.mp3";
        startCache("DOWNLOAD", "FROM_URI", uri);
        cache.get().setCurrentFile(CACHE_FILE);
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.get().getItem(uri).status);
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);

        startCache("DELETE", "FROM_URI", uri);
        await(APP + "AudioCache.broadcast.DELETED", uri);
        assertFalse(new File(path).exists());
        CacheItem item = cache.get().getItem(uri);
        assertEquals(CacheItem.ItemStatus.READY, item.status);
        assertFalse(item.downloaded);
    }

    @Test
    public void reportsFailedDownloadAsError() throws Exception {
        // Each case pairs a server path with text that the ERROR message must contain: the status
        // code for the 404 and the content type for the HTML page.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] failure : cases) {
            String uri = base + failure[0];
            startCache("DOWNLOAD", "FROM_URI", uri);
            runDownloader();

            Intent error = await(APP + "AudioCache.broadcast.ERROR", uri);
            assertTrue(error.getStringExtra(APP + "extra.ERROR_MESSAGE").contains(failure[1]));
            assertEquals(CacheItem.ItemStatus.ERROR, cache.get().getItem(uri).status);
            // No file may remain at the item's path after a failed download.
            assertFalse(new File(cache.get().getItemPath(uri)).exists());
        }
    }
}
