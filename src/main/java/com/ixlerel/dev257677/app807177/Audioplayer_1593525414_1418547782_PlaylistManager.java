/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and saving the current status in SharedPreferences so other components can
 * poll it through the static helpers. A load reads a saved playlist through a PlaylistLoader and
 * rejects it if it is older than the allowed age. A successful load is kept in the static
 * loadedPlaylist, which expand and save then use. An expand builds a new playlist from four
 * string-array resources using the loaded playlist's settings, notifies AudioService, and can save
 * the result. Cancel requests are handled in onStartCommand, because onHandleIntent only handles
 * one queued intent at a time.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593525414_1418547782_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the single status entry written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev257677.app807177.Audioplayer_1593525414_1418547782.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.ixlerel.dev257677.app807177.Audioplayer_1593525414_1418547782.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_TASK = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlerel.dev257677.app807177.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras placed on outgoing broadcasts rather than read from incoming requests.
     */
    private static final String EXTRA_ERROR_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives this service instance between requests. It is written when a load or
     * expand is broadcast and through setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * value is above 0. The saved data is then accepted however old it is.
     */
    static Intent buildLoadIntent(Context c, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audioplayer_1593525414_1418547782_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Audioplayer_1593525414_1418547782_PlaylistManager() {
        super("Audioplayer_1593525414_1418547782_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loadTask field for the save. While the status is SAVING,
        // loadTask is therefore the saver, and this check leaves it unmarked.
        if (status != PlaylistStatus.SAVING && loadTask != null &&
                (loadTask.isRunning() || loadTask.isPending())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives. In onHandleIntent it
            // would wait behind the task it is meant to cancel. super.onStartCommand still queues
            // the intent, which then reaches the empty branch below.
            if (ACTION_CANCEL_TASK.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, which is
                // one day. The product fits in an int.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                // A cancel that arrives during the read still discards the result. This happens
                // even if AudioService was already notified, and loadedPlaylist is then left
                // unchanged. A cancelled expandTask left over from an earlier expand also counts
                // here.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist means the broadcast carries the status set by loadPlaylist. That
                // can be NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader failed
                // or was cancelled without throwing.
                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static once means the whole expand uses the same playlist, even if
                // setLoadedPlaylist replaces it part way through.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // Callers must supply all four ids. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and 0 is the default
                // here.
                final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test. The later savePlaylist call then rejects it
                // and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expandTask = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expandTask != null) {
                            final String[] tracks = res.getStringArray(tracksResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            final Playlist.PlaylistExpander expander = expandTask;
                            // Copying these settings gives the expanded playlist the same policy,
                            // shuffle, repeat and activity as the playlist it replaces.
                            expander.expandPolicy = currentPlaylist.expandPolicy;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.activityClassName = currentPlaylist.activityClassName;
                            expandedPlaylist = expander
                                    .expand(tracks, titles, descriptions, trackTypes)
                                    .build();

                        }
                    }
                }
                // Errors are reported with the id captured before expanding, so receivers can tell
                // which playlist was affected.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast. broadcastPlaylistExpanded also
                    // replaces loadedPlaylist, so a later save writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is currently in loadedPlaylist. If no playlist has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL_TASK.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file opens, the loader neither fails nor is cancelled, and the data
     * is fresh enough. In every case the status explains the outcome. The current time is taken
     * before open, so time spent opening does not add to the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return playlist;
        }
        try {
            long currentTime = System.currentTimeMillis();
            loadTask.open(this, fileName);
            if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                // Example: timestamp 1,000, now 90,000,000 and max age 86,400,000 give an age of
                // 89,999,000. That is above the limit, so the result is STALE. A timestamp in the
                // future gives a negative age, which is also treated as STALE.
                long dataAge = currentTime - loadTask.timestamp;
                if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this path reads the playlist body. loadedPlaylist is set later by
                    // broadcastPlaylistLoaded, after the caller's cancel check.
                    playlist = loadTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping an existing playlist is used here for writing. It is stored in
        // loadTask so that cancel and onDestroy can reach it.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sending this broadcast also publishes the playlist as loadedPlaylist. That is why
            // onHandleIntent calls it only after the cancel check.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Either identifier may be null, for example when loading has no file name or expanding
        // has no loaded playlist. In that case the extra is left out rather than sent as null.
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the saved copy together. commit writes synchronously, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
        final PlaylistStatus defValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctxWrap.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return (prefs != null && prefs.contains(PREFS_STATUS_KEY)) ?
                PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, defValue.name())) : defValue;
    }

    /**
     * These helpers read the saved status rather than an instance field, so callers can check
     * progress without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus ps = readStatus(ctxWrap);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus ps = readStatus(ctxWrap);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrap) {
        return readStatus(ctxWrap) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
