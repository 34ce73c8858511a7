/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by action
 * intents, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in the instance field and in private SharedPreferences, so the static getStatus and is… helpers
 * can check progress from any ContextWrapper. The last loaded or expanded playlist is held in a
 * static field that expand and save intents operate on, so a load or setCurrentPlaylist must come
 * first. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or expander; onHandleIntent checks those flags after each step.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593594357_13203fba15_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it, so once a cancel arrives every later load or expand handled
     * by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager manager;
    /**
     * sendError and the not-loaded broadcast read this field, so it must be set before they are
     * called.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives the service instance, which may be destroyed and recreated
     * between intents.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1593594357_13203fba15_PlaylistManager() {
        super("Audioplayer_1593594357_13203fba15_PlaylistManager");
        // The persisted status read by getStatus may differ from this field, because the stored
        // value survives earlier instances.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, which only applies when maxAgeMillis > 0;
     * without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audioplayer_1593594357_13203fba15_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1593594357_13203fba15_PlaylistManager.class);
        i.putExtra(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Returns null when the data is stale, the file is missing, an I/O error occurs, or the loader
     * reports cancelled or failed after open. In that last case no status is set here, so the
     * status stays LOADING. Example: a timestamp two days old with the one-day default gives age >
     * maxAgeMillis, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before open, so the age counts from when the request started, not from
                // when reading ended.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last status written by any instance. valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(Audioplayer_1593594357_13203fba15_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist fails at once. The error broadcast then
        // carries no filename when it is null.
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it. onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then the preferences, so a broadcast sent next already carries
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFS_STATUS_KEY, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.EXTRA_FILENAME, filename);
        manager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once it returns, getStatus in other components
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast's status extra comes from the field, not from an argument. Callers therefore
     * set the status first. Null filename or id extras are left out.
     */
    private void sendError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) {
            i.putExtra(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        manager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these checks does a fresh preference read. It does not look at any live instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel possibly running operation
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day, while createLoadIntent passes 0 to
                // skip the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // cancel is thrown away with CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the input for later expand and save intents.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            manager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader cancelled or failed without throwing.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        manager.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so a load or setCurrentPlaylist must
                // have happened before.
                final Playlist playlist = Audioplayer_1593594357_13203fba15_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then turns it into ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // Only a cancel received before expansion starts is caught here; one during
                    // expansion shows up through expander.isCancelled() further down.
                    if(cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            final Resources resources = getResources();
                            if(resources != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Carries the current playlist's policy, shuffle, repeat and
                                    // activity settings over, so the expanded playlist keeps them.
                                    expander.expandPolicy = playlist.expandPolicy;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.activityClassName = playlist.activityClassName;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation wins over a result built before the cancel arrived.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a following save stores the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            manager.sendBroadcast(expanded);
                        }
                        if(save) {
                            // Saving runs on the same worker thread, after the expanded broadcast
                            // has gone out.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stops the service, which calls onDestroy; intents still in the queue are not
                // handled by this instance.
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Action and broadcast names build on this prefix, while the extras use their own namespace.
     */
    public static final String PREFIX = "com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager";
    /**
     * Single key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15_PlaylistManager.PREFIX + "broadcast.ERROR";
    /**
     * Used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
