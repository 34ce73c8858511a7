/*
 * Runs a player screen under Robolectric in the way a device would, with the constructor run
 * before any screen opens. The constructor clears the LocalBroadcastManager singleton and
 * registers each bundled audio asset, plus the two remote live URIs, with the MediaPlayer shadow
 * as 60 s media. It also builds one AudioService that bindService hands back, and starts a local
 * HttpServer on a free port serving the m3u and feed that the expandable screens fetch. open
 * starts a screen through the launcher's list; pump then plays the system's part, idling the
 * looper and delivering each started service intent to AudioService or to a playlist manager until
 * none remain. close stops the server and resets the shared shadow and broadcast state after each
 * test.
 */
package com.ixlerel.dev257677.app807177;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a player screen as a device would: opened from the launcher, bound to a real AudioService, with
 * the services it starts (AudioService, its PlaylistManager) given each intent it sends. The decoder
 * reports every bundled track as 60 s long; the remote entries are served by a server on this machine.
 */
class PlayerHarness {
    /**
     * Prefix of the app's intent actions, as in the bind intent's action built from it.
     */
    static final String APP = "com.ixlerel.dev257677.app807177.";
    /**
     * 60000 ms, which the screens show as "1:00" and use as the seek bar's maximum.
     */
    static final int DURATION = 60000;
    /** The host the sample playlists name; the managers here read it as this test's server. */
    private static final String SAMPLE_HOST = "http://127.0.0.1:8089/";
    /**
     * Static because Manager2 and Manager6 are created by Robolectric, not by the harness, and
     * reach it only through local(); each new harness overwrites it with its own server's root and
     * free port.
     */
    static String base;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one service every screen binds to and pump feeds; tests read playback state from it.
     */
    final AudioService service;
    /** How often the remote .m3u of Audioplayer_1593525414_1418547782 has been fetched. */
    volatile int requests;
    private final HttpServer server;

    /** The managers of the expandable screens, reading the sample playlists with this test's server. */
    public static class Manager2 extends Audioplayer_1593525414_1418547782_PlaylistManager {
        @Override
        public Resources getResources() {
            return local(super.getResources());
        }
    }

    public static class Manager6 extends Audioplayer_1593594357_13203fba15_PlaylistManager {
        @Override
        public Resources getResources() {
            return local(super.getResources());
        }
    }

    /**
     * Every string array comes back with the sample host replaced by base; for example, sample
     * host plus "playlists/list_two.m3u" becomes base plus the same path. The clone keeps the
     * array returned by super unchanged.
     */
    static Resources local(Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] items = super.getStringArray(id).clone();
                for (int i = 0; i < items.length; i++) {
                    items[i] = items[i].replace(SAMPLE_HOST, base);
                }
                return items;
            }
        };
    }

    PlayerHarness() throws Exception {
        // Drops receivers that a previous test's screens left behind, before this test's screens
        // register theirs.
        forgetReceivers();
        // Each descriptor data source is named "asset@" plus its offset, so the key registered
        // here matches the one built when the player opens the same asset, and tests can rebuild
        // it from openFd alone.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String file : app.getAssets().list("audio")) {
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file);
            // MediaInfo(DURATION, 0) gives each asset 60 s of media and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            afd.close();
        }

        // pump ignores AudioService intents whose action ends in ".START", so this instance,
        // created once here, receives only the later commands.
        Intent bind = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // From here on, a bindService to AudioService connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(bind));

        // Port 0 lets the system pick a free port, so the base URL differs from one run to the
        // next.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The m3u expands to two live entries under base, which the loop after start registers as
        // playable media.
        serve("/playlists/list_two.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\n" + base + "live/one\n"
                + "#EXTINF:-1,Radio Two\n" + base + "live/two\n");
        serve("/podcasts/feed_six.rss", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Show</title>"
                + "<item><title>Episode 1</title><enclosure url=\"" + base + "ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        server.start();
        for (String uri : new String[] {base + "live/one", base + "live/two"}) {
            // Without media info these remote URIs would not report the same 60 s duration as the
            // bundled tracks.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
    }

    void close() throws Exception {
        server.stop(0);
        // Returns DataSource to its default descriptor naming, so the "asset@" keys do not carry
        // over into other tests.
        DataSource.reset();
        forgetReceivers();
    }

    /** LocalBroadcastManager is a process-wide singleton: drop it with the receivers a test's screens left in it. */
    static void forgetReceivers() throws Exception {
        // The support library keeps its singleton in this private static field; nulling it makes
        // the next getInstance build a fresh manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void serve(final String path, String body) {
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            // Only .m3u fetches are counted, so requests tells how many times the screen's
            // playlist was expanded.
            if (path.endsWith(".m3u")) {
                requests++;
            }
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
    }

    /** Chooses the screen by its title in the launcher's list and starts it with the launcher's intent. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // The title is found by resource name: the screen's simple class name followed by
        // "_activity_title".
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));
        int position = 0;
        // There is no bound on this walk, so the screen's title must be in the launcher's list.
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built with the exact intent the launcher started, so any extras the
        // launcher added reach it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Delivers the load or expansion the screen starts while being created, so its playlist is
        // ready on return.
        pump();
        return controller;
    }

    /** Runs the main looper and hands every intent the screen sent to a service to that service. */
    void pump() {
        // Each round idles the looper and delivers one intent; after 50 rounds with intents still
        // coming, the loop fails.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()) && !intent.getAction().endsWith(".START")) {
                // Commands go straight to onStartCommand with start id 1, on the test thread.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audioplayer_1593525414_1418547782_PlaylistManager.class.getName())) {
                // The two managers that read the sample playlists are swapped for the subclasses
                // that point them at this harness's server.
                handle(Manager2.class, intent);
            } else if (name.equals(Audioplayer_1593594357_13203fba15_PlaylistManager.class.getName())) {
                handle(Manager6.class, intent);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    // Any other manager is built as its own class, found by name.
                    handle(Class.forName(name).asSubclass(IntentService.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("the screen keeps starting services");
    }

    private void handle(Class<? extends IntentService> manager, Intent intent) {
        try {
            // A fresh manager is created for each intent, and onHandleIntent is then called on the
            // calling thread, so the work finishes before pump continues. Reflecting on
            // IntentService's declaration lets one call serve any manager class.
            IntentService instance = Robolectric.buildService(manager, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(instance, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void elapse(int millis) {
        // Advances the looper clock and runs the tasks that fall due within that time, such as
        // progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The titles of the rows the list shows. */
    static List<String> rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Laying out at 480 by 2000 px makes the RecyclerView bind its rows; only rows attached
        // within that height are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row of the list at this position. */
    static void tap(Activity screen, int position) {
        // The layout pass comes first so a view holder exists for the position; without it,
        // findViewHolderForAdapterPosition can return null.
        rows(screen);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
