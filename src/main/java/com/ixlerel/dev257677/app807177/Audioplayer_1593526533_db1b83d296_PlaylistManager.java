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

/**
 * This service manages loading, saving and expanding playlists.
 */
public class Audioplayer_1593526533_db1b83d296_PlaylistManager extends IntentService {

	private static final String PACKAGE_BASENAME = "com.ixlerel.dev257677.app807177.";
	private static final String PREF_FILENAME = PACKAGE_BASENAME + "Audioplayer_1593526533_db1b83d296.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = PREF_FILENAME + ".";
	private static final String EXTRA_PREFIX = PACKAGE_BASENAME + "PlaylistManager.extra.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

    /**
     * Creates an IntentService.
     */
	public Audioplayer_1593526533_db1b83d296_PlaylistManager() {
		super(Audioplayer_1593526533_db1b83d296_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent to load the playlist at the specified file
	 * @param context the Context
	 * @param playlistFile the path of the playlist to load
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1593526533_db1b83d296_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFile);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist at the specified file
	 * @param playlistFile the path of the file to load
     * @param maxAgeMillis if the playlist is older than this number of milliseconds, it
     *                     is marked stale and not loaded
	 * @return the Playlist or null if it was not loaded
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
		    	long now = System.currentTimeMillis();
                loader.open(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                    	setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    p = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
			// file not found
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			// probably unable to access the file in some way
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns the PlaylistManager's current status as stored in preferences
	 * @param cw the ContextWrapper used to read the preferences
	 * @return the stored PlaylistStatus, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets which Playlist is currently loaded
	 * @param playlist the new currently loaded Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Saves the playlist to the specified file
     * @param p the Playlist to save
     * @param savePlaylistFile filename to save it to
     */
	private void savePlaylist(Playlist p, String savePlaylistFile) {
		if (p != null) {
			if (savePlaylistFile == null || "".equals(savePlaylistFile)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savePlaylistFile, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			try {
				if (loader != null) {
                    loader.save(this, savePlaylistFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savePlaylistFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savePlaylistFile, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFile, null);
		}
	}

	/**
	 * Stores the PlaylistManager's current PlaylistStatus
	 * @param status the new PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_KEY_STATUS, status);
	}

	/**
	 * Broadcasts to the UI that we have loaded a playlist
	 * @param playlist the Playlist that was loaded
	 * @param playlistFile file that was loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFile) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistFile);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts to the UI that a playlist could not be loaded
	 * @param playlistFile file that was not loaded
	 */
	private void broadcastPlaylistNotLoaded(String playlistFile) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts to the UI that we have expanded a playlist
	 * @param playlist the expanded Playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts to the UI that we have saved a playlist
	 * @param playlistFile file that was saved
	 */
	private void broadcastPlaylistSaved(String playlistFile) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the specified status to preferences
	 * @param key the preference to write
	 * @param value the value to write
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts to the UI that there was an error
	 * @param playlistFile file that had the error
	 * @param playlistId ID of the playlist that had the error
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the Playlist most recently loaded into memory
	 * @return the Playlist most recently loaded into memory
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Returns true if the PlaylistManager is currently expanding
	 * @return true if the PlaylistManager is currently expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently loading or expanding
	 * @return true if the PlaylistManager is currently loading or expanding
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus pmStatus = getStatus(cw);
		return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently saving or expanding
	 * @return true if the PlaylistManager is currently saving or expanding
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus pmStatus = getStatus(cw);
		return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String loadPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (loadPlaylistFile == null || "".equals(loadPlaylistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadPlaylistFile, null);
                    return;
                }
                Playlist playlist = loadPlaylist(loadPlaylistFile, maxAgeMillis);
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadPlaylistFile, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, loadPlaylistFile);
                } else {
                	broadcastPlaylistNotLoaded(loadPlaylistFile);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

	        	Resources r;

	        	final Playlist src = currentPlaylist;
                if (src != null) {
                    String playlistId = src.id;
                	final int resId_filenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int resId_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                	final boolean saveAfterExpanding = "".equals(savePlaylistFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else {
                		if (src != null && (r = getResources()) != null) {
                        	expander = new Playlist.PlaylistExpander(src.id, src.title);
                        	if (expander != null) {
                        		final String[] filenames = r.getStringArray(resId_filenames);
                        		final String[] titles = r.getStringArray(resId_titles);
                        		final String[] descriptions = r.getStringArray(resId_descriptions);
                        		final String[] types = r.getStringArray(resId_types);
                        		final Playlist.PlaylistExpander e = expander;
                        		e.expandPolicy = src.expandPolicy;
                        		e.shuffleMode = src.shuffleMode;
                        		e.repeatMode = src.repeatMode;
                        		e.activityClassName = src.activityClassName;
                                expanded = e.expand(filenames, titles, descriptions, types).build();
                        	}
                		}
                	}

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // inform the AudioService so the player side is updated
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            // the saved broadcast is sent once the file has been written
                            savePlaylist(expanded, savePlaylistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// short-circuited in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

}
