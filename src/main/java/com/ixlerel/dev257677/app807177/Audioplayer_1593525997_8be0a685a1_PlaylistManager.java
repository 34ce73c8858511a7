/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts. Every status change is also stored in private
 * shared preferences, so static helpers can check progress from other components. A load reads a
 * file through Playlist.PlaylistLoader and publishes the result in the static currentPlaylist. An
 * expand builds a new playlist from four string-array resources with Playlist.PlaylistExpander and
 * can then save it; a save writes currentPlaylist to a file. Cancel requests are caught in
 * onStartCommand and flag the running loader or expander, which the worker checks after each
 * blocking step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1593525997_8be0a685a1_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy on the main thread; setStatus keeps it in
	 * step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by this
	 * service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so a playlist loaded by one request is still available to later expand and save
	 * requests and to getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker assigns these while onStartCommand and onDestroy cancel them
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	
	/**
	 * Ends with a dot so action and broadcast names can be appended; SETTINGS_NAME below omits it
	 * and names the preferences file.
	 */
	private static final String PREFIX = "com.ixlerel.dev257677.app807177" + ".Audioplayer_1593525997_8be0a685a1.PlaylistManager.";

	private static final String SETTINGS_NAME = "com.ixlerel.dev257677.app807177" + ".Audioplayer_1593525997_8be0a685a1.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a shorter stem than PREFIX, so they are not built from it.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev257677.app807177" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Preference key under which setStatus stores the status enum name.
	 */
	private static final String STATUS = "STATUS";

	public Audioplayer_1593525997_8be0a685a1_PlaylistManager() {
		super("Audioplayer_1593525997_8be0a685a1_PlaylistManager");
	}

	//////////////////////////////////////////////////////////////////////////

	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit component intent, so only this service receives the load request.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1593525997_8be0a685a1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null unless the file opened and was fresh enough to read. For example, with
	 * maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms old, status becomes STALE and
	 * nothing is read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open leaves the result null and the status unchanged, so
				// it stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAgeInMillis = now - loader.timestamp;
					if (maxAgeMillis > 0
						&& (fileAgeInMillis < 0 || fileAgeInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before the worker broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it works even when no service instance is running. It returns
	 * UNKNOWN when nothing was ever written; valueOf throws if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audioplayer_1593525997_8be0a685a1_PlaylistManager.SETTINGS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains(STATUS)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every failure path, including a null playlist or an empty filename, ends in ERROR_SAVING
	 * plus an error broadcast. Success sets SAVED before broadcasting.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					success = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
		}
	}

	/**
	 * Updates both the field and the preference, so the static is/read helpers and broadcastError
	 * see the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(Audioplayer_1593525997_8be0a685a1_PlaylistManager.SETTINGS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			final SharedPreferences.Editor e = sharedPreferences.edit();
			if (null != e) {
				e.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves to
				// its next step.
				e.commit();
			}
		}
	}

	private void broadcastError(final String filename) {
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast carries the status current at send time, which is why callers call setStatus
	 * before it.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	//////////////////////////////////////////////////////////////////////////


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted value, which can still say LOADING or EXPANDING if the
	 * process ended before a final status was written.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Lifecycle
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is not cancelled while a save is in progress, so the file write can finish; an
	 * expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is one day in milliseconds.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis); // blocking
					// After the blocking load, any of three cancel signals turns the outcome into
					// CANCELLED_LOADING, even if a playlist was read.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename);
					} else {
						if (null == playlist) {
							// A null playlist with no cancel signal covers the NOT_FOUND, STALE
							// and ERROR_LOADING outcomes; the status extra tells receivers which.
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						} else {
							if (null != playlist) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Snapshot of the static, so a concurrent setCurrentPlaylist call cannot change
				// the playlist mid-expansion.
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				if (null != playlistToExpand) {
					playlistId = playlistToExpand.id;
					
					// Each of these ids must name a string-array resource; 0 is only the default
					// used when the extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING; only an empty string skips the save.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (null != playlistToExpand) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expanded playlist inherits the source playlist's
									// playback settings.
									expander.expandPolicy = playlistToExpand.expandPolicy;
									expander.shuffleMode = playlistToExpand.shuffleMode;
									expander.repeatMode = playlistToExpand.repeatMode;
									expander.activityClassName = playlistToExpand.activityClassName;

									expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					// Cancellation during expand takes priority over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// The audio service is notified before currentPlaylist is replaced and
							// before the broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (null != expandedPlaylist) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as inside savePlaylist, so the status reads SAVING even before
				// its argument checks run.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, so a cancel takes effect while the
	 * worker is still blocked in an earlier request. The cancel intent is still passed on to the
	 * superclass and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//////////////////////////////////////////////////////////////////////////
}
