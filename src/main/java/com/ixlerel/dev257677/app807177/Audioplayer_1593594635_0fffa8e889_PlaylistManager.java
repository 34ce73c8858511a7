/*
 * Runs playlist work in the background as an IntentService: queued intents ask it to load a stored
 * playlist, expand the current playlist from string-array resources, or save it. Each request ends
 * in a local broadcast (loaded, not loaded, expanded, saved or error) that carries the filename,
 * the playlist id or a status name. Every status change goes through setStatus, which keeps it in
 * a field and also writes it to private shared preferences, so the static helpers such as
 * isLoading can read it from other components. The static currentPlaylist is shared across service
 * instances: a successful load or expand replaces it, and expand and save act on whatever it
 * holds, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand before they are queued.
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

// playlist manager service
public class Audioplayer_1593594635_0fffa8e889_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string below starts with this prefix, so a receiver can match all
	 * of them by prefix; the extra keys do not share it.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.action.SAVE";
	/**
	 * Cancel never reaches real work in onHandleIntent; onStartCommand acts on it as soon as it
	 * arrives.
	 */
	private static final String ACTION_CANCEL = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.action.CANCEL";
	
	// broadcast actions
	static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_ERROR = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// extras
	private static final String EXTRA_FILENAME = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the freshness test in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras default to 0 when absent, so the caller must supply every one of
	 * them for an expand request.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the enum constant's name, so receivers can rebuild it with PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS";
	
	// preferences used to save status
	private static final String PREF = "com.ixlerel.dev257677.app807177.Audioplayer_1593594635_0fffa8e889.PlaylistManager";
	/**
	 * The only key written under PREF; persistStatus writes it and readStatus reads it.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * Set in onCreate, so it must not be used before the service is created; broadcasts go only to
	 * receivers in this app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives this service instance and is what later expand and save requests work
	 * on.
	 */
	private static Playlist currentPlaylist; // the playlist currently worked with
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class sets it back to false, so once set, later requests in the same
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the most recent load or save, so cancellation from the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audioplayer_1593594635_0fffa8e889_PlaylistManager() {
		super("Audioplayer_1593594635_0fffa8e889_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left alone so the file write can finish; only loading is stopped.
		if (status != PlaylistStatus.SAVING // if we're not in the process of saving stuff...
			&& store != null // a PlaylistLoader instance...
			&& (store.isPending() || store.isRunning())) // that's still loading or saving 
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // tell it to stop!
		
		if (expander != null // a PlaylistExpander instance...
			&& (expander.isPending() || expander.isRunning())) // that is still working 
			expander.cancel(); // tell it to stop!
		
		
		super.onDestroy();
	}

	/**
	 * Reads the last status persisted by the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the service has never stored a status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF,
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a string that is not a constant name; only
		// persistStatus writes this key, and it always stores a name().
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent result = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1593594635_0fffa8e889_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age test and read the stored copy whatever
		// its timestamp; without this extra the one-day default would apply.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding is counted as loading, so callers wait for the expanded playlist too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // a playlist can be saved immediately after being expanded
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers seed the playlist that expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Handles the load, expand and save actions.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS); // one day
			
			// The error broadcast carries the filename extra only when it is not null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Checked after loadPlaylist returns, so a cancel that arrived mid-load drops the
			// result instead of broadcasting it.
			if (    cancelled 
				|| (    store != null 
					 && store.isCancelled()) 
				|| (    expander != null 
					 && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null)
					broadcastLoaded(playlist, filename);
			} else {
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader reported failure without throwing.
				broadcastNotLoaded(status, filename);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so a setCurrentPlaylist call made during expansion cannot swap the
			// playlist being worked on.
			final Playlist current = currentPlaylist;

			if (current != null) {
				
				// the id of the currently loaded playlist
				final String playlistId = current.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean save = false;
				// A null filename passes this test, so save can still be requested; savePlaylist
				// then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}

				Playlist playlist = null;
				Resources resources;

				// A cancel received before expansion starts skips resource loading entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if ((resources = getResources()) != null) {
				
					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new Playlist.PlaylistExpander(
							current.id,
							current.title);
					
					if (expander != null) {

						// get resources
						String[] filesList = resources.getStringArray(filesResId);
						String[] titlesList = resources.getStringArray(titlesResId);
						String[] descriptionsList = resources
								.getStringArray(descriptionsResId);
						String[] trackTypesList = resources
								.getStringArray(trackTypesResId);

						// The current playlist's policy, shuffle, repeat and activity settings are
						// copied onto the expander before expansion.
						expander.expandPolicy = current.expandPolicy;
						expander.shuffleMode = current.shuffleMode;
						expander.repeatMode = current.repeatMode;
						expander.activityClassName = current.activityClassName;

						playlist = expander.expand(filesList, titlesList,
								descriptionsList, trackTypesList)
								.build();
					}
				}
				
				// Checked after expand returns, because a cancel can arrive from the main thread
				// at any point during it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// register this expanded playlist in the service
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
						broadcastExpanded(playlist);
					
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED is not left as the stored status.
					if (save)
						savePlaylist(playlist, filename);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else {
				// No current playlist means no id to report, so both extras are omitted.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		
		else if (ACTION_SAVE.equals(action)) {

			// Set here and again inside savePlaylist; for a null playlist or filename it is then
			// replaced by ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action)) {

			// cancelling takes place immediately under onStartCommand
			// instead of here, as otherwise the queued tasks would have
			// to be finished before receiving it
			
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier request is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (store != null) 
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null) 
					expander.cancel();
				
				// Stopping triggers onDestroy, which stops any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		
		// The super call still queues every intent, including cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// abort if we don't have a playlist or a valid filename
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a later cancel targets this save.
		store = new Playlist.PlaylistLoader(playlist);
		
		if (store == null) return;
		
		try {
			
			store.save(this, filename); // store...
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename); // inform the app that we're done...
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null unless a stored playlist is found and is fresh enough; the outcome is reported
	 * through the status field.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// attempt to load a playlist
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
			
		if (store == null) return playlist;
		
		try {
			
			// Taken before opening, so the age is measured from the moment the request started.
			final long now = System.currentTimeMillis();
			
			store.open(this, filename);
			
			if (    !store.isCancelled() 
				 && !store.hasFailed()) {
				// Example: maxAge of one day (86,400,000 ms) and a timestamp two days old give an
				// age of 172,800,000, which is over the limit, so the status becomes STALE; a
				// timestamp in the future gives a negative age and is stale too unless maxAge is
				// zero or less.
				long age = now - store.timestamp;
				if (    maxAge <= 0 
					 || age >= 0 
					 && age <= maxAge) {
					playlist = store.read(this); // ...read what is stored...
					
					setStatus(PlaylistStatus.FRESH);
					
					// register the loaded playlist with the service
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} 
			
		} catch (FileNotFoundException e) {
			
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Always use this rather than writing the field directly, so the stored copy read by
	 * readStatus stays in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		persistStatus(PREF_STATUS, status);
	}

	private void broadcastExpanded(Playlist playlist) {
		
		if (playlist == null) return;
		
		// Construct our Intent specifying the Action and playlist details
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Besides broadcasting, this makes the expanded playlist the one later expand and save
        // requests act on.
        currentPlaylist = playlist;  // register this playlist as the current playlist to be worked with
        
        // Bundle the playlist id
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Broadcast the Intent.
        broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		
		if (playlist == null) return;
		
		// Construct our Intent specifying the Action and playlist details
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // A successful load replaces the shared current playlist before receivers hear of it.
        currentPlaylist = playlist;  // register this playlist as the current playlist to be worked with
        
        // Bundle the filename and playlist id
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Broadcast the Intent.
        broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		// Construct our Intent specifying the Action and playlist details
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Bundle the filename
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the Intent.
        broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Construct our Intent specifying the Action
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Bundle the playlist status and info
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast the Intent.
        broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(PlaylistStatus status, String filename) {
		
		// Construct our Intent specifying the Action and playlist details
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Bundle the playlist status
        intent.putExtra(EXTRA_STATUS, status.name());
        // The status is passed in by the caller rather than read from the field.
        intent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the Intent.
        broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

}
