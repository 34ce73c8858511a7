/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. A load opens a file through Playlist.PlaylistLoader and reads
 * it only if it is not too old. If it succeeds, the result is kept in the static lastPlaylist. An
 * expand takes lastPlaylist plus four string-array resources, builds a new list through
 * Playlist.PlaylistExpander, broadcasts it and can save it. A save writes lastPlaylist, so a load
 * or expand must have stored one first. Cancel intents are acted on in onStartCommand on the main
 * thread, so they can interrupt the intent currently being handled; each setStatus call also
 * persists the status so other components can query it through readStatus.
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

public class Audioplayer_1593526964_0c89067c19_PlaylistManager
   extends IntentService
{
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL intent. Nothing in this class clears it, so later LOAD and
     * EXPAND intents handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_SAVED =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
        "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS";

    /**
     * Static so the playlist outlives this service instance; it is written by the loaded and
     * expanded broadcasts, and read by SAVE and EXPAND.
     */
    private static Playlist lastPlaylist;


    public Audioplayer_1593526964_0c89067c19_PlaylistManager()
    {
        super("Audioplayer_1593526964_0c89067c19_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ constant. The EXTRA_ constants use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.";
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }
    
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast method can rely on
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a save in progress is not marked cancelled; a
        // pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING)
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, before IntentService queues it. This lets a
     * cancel reach a loader or expander that the worker is busy with. The cancel intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                // Stopping the service leads to onDestroy, which cancels remaining work, and
                // IntentService then quits its worker looper, so queued intents not yet started
                // are dropped.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

        
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisted before any file access, so isLoadingOrExpanding reports true for the
                // whole read.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename))
                {
                    // try to load playlist from file
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, because a cancel may arrive while the file is being
                    // read; the expander is checked too, since a cancel during an earlier expand
                    // leaves it marked.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    // playlist != null if loading went fine
                    else if (playlist != null)
                        this.broadcastPlaylistLoaded(filename, playlist);
                    else
                    {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING when the loader returned cancelled or
                        // failed right after opening.
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, this.status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    // Reached for a missing or empty filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Whatever lastPlaylist holds is saved; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = Audioplayer_1593526964_0c89067c19_PlaylistManager.lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // the playlist to expand is the one loaded last
                final Playlist playlist = Audioplayer_1593526964_0c89067c19_PlaylistManager.lastPlaylist;

                if (playlist != null)
                {
                    // save locally some info from the playlist for easier access
                    final String playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename passes this
                    // test, but savePlaylist then rejects it and reports ERROR_SAVING after the
                    // expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList = null;

                    // A cancel that arrived before this intent started stops the expand before any
                    // resources are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources res = this.getResources();
                            if (res != null)
                            {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null)
                                {
                                    // do the expanding and get result in expandedList
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander takes its policy, shuffle, repeat and activity
                                    // settings from the source playlist rather than from the
                                    // intent.
                                    this.expander.expandPolicy = playlist.expandPolicy;
                                    this.expander.shuffleMode = playlist.shuffleMode;
                                    this.expander.repeatMode = playlist.repeatMode;
                                    this.expander.activityClassName = playlist.activityClassName;
                                    expandedList = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander may return after being cancelled, so its result is discarded
                    // and the cancel is reported instead.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedList != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before clients receive the broadcast.
                        AudioService.onPlaylistExpanded(expandedList);

                        // broadcast the expanded playlist to clients
                        this.broadcastExpandedPlaylist(expandedList);

                        // Saves expandedList, which broadcastExpandedPlaylist has just stored as
                        // lastPlaylist.
                        if (saveAfterExpanding)
                            this.savePlaylist(expandedList, filename);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Ends with either SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error
     * broadcast. A null playlist, or a null or empty filename, goes straight to the error path.
     * The new loader replaces the field, so onDestroy sees the save in progress.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;

            try
            {
                this.loader.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                // The IOException falls through to the error report below.
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the file opens and is fresh enough; otherwise it returns null
     * and leaves the reason in status. Stale, missing, unreadable, cancelled and failed files all
     * return null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            long fileLastModifiedDate = 0, fileAgeMillisecs = 0, now = 0;

            try
            {
                // first try to open the file..
                now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // An early return here leaves status at LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return null;
                fileLastModifiedDate = this.loader.timestamp;
                // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000. With a max age
                // of 5,000 that is STALE and the file is not read; a negative age means the
                // timestamp lies in the future, which also counts as stale.
                fileAgeMillisecs = now - fileLastModifiedDate;

                // A max age of 0 or less skips the age test, so the file is always read.
                if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
                    this.setStatus(PlaylistStatus.STALE);
                else
                {
                    // ..then try to read the file
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PLAYLIST_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is stored before sending, so a receiver calling getLastPlaylist gets
            // this playlist. The broadcast carries only the id and filename.
            Audioplayer_1593526964_0c89067c19_PlaylistManager.lastPlaylist = playlist;
            newIntent.putExtra(EXTRA_FILENAME, filename);
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(newIntent);
        }
    }

    private void broadcastExpandedPlaylist(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1593526964_0c89067c19_PlaylistManager.lastPlaylist = playlist;
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(newIntent);
        }
    }

    /**
     * Every error broadcast carries the current status name, which is how receivers tell cancel,
     * load, expand and save failures apart. The filename and playlist id are added only when
     * known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            newIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(newIntent);
    }

    private void setStatus(final PlaylistStatus status)
    {
        // The field serves this instance's own broadcasts, while the persisted copy serves
        // readStatus callers.
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sharedPrefs = this.getSharedPreferences("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager", Context.MODE_PRIVATE);
        // Uses the same preferences file and key as saveStatus, and returns UNKNOWN when no status
        // was ever stored.
        if (prefs != null && prefs.contains("STATUS"))
            retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return retval;
    }

    // builds an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(Audioplayer_1593526964_0c89067c19_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1593526964_0c89067c19_PlaylistManager.class);

        intent.putExtra(Audioplayer_1593526964_0c89067c19_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra(Audioplayer_1593526964_0c89067c19_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These helpers read the persisted status rather than a service instance, so callers need only
     * a context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1593526964_0c89067c19_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return Audioplayer_1593526964_0c89067c19_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audioplayer_1593526964_0c89067c19_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
