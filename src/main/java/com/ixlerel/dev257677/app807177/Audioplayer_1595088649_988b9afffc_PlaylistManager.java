/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each outcome is reported
 * through local broadcasts, and progress is recorded as a PlaylistStatus name in private shared
 * preferences so other components can query it through readStatus. A load reads a saved file with
 * a PlaylistLoader and can reject it as STALE. An expand fills the static loadedPlaylist from four
 * string-array resources with a PlaylistExpander, and a save writes loadedPlaylist to a file.
 * Cancel requests are caught in onStartCommand on the main thread, so the volatile fields let them
 * reach work already running on the worker thread.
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

public class Audioplayer_1595088649_988b9afffc_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.";
    private static final String BR_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Fallback passed to getString in readStatus; it is only used after contains() has confirmed
     * the key exists.
     */
    private static final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_LOADED = BR_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED = BR_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVED = BR_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_NOT_LOADED = BR_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = BR_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set only in onStartCommand and never cleared, so it holds until this service instance is
     * destroyed; onStartCommand calls stopSelf right after setting it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance. It is written by broadcastPlaylistData after
     * each successful load or expand, and read as the template for expand and as the source for
     * save.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAge > 0. Any saved playlist is therefore read whatever its timestamp; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1595088649_988b9afffc_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
        return intent;
    }

    public Audioplayer_1595088649_988b9afffc_PlaylistManager() {
        super("Audioplayer_1595088649_988b9afffc_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1595088649_988b9afffc_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, since an expansion follows on from a loaded playlist.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s.equals(PlaylistStatus.LOADING) || s.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy saving because an expand request may save its result afterwards.
     */
    static boolean isBusySaving(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s.equals(PlaylistStatus.SAVING) || s.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Only status.name() values are ever
     * written, so valueOf gets a valid enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, DEFAULT_STATUS));
        }
        return status;
    }

    private void storeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it goes out.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory copy used by the broadcast extras and the stored copy read by readStatus
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, this.status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running while status is SAVING is a writer created by savePlaylist, so it is
        // left alone and a save in flight is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Defaults to one day when the extra is absent; newLoadIntent always sets it to 0.
                long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flag from any source overrides a playlist that was read
                    // successfully, and it is reported as an error with status CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistData(BROADCAST_ACTION_LOADED, playlist, filename);
                        } else {
                            // Tell the caller that the playlist could not be loaded.
                            Intent bcIntent = new Intent();
                            // The status sent here is whatever loadPlaylist left, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            bcIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The loaded playlist serves as a template: it supplies the id, the title and the
                // playback settings copied below.
                Playlist emptyPlaylist = loadedPlaylist;
                if (emptyPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = emptyPlaylist.id;
                int resIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int resIdTrackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A null filename passes this test because "".equals(null) is false. savePlaylist
                // then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylist.id);
                    return;
                } else if (emptyPlaylist != null) {
                    Resources rsrc = getResources();
                    if (rsrc != null) {
                        playlistExpander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = rsrc.getStringArray(resIdFiles);
                            String[] titles = rsrc.getStringArray(resIdTitles);
                            String[] descriptions = rsrc.getStringArray(resIdDescriptions);
                            String[] trackTypes = rsrc.getStringArray(resIdTrackTypes);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Copies the template's playback settings so the built playlist keeps
                            // them.
                            expander.expandPolicy = emptyPlaylist.expandPolicy;
                            expander.shuffleMode = emptyPlaylist.shuffleMode;
                            expander.repeatMode = emptyPlaylist.repeatMode;
                            expander.activityClassName = emptyPlaylist.activityClassName;
                            // expand receives four parallel arrays: files, titles, descriptions
                            // and track types.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during expansion takes precedence even when a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast. broadcastPlaylistData then
                    // replaces loadedPlaylist with the expanded playlist before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistData(BROADCAST_ACTION_EXPANDED, playlist, null);
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saves whatever loadedPlaylist currently holds; a null value ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * already running in onHandleIntent. The cancel intent is still passed to super and queued,
     * but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader is cancelled by writing its state directly, while the expander is
                // cancelled through cancel().
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file, finds no file or gets an
     * IOException; the status set here records which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Check last modified to see whether the saved playlist is stale.
                    long lastModified = playlistLoader.timestamp;
                    long deltaTime = now - lastModified;
                    // Example: maxAge of one day is 86,400,000 ms. A file saved two days ago gives
                    // a deltaTime of 172,800,000, which exceeds maxAge, so the status becomes
                    // STALE. A timestamp later than now gives a negative delta and is also treated
                    // as stale.
                    if (maxAge > 0L && (deltaTime < 0 || deltaTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh loads; the LOADED broadcast is
                        // sent afterwards by onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces playlistLoader with a writer for this playlist. The SAVING status set first keeps
     * onDestroy from marking that writer cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    errorSaving = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure path ends here: a null playlist, a null or empty filename, or an
        // IOException from save.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistData(String bcastAction, Playlist playlist, String filename) {
        // Broadcast the playlist to any receiver.
        Intent bcIntent = new Intent();
        bcIntent.setAction(bcastAction);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Side effect: stores the playlist statically for later expand and save requests.
        loadedPlaylist = playlist;
        if (filename != null) {
            bcIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        // playlist must be non-null; both callers check it before calling.
        bcIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ACTION_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ACTION_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell a cancellation apart from a load, expand or save
        // error.
        bcIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            bcIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            bcIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcIntent);
    }

}
