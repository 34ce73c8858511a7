/*
 * Runs playlist load, expand and save requests one at a time on a background service thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static status queries can report progress to other components
 * without a service reference. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved or error. A static field holds the latest playlist, which expand and save read, so a load
 * or setCurrentPlaylist must come before them. Cancel requests are caught in onStartCommand, which
 * sets a flag and cancels any active loader or expander.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593523729_6f4727852d_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this. Each ACTION_ and BROADCAST_ string below is this prefix
     * followed by "action." or "broadcast.".
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.";
    static final String ACTION_CANCEL =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.SAVE";
    /**
     * Read by load, expand and save. It is also copied onto the loaded, not-loaded, saved and
     * error broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME";
    /**
     * This and the next three extras carry string-array resource ids for the expand action. Each
     * is read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when the expand intent also carries a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When absent, onHandleIntent uses one day. A value of zero or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the PlaylistStatus name current at the moment an error or not-loaded broadcast is
     * built.
     */
    private static final String EXTRA_STATUS =
            "com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the private preferences file that holds the persisted status under
     * PREFERENCES_KEY_STATUS.
     */
    private static final String PREFERENCES =
            "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Assigned on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate. Every broadcast in this class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand when a cancel request arrives. The load and expand paths check it
     * between steps.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance. Expand and save read it, and a
     * successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1593523729_6f4727852d_PlaylistManager() {
        super("Audioplayer_1593523729_6f4727852d_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist accept the
     * stored file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1593523729_6f4727852d_PlaylistManager.class);
        intent.putExtra(Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME,
                filename);
        intent.putExtra(Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Opens the file, then reads it only if it is young enough. Returns null when the file is
     * stale, missing, unreadable, failed or cancelled. In the failed or cancelled case the status
     * is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before open, so age is measured from the start of this load.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // For example, maxAgeMillis = 86,400,000 and a timestamp 90,000,000 ms before now
                // gives age > max, so the result is STALE and null. A timestamp in the future
                // gives a negative age, which is also STALE whenever maxAgeMillis > 0.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException extends IOException, so this clause must come first to be
            // reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a live field, so any component with a Context can
     * call it. Values are written by putStatus as enum names, which valueOf maps back.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                Audioplayer_1593523729_6f4727852d_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if (pref != null && pref.contains(Audioplayer_1593523729_6f4727852d_PlaylistManager.PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    pref.getString(Audioplayer_1593523729_6f4727852d_PlaylistManager.PREFERENCES_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1593523729_6f4727852d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts the
     * filename. Bad input or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and for a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Updates the field used in broadcasts and the stored copy read by loadStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(Audioplayer_1593523729_6f4727852d_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is current before
     * the next step runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                Audioplayer_1593523729_6f4727852d_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name on the intent, so callers set the failure status before
     * calling. Filename and playlist id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Audioplayer_1593523729_6f4727852d_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            error.putExtra(Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            error.putExtra(Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1593523729_6f4727852d_PlaylistManager.currentPlaylist;
    }

    /**
     * This query and the two below read the persisted status, so they reflect the latest step of
     * any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1593523729_6f4727852d_PlaylistManager
                .loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1593523729_6f4727852d_PlaylistManager
                .loadStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1593523729_6f4727852d_PlaylistManager
                .loadStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering intents to onHandleIntent, so the
        // broadcaster is ready for every send.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the service's single worker thread, handling queued intents one at a time in
        // arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load and overrides its result, even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(
                                    Audioplayer_1593523729_6f4727852d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            Audioplayer_1593523729_6f4727852d_PlaylistManager.currentPlaylist =
                                    playlist;
                            loaded.putExtra(
                                    Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            loaded.putExtra(
                                    Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(
                                Audioplayer_1593523729_6f4727852d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(
                                Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        notLoaded.putExtra(
                                Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                }
            } else if (Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of the static playlist. Without one, it ends at
                // once with ERROR_EXPANDING.
                final Playlist src = Audioplayer_1593523729_6f4727852d_PlaylistManager.currentPlaylist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Kept so error broadcasts after expansion can still name the source playlist.
                final String srcPlaylistId = src.id;
                Playlist expanded = null;
                // Each of these ids must name an existing string-array resource, because
                // getStringArray throws Resources.NotFoundException for unknown ids.
                final int filesResId = intent.getIntExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        0);
                final String filename = intent.getStringExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME);
                // False when the filename is "" or the flag is absent. A null filename passes this
                // test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                // A cancel that arrived before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, src.id);
                    return;
                } else if (src != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(src.id, src.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The playback settings of the source are copied, so the expanded
                            // playlist keeps its policy, shuffle, repeat and activity.
                            Playlist.PlaylistExpander exp = expander;
                            exp.expandPolicy = src.expandPolicy;
                            exp.shuffleMode = src.shuffleMode;
                            exp.repeatMode = src.repeatMode;
                            exp.activityClassName = src.activityClassName;
                            expanded = exp.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation during expand takes precedence over any playlist it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, srcPlaylistId);
                } else if (expanded != null) {
                    // Order on success: status EXPANDED, then AudioService, then the static
                    // playlist and the broadcast, then the optional save. With a save, the status
                    // moves on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(
                                Audioplayer_1593523729_6f4727852d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.currentPlaylist =
                                expanded;
                        playlistExpanded.putExtra(
                                Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expanded.id);
                        broadcaster.sendBroadcast(playlistExpanded);
                    }
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist, not the pre-expansion source.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, srcPlaylistId);
                }

            } else if (Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds at this moment. savePlaylist sets
                // SAVING again on valid input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audioplayer_1593523729_6f4727852d_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(
                                Audioplayer_1593523729_6f4727852d_PlaylistManager.EXTRA_FILENAME));
            } else if (Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job in
        // progress instead of waiting behind it. The cancel intent is still passed to super and
        // queued, where onHandleIntent ignores it.
        if (intent != null && Audioplayer_1593523729_6f4727852d_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
