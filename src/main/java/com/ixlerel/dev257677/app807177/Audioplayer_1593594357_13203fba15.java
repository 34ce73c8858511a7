/*
 * Hosts an audio playlist screen that shows the tracks in a RecyclerView and drives playback
 * through a bound audio service, sending it commands as intents. The playlist is either built at
 * once from resource arrays or obtained from a playlist manager service, which loads, expands and
 * saves it and reports back through local broadcasts. The fields playlist, audioService,
 * serviceBound, bindRequested and the auto-play markers link the lifecycle callbacks, the service
 * connection and the receivers. onStart binds the service and registers receivers, and onStop
 * saves, unbinds and unregisters them. Shuffle and repeat modes are stored in shared preferences
 * and pushed to both the local and the service playlist. Per-track context menu actions cover
 * ringtone setting through a two-step permission flow, sharing, metadata dialogs filled by async
 * tasks, and cache downloads.
 */
package com.ixlerel.dev257677.app807177;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio stream activity.
 */
public class Audioplayer_1593594357_13203fba15 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Helper class to check whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The current swatch color.
     */
    private int swatchColor;
    /**
     * Status text for the current track.
     */
    private String statusText;

    // Property values
    /**
     * The string id of the app name, -1 until it is read.
     */
    int appNameId = -1;

    // Activity data

    /**
     * The audio service.
     */
    private AudioService audioService;
    /**
     * The audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether the cache service is bound.
     */
    private boolean cacheBound;
    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * The last pending cache service API request.
     */
    private AudioCacheApi pendingCacheConnection;

    /**
     * Task for updating cache statuses.
     */
    private PlaylistCacheTask cacheTask;

    // Track Info
    /**
     * The view shown in track info.
     */
    private View trackInfoView;
    /**
     * The scroll position for this view.
     */
    int trackInfoScrollY;
    /**
     * The track info values.
     */
    /*package*/ String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Track info results arrive asynchronously, so the track object is kept until the
     * results are shown.
     */
    /*package*/ AudioItem pendingTrackInfoItem;

    /**
     * Asynchronous task for fetching metadata for track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last source whose metadata could not be fetched.
     */
    volatile String lastBadHtml;

    // Flags

    /**
     * Whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Whether the first track should be played once the playlist is ready.
     */
    private boolean autoPlayFirst;

    /**
     * Whether a retained configuration is expected.
     */
    private boolean retainedForConfigChange;

    // Indirect references

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Request to start the progress bar as soon as it's available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether a refresh action needs to be added.
     */
    private boolean needRefreshAction;

    // State

    /**
     * Whether track info is currently showing.
     */
    boolean showingTrackInfo;

    /**
     * Currently defined playlist.
     */
    private Playlist playlist;

    /**
     * Request type when pending permissions are granted.
     */
    private int pendingRequestType = -1;

    /**
     * Index of the item to request permissions for if response is positive.
     */
    private int pendingItemIndex = -1;

    /**
     * The type of player to use.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * One Toast kept for showToast, so a new status message replaces the text of the toast already
     * on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Tints for the playback controls and the shuffle and repeat indicators. applyThemeColors
     * replaces primaryColor unless it is passed white and no toolbar theme resolves, and it resets
     * accentColor from primaryColor on every call.
     */
    private int primaryColor = 0xDFFFFFFF,
            accentColor = 0xDFFFFFFF;

    /**
     * serviceBound follows the playback connection callbacks, while bindRequested is set as soon
     * as bindService is called, so onStop unbinds exactly once per bind even if the connection
     * never completed. The allow flags decide which context menu entries exist and which are acted
     * on, and shareAsAction puts share in the toolbar instead of removing it.
     */
    private boolean
            serviceBound = false,
            bindRequested = false,
            allowRingtone = true,
            allowNotificationSound = true,
            allowAlarmSound = true,
            allowShare = true,
            shareAsAction = true;

    /**
     * Looked up lazily and shown one at a time by updatePlayPauseButtons, so at most one of play
     * and pause is visible.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Cleared in onStop and looked up again by refreshPlaybackUi or the Stopped broadcast. While
     * it is null, progressUpdater stops reposting itself and position broadcasts are ignored.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by the text setters. trackTitleView is reset to null in playTrackAt and onStop
     * so the next setTrackTitle finds the view again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * Flipped on each blink tick, so the current-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from metadata
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set to defer playing a different track.
     */
    private int autoPlayTrack = -1;

    /**
     * Obtained at the start of onCreate. onStart and onStop use it to register and unregister the
     * three receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to the playback service. On connect it syncs the service and local playlists,
     * resumes the paused blink and applies any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The reference taken from the binder may be null, which is why every use of
            // audioService below is null-checked.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Ensure playback UI reflects the current playlist
            refreshPlaybackUi();

            // If the service holds this activity's playlist and is paused, the current time starts
            // blinking at once instead of waiting for the next state broadcast.
            if (audioService != null) {
                // Is this the playlist that's playing?
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Playlist handover: an empty or missing service playlist receives ours. If the
            // service list has the same id, the activity adopts the service's object so both share
            // one current index and state. A service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist snapshot = audioService.getPlaylist();
                // If the service has an empty playlist, set it from here
                if (snapshot == null || snapshot.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The retry counter and resume request are reset whenever a playlist is handed
                    // to the service, so the new list starts without leftover retry state.
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                } else {
                    if (playlist.hasSameId(snapshot)) {
                        // Use the service's playlist
                        playlist = snapshot;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        // The adapter has to be pointed at the adopted snapshot, or the rows would
                        // keep showing the old object's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(snapshot);
                        }
                    }
                }

                // Start playing anything that auto play specifies,
                // otherwise the first track if requested.
                if (autoPlayTrack >= 0) {
                    // An explicit track index from the launching intent wins over autoPlayFirst.
                    // For example, AutoPlayTrack = 3 plays index 3. Both markers are then cleared
                    // so a later reconnect does not start the track again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Ensure indicators for shuffle and repeat modes reflect
            // the current values
            updateShuffleIndicator(getShuffleMode());
            // Indicators are refreshed after the handover because getShuffleMode and getRepeatMode
            // may fall back to the playlist or the service, which have just changed.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its last reference and
            // bindRequested stays true, so onStop still calls unbindService for the bind that was
            // made.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the playback connection. The cache service reference feeds
            // the context menu download actions and PlaylistCacheTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Once connected, the cache service is pointed at its shared cache file and asked to
            // load this activity's own cache file through loadIfNotMarked.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMarked("Audioplayer_1593594357_13203fba15_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops the last pending cache request, since it can no longer be
            // delivered through this connection.
            pendingCacheConnection = null;
        }
    };

    /**
     * Blink driver for the paused state. It is started when the service reports Paused and stopped
     * through resetBlinkTimer or in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // The label is looked up lazily, so a tick can arrive before it exists. In
                    // that case the tick leaves blinkVisible unchanged.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Progress loop started by refreshPlaybackUi. Each run copies the service position into the
     * seek bar and time label and reposts itself one second later while playing. It ends when the
     * service is gone, the seek bar is cleared in onStop, or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position, and the label then
                // shows 0:00 instead of a formatted negative time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Update every second as long as it's playing
                if (audioService.isPlaying()) {
                    // The repost goes through the seek bar, so the next run happens on the UI
                    // thread and is tied to the view this run updated.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Static entry points through which metadata listener classes report results back to this
     * activity. Each one that clears a field also returns the value it assigned.
     */
    static void handlePlaylistResult(Audioplayer_1593594357_13203fba15 activity, AudioItem item,
                            PlaylistResult metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Puts the track-info dialog back at the top for the next time it is prepared, and returns
     * that offset, 0.
     */
    static int resetTrackInfoScroll(Audioplayer_1593594357_13203fba15 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Marks that no metadata request is waiting, so onSaveInstanceState stops storing the item
     * under GettingTrackInfo.
     */
    static AudioItem finishTrackInfoRequest(Audioplayer_1593594357_13203fba15 activity) {
        activity.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Forgets the running metadata task so the progress dialog's cancel listener no longer has
     * anything to cancel.
     */
    static TrackInfoTask clearTrackInfoTask(Audioplayer_1593594357_13203fba15 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Lower-cases the type label and appends a suffix, which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported to the base class for analytics, matching the label used in
        // getAnalyticsEventName.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics, taken from the same string resource as the toolbar title set
        // in onCreate.
        return getString(R.string.Audioplayer_1593594357_13203fba15_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource that the base
        // class reads through this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static checker, called with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to inflate the layout. The views looked up in onCreate,
        // such as the music_controls stub and the recycler, come from it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one track. A titled track gives title plus the non-empty artist,
     * album and year in parentheses, and shareable items also get their URI appended. For example,
     * title Song, artist A, empty album, year 1999 gives "Song (A, 1999)". An untitled track uses
     * its URI. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String currentTrackName = "";
        do {
            if (item != null) {
                String title = item.title;
                if (title != null && title.length() > 0) {
                    String artist = item.artist,
                            album = item.album,
                            year = item.year;
                    boolean nonEmptyArtist = artist != null && artist.length() > 0,
                            nonEmptyAlbum = album != null && album.length() > 0,
                            nonEmptyYear = year != null && year.length() > 0;
                    // Only the parts that are present are joined with commas. An album and year
                    // without an artist gives "Song (Album, 1999)", and with none of the three no
                    // parentheses are added.
                    if (nonEmptyArtist || nonEmptyAlbum || nonEmptyYear) {
                        // Include any non-empty parts
                        title += " (";
                        if (nonEmptyArtist) {
                            title += artist;
                            if (nonEmptyAlbum) {
                                title += ", " + album;
                            }
                            if (nonEmptyYear) {
                                title += ", " + year;
                            }
                        } else if (nonEmptyAlbum) {
                            title += album;
                            if (nonEmptyYear) {
                                title += ", " + year;
                            }
                        } else if (nonEmptyYear) {
                            title += year;
                        }
                        title += ")";
                    }

                    // Append the track link where the item shares it
                    if (item.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.uri;
                    }

                    currentTrackName = title;
                } else {
                    // Without a title, use the track URI.
                    String trackUri = item.uri;
                    if (trackUri != null && trackUri.length() > 0) {
                        currentTrackName = item.uri;
                    }
                }
            }
        } while (false);

        return getString(R.string.listening_to, currentTrackName);
    }

    /**
     * Step two of the ringtone flow, run once WRITE_SETTINGS is available. Type 1, 2 or 3 selects
     * ringtone, notification or alarm. Type and position are stored first so the permission
     * callbacks know what to set, and the storage permission request uses the type as its request
     * code, which onRequestPermissionsResult switches on.
     */
    private void requestPermissionThenSet(final int type, final int position) {
        pendingRequestType = type;
        pendingItemIndex = position;

        // Request permission if necessary.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When Android asks for a rationale, a dialog explains the storage need first.
                // Only the positive button goes on to request the permission, and every other
                // outcome clears the pending request.
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed here is pendingRequestType,
                                        // which still holds the type stored above, so the result
                                        // callback can map it back to a ringtone kind.
                                        ActivityCompat.requestPermissions(Audioplayer_1593594357_13203fba15.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending values
            // are cleared. Unknown types do nothing.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers a fresh expansion in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent playlistIntent =
                new Intent("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.action.LOAD",
                        null, this,
                        Audioplayer_1593594357_13203fba15_PlaylistManager.class);
        playlistIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1593594357_13203fba15_playlist.json");
        playlistIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction the share entry is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Provide a refresh button if the playlist is expandable
        if (needRefreshAction) {
            // Keep a reference to the refresh action item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Pending 'start-my-progress' request?
            if (startProgressWhenReady) {
                // Replays a progress request made before the menu existed. showRefreshAction
                // recorded it in startProgressWhenReady because refreshMenuItem was still null at
                // that time.
                showRefreshAction();
            }
        } else {
            // Without an expandable playlist the refresh entry is removed and the reference is
            // dropped, so show and hide of the refresh progress do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu for its own entries once this activity's items
        // are set up.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads loaded later by the base class also fill this screen's content ad slot.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Routes toolbar actions. Only cases that set handled keep the item from also being offered to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        switch (id) {
            // The scroll position is saved before expanding, because the PLAYLIST_EXPANDED handler
            // calls refreshList, which scrolls to the saved row.
            case R.id.refresh: {
                // Save current position
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat changes from the menu need a local playlist. Without one the item goes on to
            // the base class and nothing is stored.
            case R.id.repeat_mode_off:
                // Repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffled
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Share text: when the service has a track, its now-playing text is used unless it is
            // the no_track text, plus the current item's URI when shareable. Otherwise the local
            // playlist's current track is described. An empty result falls back to "listening to"
            // with the app name.
            case R.id.share: {
                String message = "";
                // hasTrack is checked without comparing playlist ids, so the text can describe a
                // track from another playlist the service is playing.
                if (audioService != null && audioService.hasTrack()) {
                    // Playing or paused
                    String currentTrack = audioService.getNowPlayingText();

                    // Include current track if any
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                currentTrack);
                    }

                    // Include the track link where the item shares it
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else {
                    // Describe the playlist's current track, if any
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                // If message is empty, use the app name
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stopping goes through an intent to the service's own stop action instead of a direct
            // call, and it is marked handled even when no service is connected.
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // This entry only shows a toast and changes no list position.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Performs a single expansion to fetch a reload of the playlist.
     */
    private void expandPlaylist() {
        // Requests a full rebuild of the playlist. A descriptor with the fixed id and the current
        // modes becomes the manager's current playlist, the intent carries the resource array ids
        // for files, titles, descriptions and types, and SAVE_AFTER_EXPANDING asks the manager to
        // write the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED, or as ERROR
        // with ERROR_EXPANDING.
        Intent expandIntent = new Intent("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audioplayer_1593594357_13203fba15_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1593594357_13203fba15/playlist_6";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1593594357_13203fba15_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audioplayer_1593594357_13203fba15_track_files);
        expandIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audioplayer_1593594357_13203fba15_track_titles);
        expandIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1593594357_13203fba15_track_descriptions);
        expandIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audioplayer_1593594357_13203fba15_track_types);
        expandIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1593594357_13203fba15_playlist.json");
        expandIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the progress indicator
        showRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that registers receivers. onStart depends on this field being
        // set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1593594357_13203fba15_activity_title);
        // The stub is replaced by the music controls layout. Setting the inflated id to NO_ID
        // makes the inflated root keep the id from its own layout instead of taking a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found, since updatePlayPauseButtons also looks them up
        // lazily. Each one found gets this activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib;

        ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // The recycler must exist in the layout. Unlike the buttons it is not null-checked, and
        // refreshList and the receivers use it later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance. The app name is only needed as the share-text fallback.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Whether track info is showing or being fetched
        boolean trackInfoPending;
        // Restores the track-info state under the same keys that onSaveInstanceState writes. A
        // saved pending item means the metadata fetch was interrupted, so the restore counts as
        // track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Check for pending track info
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back before the service reconnects. refreshPlaybackUi may
            // still replace it afterwards.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so the menu built later knows whether to keep the
            // refresh item and whether its progress should show.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for intent options
        Intent intent = getIntent();
        if (intent != null) {
            // Get the track index to play automatically
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the activity decides how to get a playlist. Expandable lists
        // are loaded from the saved file, and fixed lists are built here from resource arrays.
        if (!Audioplayer_1593594357_13203fba15_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1593594357_13203fba15_track_types, R.array.Audioplayer_1593594357_13203fba15_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a saved playlist up to a day old unless restoring state
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1593594357_13203fba15/playlist_6";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1593594357_13203fba15_track_files,
                        R.array.Audioplayer_1593594357_13203fba15_track_titles,
                        R.array.Audioplayer_1593594357_13203fba15_track_descriptions,
                        R.array.Audioplayer_1593594357_13203fba15_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, its broadcast will deliver the playlist. A fresh
            // start only works out whether the list can expand, and a restore keeps the flags read
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1593594357_13203fba15_track_types, R.array.Audioplayer_1593594357_13203fba15_track_files);
            }
            // Update progress indicator
            if (Audioplayer_1593594357_13203fba15_PlaylistManager.isExpanding(this)) {
                // Progress is shown only for an expansion in progress, not for a load or save.
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White stands for "no swatch color yet", so applyThemeColors falls back to the toolbar
        // theme's primary color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 3 is the indeterminate "getting track info" progress and id 2 is the
        // metadata view. onPrepareDialog fills in or starts the work for each.
        Dialog dialog = null;
        switch (id) {
            case 3:
                // Getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears the pending
                        // item, so a later save does not restore a request the user abandoned.
                        // removeDialog(3) discards the dialog so it is created again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Track metadata
                LayoutInflater layoutinflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later
                                // configuration change does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();

            if (viewID == R.id.play) {
                if (audioService != null) {
                    // Play replaces the service's playlist with this one unconditionally and
                    // starts from the local current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", startIndex);
                    // Player type 0 is sent with every play request from this screen, matching the
                    // extra used when binding in onStart.
                    playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewID == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local selection moves, without starting playback, and the
                // rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    // This playlist is playing -- let the service handle it
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Ensure that the UI is refreshed to reflect the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                // Same split as prev: the service advances its own list, and a local advance is
                // marked MANUAL and only redraws the rows.
                if (isPlayingThisPlaylist()) {
                    // This playlist is playing -- let the service handle it
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    // Ensure that the UI is refreshed to reflect the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle is based on the effective mode from getShuffleMode, so it follows
                    // the stored preference even when the playlist has not loaded yet.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Cycle: off -> repeat one -> repeat all -> off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // announced with a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int which) {
        // Negative positions are dropped, so a click the adapter could not resolve starts nothing.
        if (which < 0) {
            return;
        }

        playTrackAt(which);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index in the local list and then starts it through the service. Playback only
     * starts if the adapter has an item at that index and a service reference exists. If the
     * connection is down, the play intent is also used to rebind, and the UI refresh then happens
     * in onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view forces setTrackTitle to look it up again for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save list position
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission was granted and a request is still
        // pending, the flow goes on to the storage permission step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestPermissionThenSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStrings,
                                           int[] grantResults) {
        // The request code is the ringtone type passed in requestPermissionThenSet. On a grant the
        // stored position is used before the pending values are cleared below. A denial sets
        // nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissionStrings, grantResults);
            }
        }
        // The pending request is cleared after every result, whether granted, denied or passed to
        // the base class.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ensure the playlist is refreshed:
        // either reload from the saved file or expand again.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1593594357_13203fba15_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Use the saved playlist if it is at most a day old
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback type is reread on each start, so a change made in preferences elsewhere
        // applies when this screen comes back.
        playerType = PodcastPreferences.getPlaybackType(this);
        // Connect to the service if it's not bound
        // Use bindRequested to make sure bind was called before unbinding
        // since onStart can be called more than once before stopping.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before onStop cannot
            // bind twice. The intent carries the START action and player type 0.
            bindRequested = true;
            Intent playIntent = new Intent("com.ixlerel.dev257677.app807177.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers unless already registered
        if (audioServiceReceiver == null) {
            // Receives the audio service's state, now-playing text, position, track-change and
            // error broadcasts. Each receiver is created only when its field is null, and onStop
            // sets the field back to null.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts, which deliver the playlist to this screen.
            filter =
                    new IntentFilter("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Show the correct play/pause states
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1593594357_13203fba15_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel task that may be in progress
        if (cacheTask != null) {
            // The cache reconciliation task is cancelled, so its onPostExecute does not redraw a
            // list that is no longer shown.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from service if a bind was requested, connected yet or not, and release the request
        if (bindRequested) {
            // unbindService is called whenever a bind was requested, connected or not, which
            // matches the single bindService call in onStart.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Remove any receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and their fields set to null, so onStart can register new
            // ones next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // Dropping the seek bar stops progressUpdater from reposting, and refreshPlaybackUi looks
        // it up again on the next start.
        seekBar = null;

        // Any refresh progress on the menu item is collapsed; the expansion result may arrive
        // while this screen is not listening.
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the state that onCreate restores. The pending metadata item is stored only while
        // a fetch is waiting, and the scroll offset only while the dialog is showing and its
        // scroll view exists. onCreate reads the offset with a default of 0.
        super.onSaveInstanceState(outState);
        // Record any in-progress items
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.
                                findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the metadata dialog from the trackInfo fields each time it is shown. Every
            // section's heading, divider line and text are made visible when the value is
            // non-empty and are hidden with GONE otherwise, so empty sections take no space.
            case 2: {
                // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView =
                            (TextView)
                                    trackInfoView.
                                            findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackName = trackInfoTitle;
                        // A track without a title still shows a placeholder string instead of a
                        // blank first line.
                        if (trackName == null || trackName.length() == 0) {
                            trackName = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackName);
                    }

                    View artistHeading =
                            trackInfoView.
                                    findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.
                                    findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.
                                    findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.
                                    findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.
                                    findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.
                                    findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.
                                    findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section holds the multi-line status and listener statistics built in
                    // showTrackInfo. It is left blank for tracks without stream metadata.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.
                                    findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.
                                    findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted because the text has just changed and
                            // the ScrollView has not measured its new content yet, so scrolling at
                            // once would be limited to the old height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                                0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Opening the progress dialog starts the metadata fetch for the pending item. Live
            // streams use a metadata fetch unless their URI is the one recorded in lastBadHtml,
            // which gets a dialog with no metadata at once. Assets are read through an asset file
            // descriptor, and any other track is read as a stream.
            case 3: {
                // Start fetching metadata for the selected track
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // The item is stored again so it is saved if the activity is recreated
                            // while the fetch runs. Each branch records its task in trackInfoTask
                            // so the cancel listener and onDestroy can stop it.
                            pendingTrackInfoItem = item;
                            Audioplayer_1593594357_13203fba15_MetadataListener fetchListener =
                                    new Audioplayer_1593594357_13203fba15_MetadataListener(this, item);
                            MetadataFetchTask dataTask = new MetadataFetchTask(fetchListener);
                            trackInfoTask = dataTask;
                            dataTask.execute(new String[]{item.uri});
                            break;
                        }
                        // The source failed before -- show the track info without metadata
                        showTrackInfo(item, PlaylistResult.empty());
                        break;
                    }
                    pendingTrackInfoItem = item;
                    Audioplayer_1593594357_13203fba15_ExpandListener fetchListener =
                            new Audioplayer_1593594357_13203fba15_ExpandListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTrackInfoTask = new AssetMetadataTask(fetchListener);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String fileName = item.uri;
                            // a restored request may come before an expandable playlist is loaded again
                            String audioPath = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            String uri = audioPath != null && !"".equals(audioPath)
                                    ? audioPath + "/" + fileName : fileName;
                            // openFd throws IOException when the asset can't be opened. The catch
                            // clears the request and posts a runnable, so the dialog code runs
                            // after this prepare call returns.
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            break;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1593594357_13203fba15_ShowTrackDialogRunnable(this, item));
                            }
                            break;
                        }
                    }
                    // Tracks that are neither live streams nor assets reach this point and are
                    // read as streams.
                    StreamMetadataTask streamTask = new StreamMetadataTask(fetchListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        // With no pending item there is nothing to fetch. The error runnable is
                        // posted so it runs after the dialog has finished preparing.
                        handler.post(new Audioplayer_1593594357_13203fba15_TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the effective modes each time
        // the menu opens, so they follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setTrackTitle(String text) {
        // The text is always stored, even if the view is missing. statusText is what gets saved
        // and what the no_track comparisons in the receivers use.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it cannot post dialogs to a destroyed activity,
        // and the blink timer is stopped because its runnable captures this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Merges a freshly loaded or expanded playlist with the service. Whenever the service has a
     * playlist, Playlist.init() runs and the new list takes the service's playback state. When the
     * service content differs, a different id means the service keeps its list and this method
     * returns without handing over. With the same id, the current track is carried over. The final
     * handover also happens when the service has no playlist.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.init();
                // Carry the selection over unless the service already has this playlist
                if (!currentPlaylist.contentEquals(this.playlist)) {
                    if (!currentPlaylist.hasSameId(playlist)) {
                        return;
                    }

                    // The service's own index is kept when its list still holds the current item
                    // there. Otherwise the current item is searched for in the new list, first as
                    // an item and then by URI. For example, if it is found at index 6, 6 is used;
                    // if it is not found, -1 leaves the new list's index as it was.
                    int selectedIndex = currentPlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(selectedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Locate the current track in the new playlist
                        if (currentItem != null) {
                            selectedIndex = playlist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(selectedIndex)) {
                        playlist.setCurrentIndex(selectedIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores as playerState.
                playlist.state = audioService.getState();
            }

            // Update the service's playlist here
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The manager's current playlist is set to this activity's list before the SAVE intent is
     * sent, and the intent names the file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1593594357_13203fba15_PlaylistManager.class);
        savePlaylistIntent.
                putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1593594357_13203fba15_playlist.json");
        Audioplayer_1593594357_13203fba15_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops blinking and forces the label visible, so a blink stopped halfway does not leave the
     * time hidden. Nothing happens if the label has not been looked up yet.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the current playlist. The adapter is created on the first call with this activity as
     * its click and context-menu listener, and later calls only swap the playlist. The saved
     * scroll row is restored, and then any auto-play request is applied if a service is connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audioplayer_1593594357_13203fba15));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                    getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play never interrupts playback that is running. It starts only when the service
            // is stopped, or paused on a different playlist. The requested index is cleared after
            // this check even if nothing started, and without a service it stays for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // Once the autoPlayTrack value is used, it is cleared
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                // With no auto-play request the method ends here; autoPlayFirst is already false.
                return;
            } else {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Applies a shuffle mode everywhere it is used. The local list is reshuffled when shuffle is
     * turned on. The service's list is reshuffled only if its order differs from the local list,
     * so the same object shared after a handover is not shuffled twice. The mode is then stored by
     * name in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMsg) {
        // Update local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update all UI indicators that indicate shuffle mode.
        updateShuffleIndicator(shuffleMode);

        // Update shuffle mode pref
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                // commit writes the preference synchronously, so getShuffleMode returns the new
                // mode immediately afterwards.
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Tints the shuffle button with the primary color when shuffle is on and with the accent color
     * when it is off. The sequential and fallback cases also reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Set the indicator image and tint based on the shuffle mode
        ImageButton shuffleIndicatorButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    shuffleIndicatorButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentColor;
                    break;
                case SHUFFLE:
                    // Shuffle is on
                    tintColor = primaryColor;
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service directly, then on the local playlist, then on the
     * indicator and the stored preference, so all of them agree even before a playlist is handed
     * over.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Active modes
     * get the primary tint and OFF gets the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    // Repeat is off
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentColor;
                    break;
                case ONE_TRACK:
                    // Repeat one track
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    // Repeat all tracks
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.
                            setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the repeat mode to use.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve persisted repeat mode
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        // loadRepeatModePref returns null only when no preferences object is available; a missing
        // key yields OFF. So this fallback chain of playlist, then service, then OFF is only
        // reached in that case.
        if (repeatMode == null) {
            // Prefer playlist mode, then service mode, then off
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode to use.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve persisted shuffle mode
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        // Same rule as for repeat: a missing key yields SEQUENTIAL, and the playlist, service and
        // SEQUENTIAL fallbacks apply only when preferences are unavailable.
        if (shuffleMode == null) {
            // Prefer playlist mode, then service mode, then sequential
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Loads shuffle mode from preferences.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        // The stored value is an enum name written with name() in setShuffleMode, so valueOf
        // restores it. A value that names no constant would make valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(PLAYLIST_MODE_PREF,
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Loads repeat mode from preferences.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // Repeat mode is read the same way, from the name written by setRepeatMode, with OFF as
        // the default.
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString(REPEAT_MODE_PREF,
                                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Preference keys in the shared audio preferences file returned by getPrefs.
     */
    private static final String
            REPEAT_MODE_PREF = "REPEAT_MODE",
            PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Intent extra naming the track index to play on launch; read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";


    /**
     * Shuffle and repeat modes live in this named preferences file. Scroll position and playback
     * state use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev257677.app807177.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listOffset = prefs.getInt("listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listOffset);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (for example a row
     * taller than the screen), together with the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Keep the current scroll position and playlist state in prefs
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlist ids only, so this is true while the service holds this playlist even if it
     * is stopped or paused.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * A cached file counts only if the cache service is bound, a non-empty name is given, and the
     * path the cache service gives for that name exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id, as set up in onCreateContextMenu. A position of -1 and unknown groups go to
        // the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound. Without WRITE_SETTINGS the settings screen is
                // opened first (request code 50), and once it is allowed requestPermissionThenSet
                // handles storage access. For example, group 2 on row 5 ends in
                // setRingtoneFromTrack(5, TYPE_NOTIFICATION).
                case 1: {
                    // Requires WRITE_SETTINGS
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the long-pressed row's description, with toasts when there is no
                    // playlist or no item at that position.
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    message = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Track info: the pending item is set before showDialog(3), because
                // onPrepareDialog for that id reads it to start the metadata fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null &&
                                track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.ixlerel.dev257677.app807177.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1593594357_13203fba15_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TITLE", title);
                            }
                            // A second PendingIntent carries the playlist load request, so whoever
                            // fires the play intent can also reload this playlist from its JSON
                            // file.
                            Intent loadIntent = Audioplayer_1593594357_13203fba15_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1593594357_13203fba15_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents with the same code and an equal intent would be
                            // merged into one, so this keeps each request separate.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                String itemURI = track.uri;

                                if (audioCacheService != null) {
                                    audioCacheService.
                                            queueDownload(itemURI, false, true, playPendingIntent);
                                } else {
                                    Intent queueIntent = new Intent(
                                            "com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    queueIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI",
                                            itemURI);
                                    queueIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY",
                                            true);
                                    queueIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(queueIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Plain download uses the same downloadable and non-live checks, and sends
                        // AUTOPLAY false when the cache service is reached by intent.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                String itemURI = track.uri;

                                Intent queueIntent = new Intent(
                                        "com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI",
                                        itemURI);
                                queueIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Stop downloading
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Both groups start the track through playTrackAt, the same path as tapping
                    // the row.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause, if this is the current track of the playing playlist
                    boolean canPause =
                            audioService != null &&
                                    playlist != null &&
                                    (playlist.hasSameId(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(position));
                    if (canPause) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop, if this is the current track of the playing playlist
                    boolean canStop =
                            audioService != null &&
                                    playlist != null &&
                                    (playlist.hasSameId(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(position));
                    if (canStop) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Reset the selected track's cache progress
                    if (audioService != null && playlist != null) {
                        boolean updatedList = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updatedList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            updatedList = true;
                        }
                        if (updatedList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached download for the selected track.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ixlerel.dev257677.app807177.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.
                                        putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI",
                                                track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index with an item. Live streams are refused, and ringtones are refused on devices without a
     * phone. The item, folder and type then go to SetRingtoneService, which replies with a
     * broadcast.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        boolean settingStorageError = false;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams can't be used as sounds
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device whose phone type is NONE cannot use a ringtone, so it gets a
                        // toast and no service call; notification and alarm sounds still go
                        // through.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.
                                putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.
                                putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        ringtoneIntent.
                                putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Media is not mounted
            settingStorageError = true;
        }

        // The storage error toast names the sound type, using getRingtoneTypeName, which accepts
        // only the three RingtoneManager types passed here.
        if (settingStorageError) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Only show context menu for items that exist
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.
                        setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item, and that item's title
                // becomes the menu header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device, the same check that
            // setRingtoneFromTrack applies.
            if (allowRingtone && isPhoneCapable()) {
                menu.
                        add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.
                        add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.
                        add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (!"com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    /**
     * Same lazy lookup as the other label setters; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Broadcast receiver for AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are handled only while the service holds this playlist, so another
            // screen's playback does not change these controls.
            String broadcastAction = intent.getAction();

            // Only handle broadcasts for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String playerStateString =
                        intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; a null or
                // unknown value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(playerStateString)) {
                    case Preparing: {
                        // Preparing shows the pause button and resets the position to 0:00 with
                        // the new title. Stopped zeroes the position and clears the title unless
                        // it shows no_track. Playing does a full refresh, which restarts the
                        // progress loop. Paused starts the blink. Rows are redrawn after every
                        // state.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                // Position updates are ignored while the seek bar is cleared, that is, between
                // onStop and the next refresh.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                // The text should be empty if stopped, unless it shows 'no track'
                String nowPlayingText =
                        intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the title is not showing no_track. For example,
                // a late title arriving after Stopped leaves the line empty.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED".equals(broadcastAction)
                    && "com.ixlerel.dev257677.app807177.broadcast.ERROR".equals(broadcastAction)) {
                // Only ERROR updates the title, with its message; TRACK_CHANGED is matched first
                // and changes nothing here.
                String errorMessage =
                        intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist events from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivers playlists from the manager service. LOADED and EXPANDED install the
            // manager's current playlist with the stored modes, merge it with the service, redraw
            // and update the indicators. NOT_LOADED starts an expansion, and an expansion error
            // hides the progress.
            String broadcastAction = intent.getAction();
            if ("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new snapshot. A service with no playlist counts as this one.
                boolean isServicePlaylist =
                        audioService != null ?
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameId(
                                                playlist)) :
                                false;

                // Must use the repeat and shuffle modes from preferences
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist snapshot =
                        Audioplayer_1593594357_13203fba15_PlaylistManager.getCurrentPlaylist();
                if (snapshot != null) {
                    playlist = snapshot;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again through the manager. An expanded list is not,
                    // since the expand intent already asked the manager to save it.
                    savePlaylist();
                    // Update the service here
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    // Restarts the blink when the restored list is the service's paused playlist,
                    // as onServiceConnected does.
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction)) {
                // No playlist loaded
                expandPlaylist();
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction)) {
                boolean isServicePlaylist =
                        audioService != null ?
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameId(
                                                playlist)) :
                                false;
                // Must use the repeat and shuffle modes from preferences
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist snapshot =
                        Audioplayer_1593594357_13203fba15_PlaylistManager.getCurrentPlaylist();
                if (snapshot != null) {
                    playlist = snapshot;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Update the service here
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when no snapshot arrived, so the refresh indicator does
                // not keep spinning.
                hideRefreshAction();
            } else if (!"com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcastAction)
                    && "com.ixlerel.dev257677.app807177.Audioplayer_1593594357_13203fba15.PlaylistManager.broadcast.ERROR"
                    .equals(broadcastAction)) {
                String statusString =
                        intent.getStringExtra(
                                "com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created in onStart and set back to null in onStop; a null field means the receiver is not
     * registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private void showToast(String message) {
        // Empty or null messages are skipped. The single toast is created with empty text and gets
        // its text on each call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Matches the controls to the service. The seek bar is looked up again on every call, and
     * without it nothing else is updated. When the service is missing or plays another list,
     * everything is reset to zeros and no_track. Otherwise the bar gets duration, position and
     * times, the progress loop runs while playing, and the buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        // Ensure the UI is in sync with the service's current state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkTimer();

            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is taken only when no title view is cached or the line shows
            // no_track. Otherwise the current text, for example an error set by a broadcast, is
            // kept.
            if (trackTitleView == null ||
                    (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Positions and durations of -1 mean unknown and are shown as 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Drags by the user seek only when the service holds this playlist, but the time label
        // follows the thumb either way. Programmatic progress changes are ignored because fromUser
        // is false.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar,
                                                int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist. Every other case
        // shows play, and missing buttons are skipped.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows metadata results. The task and pending item are cleared at once, then the dialog work
     * is posted to the main-thread handler. It removes the progress dialog, fills the trackInfo
     * fields, resets the scroll to the top and opens dialog 2, which onPrepareDialog fills in.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String endOfLine = System.getProperty("line.separator");
                    // A null result, or the value returned by PlaylistResult.empty() (compared by
                    // reference), means no metadata: only the item title is shown and the listener
                    // section stays blank.
                    if (result == null || result == PlaylistResult.empty()) {
                        // View will show no metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        trackInfoTitle = result.getStreamTitle().length() > 0 ?
                                item.title + endOfLine + endOfLine + result.getStreamTitle() :
                                item.title;

                        // A non-zero status selects the online text. The following lines show
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        String onlineStatus =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        trackInfoShoutcast =
                                onlineStatus + endOfLine +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + endOfLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + endOfLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + endOfLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // A URI counts as new unless it equals lastBadHtml. A null URI is never new, and while
        // lastBadHtml is null every non-null URI is new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // From Android M, WRITE_SETTINGS is a special permission checked with
        // Settings.System.canWrite. Earlier versions grant it at install, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (systemService != null) {
            // A missing telephony service is treated as phone-capable; only an explicit
            // PHONE_TYPE_NONE returns false.
            if (systemService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only and other states count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(stringId);
    }

    /**
     * Step one of the ringtone flow when WRITE_SETTINGS is missing. After a confirmation dialog,
     * the system screen for managing this package's write-settings permission is opened with
     * request code 50. The stored type and index carry the request through to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev257677.app807177"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the click listener
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the refresh progress on the refresh menu item.
     */
    private void showRefreshAction() {
        // Expands the refresh item's action view as progress. When the menu item does not exist
        // yet, startProgressWhenReady is set so onCreateOptionsMenu shows it later; otherwise the
        // flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Without the menu item, start the progress once it's available
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Hides the refresh progress on the refresh menu item.
     */
    private void hideRefreshAction() {
        // Collapses the progress and cancels any deferred show request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // A white muted color is ignored and the control panel keeps its background; the vibrant
        // color is passed to applyThemeColors either way.
        if (mutedColor != Color.WHITE) {
            swatchColor = mutedColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    private void applyThemeColors(int vibrantColor) {
        // White means no palette color, so the toolbar theme's primary color is used if the theme
        // attribute resolves. For example, a red vibrant swatch sets primaryColor to red directly.
        if (vibrantColor == Color.WHITE) {
            // No color given -- use the toolbar theme's color
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                vibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = vibrantColor;
            }
        } else {
            primaryColor = vibrantColor;
        }

        // Accent color
        accentColor = primaryColor;

        // The accent starts as the primary color and is replaced by the theme's secondary color
        // when a toolbar theme is available.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // Play, pause, prev and next, the title and both time labels get the primary tint, and the
        // shuffle and repeat indicators get the accent.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView)
                findViewById(R.id.track_title);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView button = (ImageView)
                findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)
                findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Use the accent color for the shuffle and repeat indicators
        button = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * cached files and the playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity is dereferenced in doInBackground without a null check, so it must be
         * assigned before the task runs. All playlist, service and cache reads go through it.
         */
        Audioplayer_1593594357_13203fba15 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isPreserveFilesEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Outside the service's playlist, tracks are compared with an empty item, so
                    // no row counts as the current track.
                    boolean isServicePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag survives only if isPreserveFilesEnabled is
                                // true and the file exists. An entry with status DOWNLOADED but no
                                // flag is flagged when its file exists, and reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // With auto-download on, queued downloadable non-live tracks are
                                // started. A row still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When the service is neither, the
                            // entry is left unchanged.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled, using
                    // the same file checks as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed Boolean. The list is redrawn only if the task
            // was not cancelled, something changed, and the recycler still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
