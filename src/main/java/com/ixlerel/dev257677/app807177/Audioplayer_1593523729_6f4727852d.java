/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService. Commands go to the service as intents, and the service reports
 * state, position and now-playing text back through local broadcasts. The playlist is either built
 * directly from resource arrays or, when it is expandable, loaded and expanded by the playlist
 * manager service, whose broadcasts arrive at PlaylistManagerReceiver. That receiver hands the
 * result on through syncServicePlaylist and setupAdapter. Shuffle and repeat modes are stored in
 * shared preferences and take priority over the playlist's own fields. Long-pressing a row offers
 * ringtone, share, track info and cache actions, and track info is fetched in the background
 * behind a progress dialog.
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

import com.ixlerel.dev257677.app807177.CacheItem.ItemStatus;
import com.ixlerel.dev257677.app807177.Playlist.ExpandPolicy;
import com.ixlerel.dev257677.app807177.Playlist.PlaylistExpander;
import com.ixlerel.dev257677.app807177.Playlist.RepeatMode;
import com.ixlerel.dev257677.app807177.Playlist.ShuffleMode;
import com.ixlerel.dev257677.app807177.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * One instance receives every user action on this screen: control-button clicks, playlist row
 * clicks and row context menus. The adapter is built with this activity as its listener for rows
 * and menus.
 */
public class Audioplayer_1593523729_6f4727852d extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name id has not been looked up yet. onCreate fills it from AppInfo, and
     * share actions use it for the fallback "listening to" text when no track text exists.
     */
    int appId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to decide whether to refresh or clear the title, and it
     * is saved under "StatusText" so recreation restores it.
     */
    private String statusText;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row position of a sound request
     * waiting on a dialog, the write-settings screen or the storage permission prompt. -1 in both
     * means nothing is pending, and every outcome resets them.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;
    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * primaryColor tints the transport buttons, the time labels and active shuffle or repeat
     * indicators. accentColor tints inactive indicators. applyThemeColors rewrites both, first
     * from onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -1 ^ (1 << 29);
    private int accentColor = -1 ^ (1 << 29);
    private int swatchColor;
    private AudioService audioService;
    /**
     * serviceConnected is true from onServiceConnected until a disconnect or onStop.
     * serviceBinding records that bindService was called and not yet undone, so onStart binds only
     * once and onStop unbinds only when this screen actually bound.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. Each gates one context menu entry and the handler for it; showShareAction
     * decides whether the share item is kept in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created with the activity on the main thread, so runnables posted from background fetch
     * callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed by
     * whichever of onServiceConnected or setupAdapter first sees both a playlist and a service,
     * and it wins over autoPlayFirst.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connection they refresh the player views, reconcile
     * which playlist instance the screen and the service use, and start any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks it for null still treats the service as present.
            Audioplayer_1593523729_6f4727852d.this.serviceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder must be a ServiceBinder; a ClassCastException results otherwise. The null
            // checks that follow cover a reference that yields null.
            Audioplayer_1593523729_6f4727852d.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef
                    .get();
            Audioplayer_1593523729_6f4727852d.this.serviceConnected = true;

            // Update UI
            Audioplayer_1593523729_6f4727852d.this.refreshSeekBar();

            // Start blinking current time label if playback is paused.
            if (Audioplayer_1593523729_6f4727852d.this.audioService != null) {
                // Blinking only starts when the service is paused on this screen's playlist. A
                // pause on some other playlist leaves the label alone.
                if (Audioplayer_1593523729_6f4727852d.this.isPlayingCurrent()) {
                    if (Audioplayer_1593523729_6f4727852d.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audioplayer_1593523729_6f4727852d.this.blinkTimer != null) {
                            Audioplayer_1593523729_6f4727852d.this.blinkTimer.start();
                        }
                    }
                }
            }

            // Sync our playlist with the service's playlist
            if (Audioplayer_1593523729_6f4727852d.this.playlist != null
                    && Audioplayer_1593523729_6f4727852d.this.audioService != null) {
                // Three cases. If the service holds a non-empty playlist with the same id, the
                // screen adopts the service's instance so the list shows its current index and
                // state. If the ids differ, both stay as they are. If the service has no playlist
                // or an empty one, it is given ours.
                Playlist servicePlaylist = Audioplayer_1593523729_6f4727852d.this.audioService
                        .getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (Audioplayer_1593523729_6f4727852d.this.playlist
                            .hasSameId(servicePlaylist)) {
                        Audioplayer_1593523729_6f4727852d.this.playlist = servicePlaylist;
                        // Whenever a playlist is handed over or adopted, the retry counter is
                        // reset and any pending resume is dropped, so an earlier failure does not
                        // carry over to the new list.
                        Audioplayer_1593523729_6f4727852d.this.audioService.retryCount = 0;
                        Audioplayer_1593523729_6f4727852d.this.audioService
                                .setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audioplayer_1593523729_6f4727852d.this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audioplayer_1593523729_6f4727852d.this.audioService
                            .setPlaylist(Audioplayer_1593523729_6f4727852d.this.playlist);
                    Audioplayer_1593523729_6f4727852d.this.audioService.retryCount = 0;
                    Audioplayer_1593523729_6f4727852d.this.audioService.setResumeRequested(false);
                }

                // Both auto-play flags are cleared once used. Otherwise setupAdapter, which runs
                // when the playlist manager delivers a list, would start the same track a second
                // time.
                if (Audioplayer_1593523729_6f4727852d.this.pendingAutoPlayTrack >= 0) {
                    Audioplayer_1593523729_6f4727852d.this
                            .playTrack(Audioplayer_1593523729_6f4727852d.this.pendingAutoPlayTrack);
                    Audioplayer_1593523729_6f4727852d.this.pendingAutoPlayTrack = -1;
                    Audioplayer_1593523729_6f4727852d.this.autoPlayFirst = false;
                } else if (Audioplayer_1593523729_6f4727852d.this.autoPlayFirst) {
                    Audioplayer_1593523729_6f4727852d.this.playTrack(0);
                    Audioplayer_1593523729_6f4727852d.this.autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the stored modes because the playlist instance may
            // have just been replaced by the service's one.
            Audioplayer_1593523729_6f4727852d.this
                    .updateShuffleIndicator(Audioplayer_1593523729_6f4727852d.this
                            .currentShuffleMode());
            Audioplayer_1593523729_6f4727852d.this.updateRepeatIndicator(Audioplayer_1593523729_6f4727852d.this
                    .currentRepeatMode());
        }

    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Binding callbacks for AudioCacheService. Context menu cache actions call cacheService
     * directly while it is set, and otherwise fall back to starting the service with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheApi; the cacheService reference itself is left in
            // place.
            cacheBound = false;
            cacheApi = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // Same unwrapping as the audio connection: the binder has to be a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheBound = true;
            // Specify the cache files the service works with
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMarked("Audioplayer_1593523729_6f4727852d_cache.dat");
        }
    };

    /**
     * When true, the first track starts once a playlist and the service are both available; it is
     * cleared after being checked. onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private AudioCacheApi cacheApi;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its rows and scroll view.
     */
    private View trackInfoView;
    /**
     * The track info fields below hold what dialog 2 shows. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so an open dialog keeps its text
     * and scroll position across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and saved as "GettingTrackInfo" so a recreated screen knows a request was
     * under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task currently running, kept so cancelling the progress dialog or destroying the
     * screen can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs in differsFromLastBad; a live stream whose URI equals it gets an
     * empty result instead of a metadata fetch. It is saved across recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager, and whether onRestart and onStop reload or save.
     */
    private boolean playlistIsExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefresh runs before the options menu exists; onCreateOptionsMenu sees it and
     * starts the spinner then. It survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It may be replaced by the service's instance, by a list from the
     * manager, or built in onCreate from resources, and much of the code treats null as "nothing
     * loaded yet".
     */
    private Playlist playlist;
    /**
     * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
     * the label and the second shows it again. The label stays as the last tick left it until
     * stopBlink makes it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Moves the seek bar and current-time label to the service's position, then schedules itself
     * again after 1000 ms only while the service is playing. Pausing or stopping therefore ends
     * the loop, and refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows "0:00" instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title is followed by any non-empty album, artist and
     * year in parentheses, separated by commas. For example, title "Song", no album, artist "Band"
     * and year "1999" gives "Song (Band, 1999)". A shareable item also gets its URI after a space,
     * and an item with no title falls back to its URI. The result always goes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null
                    && audioItem.title
                    .length() > 0) {
                String track = audioItem.title;
                boolean hasAlbum = audioItem.album != null
                        && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null
                        && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null
                        && audioItem.year.length() > 0;

                String subtitle = "";
                // The parentheses are added only when at least one of album, artist or year has
                // text. A bare title stays as it is, with no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    subtitle = track
                            + " (";

                    if (hasAlbum) {
                        subtitle += audioItem.album;
                        if (hasArtist) {
                            subtitle += ", " + audioItem.artist;
                        }

                        if (hasYear) {
                            subtitle += ", " + audioItem.year;
                        }
                    } else {
                        if (hasArtist) {
                            subtitle += audioItem.artist;
                            if (hasYear) {
                                subtitle += ", " + audioItem.year;
                            }
                        } else if (hasYear) {
                            subtitle += audioItem.year;
                        }
                    }
                    subtitle += ")";
                } else {
                    subtitle = track;
                }

                // Since the title is non-empty on this path, the subtitle always has text, so the
                // URI always follows a space.
                if (audioItem.isShareable()) {
                    if (subtitle.length() > 0) {
                        subtitle += " ";
                    }
                    subtitle += audioItem.uri;
                }
                nowPlaying = subtitle;
            } else if (!(audioItem.uri == null || audioItem.uri
                    .length() <= 0)) {
                nowPlaying = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The pending fields are stored first because the permission dialog and
     * onRequestPermissionsResult both need them after this call returns. With storage permission
     * already granted the sound is set at once and the fields are cleared. Otherwise the
     * permission is requested with the type (1 to 3) as request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Types other than 1, 2 or 3 do nothing, and the pending fields are still cleared.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemPosition = -1;
        } else {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first. Only its OK button goes on to the real permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so it tells them apart by
                                // which. Anything but OK drops the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audioplayer_1593523729_6f4727852d.this,
                                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                        pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the prompt is shown directly, using the type argument
                // as request code.
                ActivityCompat
                        .requestPermissions(
                                Audioplayer_1593523729_6f4727852d.this,
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the second case triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1593523729_6f4727852d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                "Audioplayer_1593523729_6f4727852d_playlist.json");
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, then posts the UI work to the handler so fetch
     * callbacks may call it from any thread. The posted code drops the progress dialog, fills the
     * track info fields and shows dialog 2. Passing null or the PlaylistResult.empty() instance,
     * compared by reference, shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String status = "";
                    // Stream details are added only for a real result. For example, title "Radio"
                    // with stream title "Live Now" becomes "Radio", two line separators, then
                    // "Live Now"; an empty stream title leaves just "Radio".
                    if (result != null && result != PlaylistResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title
                                + newLine + newLine + result.getStreamTitle() : item.title;

                        // A non-zero status reads as online. The status text stacks that word,
                        // current and unique listeners, peak, maximum listeners and bitrate on
                        // separate lines, and onPrepareDialog shows it in the shoutcast row.
                        status = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners),
                                Integer.valueOf(result.uniqueListeners))
                                + newLine
                                + getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners))
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoDescription = item.description;
                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked so onPrepareDialog hides their rows; no
                    // metadata is copied into them here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The new info starts scrolled to the top rather than at the previous item's
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog; every call runs
                    // onPrepareDialog, which copies the fields above into the views.
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }

            });
        }
    }

    /**
     * Entry point for fetch listeners; it hands a finished result to showTrackInfo.
     */
    void handlePlaylistResult(AudioItem item, PlaylistResult result) {
        showTrackInfo(item, result);
    }

    /**
     * Drops the pending item without touching the dialogs.
     */
    void finishTrackInfoRequest() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * SHUFFLE only recolors the indicator with primaryColor and leaves its drawable alone.
     * SEQUENTIAL and any other mode reset the shuffle drawable and use accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates the local playlist, then the service's, then the indicator and the stored
     * preference. The local list is reshuffled on every switch to SHUFFLE.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from ours, or when
                // there is no local playlist. When the service holds the instance just shuffled
                // above, the orders match and it is not shuffled a second time.
                boolean needUpdate = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needUpdate) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE with a synchronous commit. currentShuffleMode reads this
        // value back before looking at the playlist or the service.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so choosing from the menu changes the mode silently, while the
        // indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in accentColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor. The later SRC_IN filter
     * is the one left in effect.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then refreshes the
     * indicator and stores it under REPEAT_MODE. currentRepeatMode returns that stored value
     * before consulting either object.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and No share one click listener, which must branch on the button id. Back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * False for a null URI, and false when the URI equals lastBadHtml.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null
                && !uri.equals(lastBadHtml);
    }

    /**
     * The requested state counts only when the service is on this screen's playlist; otherwise the
     * play button shows. Exactly one of play and pause is visible after each call. For example,
     * visible=true while another playlist plays still shows play. Both buttons are found lazily.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean actuallyVisible = visible && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(actuallyVisible ? View.GONE
                    : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(actuallyVisible ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package
     * under request code 50. onActivityResult then checks canWriteSettings and resumes the request
     * through setSoundWithPermission, or drops it.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRequestType = type;
        pendingItemPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev257677.app807177"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so rapid changes such as repeated mode toggles replace its text instead
     * of queueing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * An argument of -1 means the caller has no color and the toolbar theme's primary color is
     * used. If no toolbar theme is found, the field keeps its old value. The accent starts as the
     * primary color and becomes the theme's secondary color when a theme exists; after that every
     * control is tinted.
     */
    private void applyThemeColors(int primaryColor) {
        // A value of -1 means no color was supplied: take it from the toolbar theme.
        if (primaryColor == -1) {
            // Get current theme color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.accentColor = this.primaryColor;
        // The toolbar theme is looked up again, so the accent is derived even when the caller
        // supplied an explicit primary color.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId),
                    this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, not a live stream,
     * and for ringtones a telephony-capable device. Each failure shows a long toast and stops.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist
                        .getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices whose phone type is none cannot take a ringtone, but they can still
                    // take notification and alarm sounds.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds the label on first use; if it is missing from the layout, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the position current in our playlist, then reads the item through the adapter, which
     * has to use the same positions. When both the item and the service exist, the playlist goes
     * to the service and a play intent carries TRACK_INDEX. If the service is null, nothing plays
     * and no bind is attempted.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter
                .getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);

                Intent intent = new Intent(audioService
                        .getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.ixlerel.dev257677.app807177.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Nulling the cached title view makes refreshSeekBar treat the title as unset and
                // take the service's now-playing text for the new track.
                trackTitleView = null;

                // Binding with the same play intent connects the screen if onStart's binding has
                // not finished or was dropped. Otherwise the seek bar is refreshed for the new
                // track at once.
                if (!this.serviceConnected) {
                    this.serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime; blinkTimer and stopBlink also depend on this cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to user-facing labels. Any other type throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even when
     * the title view is not present.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty expander with this screen's playlist id and current modes and publishes it
     * as the manager's current playlist. It then sends EXPAND with the four resource array ids and
     * the file name, asking for a save afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1593523729_6f4727852d_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(
                this);
        expander.id = "Audioplayer_1593523729_6f4727852d/playlist_1";
        expander.expandPolicy = ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = getClass().getName();
        Audioplayer_1593523729_6f4727852d_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1593523729_6f4727852d_track_files);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1593523729_6f4727852d_track_titles);
        intent.putExtra(
                "com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1593523729_6f4727852d_track_descriptions);
        intent.putExtra(
                "com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1593523729_6f4727852d_track_types);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                "Audioplayer_1593523729_6f4727852d_playlist.json");
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefresh();
    }

    /**
     * The adapter is created once and later only given the new playlist, so row views are kept.
     * Scroll is restored from the activity preferences. Auto-play only runs when the service is
     * stopped, or paused on a different playlist, so returning to a screen does not restart a
     * track paused on it.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1593523729_6f4727852d));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null
                && audioService != null) {
            // The pending track index is consumed even when playback is not started, so it never
            // fires on a later call.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist
                        .hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist
                        .hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns before the flag reset below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named file shared by the shuffle and repeat preferences, separate from the
     * activity-private file used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.ixlerel.dev257677.app807177.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so whenever preferences are available the saved mode is
     * returned. The playlist, then the service, then OFF are used only when getPrefs yields null.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode mode = savedRepeatMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as currentRepeatMode: the stored PLAYLIST_MODE first (defaulting to SEQUENTIAL),
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = savedShuffleMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant, so only mode.name() values may be written under this key.
     */
    private RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and jumps the list
     * to that row. It does nothing if the layout manager is not set yet.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), so
     * restoreScroll always gets a valid start. The playlist's state name and current index are
     * written alongside it.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int currentRecyclerViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentRecyclerViewPosition == RecyclerView.NO_POSITION) {
                currentRecyclerViewPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentRecyclerViewPosition);

                    // Save state variables
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists by id rather than by instance, so a copy of the same list loaded from
     * disk still counts as current. It is false while the service or the playlist is null.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null
                && this.playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so writing is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only an explicit PHONE_TYPE_NONE
     * disables ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Produces "audio_event".
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the refresh item exists, its action view is expanded to show progress. Otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefresh() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not ready yet; show progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the remembered request as well, so a menu built later does not start a spinner for
     * work that has already ended.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions, such as a row already removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position;
     * onContextItemSelected decodes both. Track info is offered only when the row has an item. The
     * ringtone entry needs telephony as well as its flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Track info is offered when the item exists; the other options depend on their flags.
        boolean valid = playlist != null ? playlist.isValidIndex(position) : false;
        if (!valid)
            return;

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1593523729_6f4727852d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettings. If writing
     * is now allowed and a request is pending, setSoundWithPermission retries it, which then
     * checks the storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1
                            && pendingItemPosition != -1) {
                        setSoundWithPermission(pendingRequestType,
                                pendingItemPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play and pause go to the service only when it is connected. Play starts from the playlist's
     * current index, or 0 without a playlist. Prev and next go through the service when it is on
     * this playlist; otherwise they only move our own index and refresh the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // The playlist is handed over again before playing, in case the service still
                // holds a different list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;

                Intent intent = new Intent(
                        this.audioService
                                .getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra(
                        "com.ixlerel.dev257677.app807177.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrent()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else {
                if (this.playlist != null) {
                    this.playlist.next(TrackAdvance.MANUAL);
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; the stored mode decides the direction.
            ShuffleMode currentMode = currentShuffleMode();
            ShuffleMode newMode;
            String status;
            if (currentMode == ShuffleMode.SEQUENTIAL) {
                newMode = ShuffleMode.SHUFFLE;
                status = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = ShuffleMode.SEQUENTIAL;
                status = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, status);
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            RepeatMode repeatMode = currentRepeatMode();
            String status;
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    status = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, status);
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    status = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, status);
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    status = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, status);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row position. 1 to 3 set sounds, 4
     * shares, 6 shows track info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14
     * and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file. An item id of
     * -1, or an unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Each sound type first needs the write-settings grant and then the storage
                    // permission; a missing grant goes through requestWriteSettings.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Same text as the share menu item, built from the selected row
                                // rather than from the current track.
                                String contentText = buildNowPlayingText(audioItem);
                                if (contentText.length() == 0) {
                                    contentText = getString(
                                            R.string.listening_to,
                                            AppInfo
                                                    .getAppName(this, appId));
                                }

                                intent = new Intent(
                                        "android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(
                                        "android.intent.extra.TEXT",
                                        contentText);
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
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the fetch task.
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the file and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable items that are not live streams can be cached.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // The play PendingIntent uses a fresh request id, so downloads queued
                            // for different rows do not share or overwrite one another's
                            // PendingIntent. The nested load PendingIntent gets its own fresh id
                            // as well.
                            int requestId = IdGenerator.nextId();

                            Playlist pl = playlist;
                            String title = audioItem.title;

                            // The play intent names AudioService and carries the track index, the
                            // playlist id, the manager's action prefix and the title, so playback
                            // can find this playlist once the download finishes, even if the
                            // screen is gone.
                            Intent playIntent = new Intent(
                                    "com.ixlerel.dev257677.app807177.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX",
                                    id);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE",
                                    0);
                            if (pl != null) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1593523729_6f4727852d_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TITLE",
                                        title);
                            }

                            String fileName = "Audioplayer_1593523729_6f4727852d_playlist.json";
                            Intent loadIntent = Audioplayer_1593523729_6f4727852d_PlaylistManager.createLoadIntent(this, fileName);

                            int pendingFlags = 0;
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, pendingFlags);

                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, pendingFlags);
                            if (pendingIntent != null) {

                                // A bound cache service queues the download directly with the play
                                // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                // carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.ixlerel.dev257677.app807177.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.ixlerel.dev257677.app807177.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }

                    break;
                case 14:
                case 15:
                    playTrack(id);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Same eligibility as group 11, but AUTOPLAY is false, so the file is only cached.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev257677.app807177.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.ixlerel.dev257677.app807177.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop downloading
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumeRequested(false);

                        intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumeRequested(false);

                        intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Rewind the track
                    boolean updated = false;
                    // The playing row is sought to 0 and its cached size reset. Any other row only
                    // has its cached size reset, which needs the bound cache service. The list
                    // refreshes only if one of these happened.
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setResumeRequested(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(playlist.getUri(id),
                                        0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(playlist.getUri(id),
                                    0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete file
                    if (playlist != null) {
                        // Deletes through the bound service when available, otherwise through a
                        // DELETE intent to AudioCacheService.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlerel.dev257677.app807177.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev257677.app807177.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls stub must be inflated before listeners are attached, the
     * recycler must exist before any setupAdapter call, and saved state must be restored before
     * the playlist source is chosen, because the track info flags decide the load age.
     * applyThemeColors runs last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1593523729_6f4727852d_activity_title);

        // Inflate the music controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it has in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist in the layout; several later methods call getAdapter on
        // it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending = false;
        // Restores the track info fields, the title and the refresh state. A saved pending item
        // counts as an unfinished info request.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Check for intent parameters
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent gives no track to auto-play.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is requested from it and arrives by
        // broadcast, while a fixed playlist is built at once from the resource arrays. When the
        // manager is already busy, the screen waits for its broadcast. The expandable flag is
        // recomputed only on a fresh start, and the spinner shows if an expansion is running.
        if (!Audioplayer_1593523729_6f4727852d_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1593523729_6f4727852d_track_types,
                    R.array.Audioplayer_1593523729_6f4727852d_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Try to get the saved playlist or expand a new one
                loadPlaylist(this.showingTrackInfo
                        || trackInfoPending ? 0 : 1000 * 86400);
            } else {
                // Not expandable: build the playlist directly from the resource arrays
                PlaylistExpander expander = new PlaylistExpander(
                        this);
                // Playlist identifier
                expander.id = "Audioplayer_1593523729_6f4727852d/playlist_1";
                PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1593523729_6f4727852d_track_files,
                        R.array.Audioplayer_1593523729_6f4727852d_track_titles,
                        R.array.Audioplayer_1593523729_6f4727852d_track_descriptions,
                        R.array.Audioplayer_1593523729_6f4727852d_track_types);
                resourceExpander.expandPolicy = ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audioplayer_1593523729_6f4727852d_track_types,
                                R.array.Audioplayer_1593523729_6f4727852d_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audioplayer_1593523729_6f4727852d_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Allow media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means theme colors are used until onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate "getting track info"
     * progress. Each is built once here and filled again in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog by OK or by cancel clears the flag, so
                                // onSaveInstanceState stops saving its scroll position.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog
                        .setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            // Cancelling stops the fetch and removes dialog 3, so the next request
                            // builds a fresh progress dialog. If no task is running, nothing
                            // happens.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only for expandable playlists, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running fetch and the blink timer and drops the service reference. Unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.blinkTimer.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set onItemClickExecuted report the event as handled. The shuffle items change the
     * mode and then still pass to super, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onItemClickExecuted = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop option
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                onItemClickExecuted = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.OFF,
                            null);
                    onItemClickExecuted = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            null);
                    onItemClickExecuted = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            null);
                    onItemClickExecuted = true;
                }
                break;
            case R.id.share:
                String contentText = "";
                // With a loaded track, the service's now-playing text is used unless it is the
                // no_track placeholder, and a shareable item's URI is appended. Without one, the
                // playlist's current item is formatted by buildNowPlayingText. The app name fills
                // an empty result.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // Add song
                    String song = this.audioService.getNowPlayingText();
                    if (song != null
                            && song.length() > 0
                            && !song.equals(getString(R.string.no_track))) {

                        contentText = getString(R.string.listening_to, song);
                    }

                    // Add stream address
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (contentText.length() > 0) {
                            contentText += " ";
                        }
                        contentText += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    contentText = buildNowPlayingText(audioItem);
                }

                if (contentText.length() == 0) {
                    contentText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", contentText);
                startActivity(intent);
                onItemClickExecuted = true;
                break;
            case R.id.goto_current_track:
                // Goto current track
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                onItemClickExecuted = true;
                break;
            // Scroll is saved before expanding so restoreScroll, run when the expanded list
            // reaches setupAdapter, returns to the same row.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                onItemClickExecuted = true;
                break;
            default:
                // Do nothing
                break;
        }
        if (onItemClickExecuted) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playlist state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 each row is shown only when its field has text and hidden otherwise. Dialog 3
     * starts the fetch that matches the pending item's type; its result later reaches
     * showTrackInfo, which swaps the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fill in the track info each time the dialog is shown.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView
                        .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView
                        .findViewById(R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            case 3:
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams get a metadata fetch unless their URI matches lastBadHtml,
                    // which shows the dialog with an empty result instead.
                    if (audioItem.type.isLiveStream()) {
                        // Parse current radio online program
                        if (differsFromLastBad(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;

                            MetadataListener metadataListener = new MetadataListener(this, audioItem);

                            MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                            return;
                        }
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    } else {
                        this.pendingTrackInfoItem = audioItem;

                        ExpandListener expandListener = new ExpandListener(this, audioItem);

                        // Retrieve existing type meta-data
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(expandListener);
                            trackInfoTask = task;
                            try {
                                String audioFileName = audioItem.uri;
                                // a restored request may come before an expandable playlist is loaded again
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                boolean include_folder = folder != null && !"".equals(folder);
                                final String assetFileName = include_folder ?
                                        folder + "/" + audioFileName :
                                        audioFileName;

                                // Local file: Get asset file descriptor
                                AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                                task.execute(fd);
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackDialogRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // MP3 stream, M3U playlist, etc
                            StreamMetadataTask task = new StreamMetadataTask(
                                    expandListener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Dialog 3 shown with no pending item, for example after the request was
                    // dropped, posts TrackInfoErrorRunnable instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Repeat falls back to the "off" entry for an unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu
                        .findItem(currentShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = currentRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setSoundWithPermission, and the stored position
     * picks the item. A denied or empty result does nothing. Pending fields are cleared after
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed. EXPANDED rebuilds the list from resources, SAVED
     * reloads the file with a one-day maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistIsExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1593523729_6f4727852d_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try to get the saved playlist or expand a new one
                loadPlaylist(1000 * 86400);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is open; onCreate
     * defaults to 0 when it was not saved. All other fields are saved unconditionally, nulls
     * included.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            // Make sure we get the current scroll coordinates
            View scrollView = this.trackInfoView != null ? this.trackInfoView
                    .findViewById(R.id.scrollview) : null;
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent unless already connected or binding, then registers
     * the three local receivers that onStop removes. refreshSeekBar runs before the connection
     * completes, so it usually shows the disabled state until onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlaybackType(this);

        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev257677.app807177.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev257677.app807177.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver field doubles as a "registered" flag, so a second onStart without an
            // onStop does not register twice.
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver, filter);
        }

        // Register for ringtone-set broadcasts
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver,
                        filter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        filter);
        }

        refreshSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding.
     * Unbinding, unregistering and dropping the cached seek bar and title views undo onStart, and
     * the views are found again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistIsExpandable
                && !Audioplayer_1593523729_6f4727852d_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefresh();
    }

    /**
     * A swatch of -1 means none is available, so the controls keep their background; the text
     * color is applied in either case. applyThemeColors treats a textColor of -1 as a request for
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;

            // Apply toolbar background color to the music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone result actions; both branches are empty, so results
     * are received without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ringtone results need no handling here
            if ("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the delivered playlist with
     * the stored modes. NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service if it has none or already plays ours
                boolean playlistServiceChanged = Audioplayer_1593523729_6f4727852d.this.audioService != null
                        && (Audioplayer_1593523729_6f4727852d.this.audioService
                        .getPlaylist() == null || Audioplayer_1593523729_6f4727852d.this.audioService
                        .getPlaylist().hasSameId(playlist));

                RepeatMode repeatMode = Audioplayer_1593523729_6f4727852d.this.currentRepeatMode();
                ShuffleMode shuffleMode = Audioplayer_1593523729_6f4727852d.this.currentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1593523729_6f4727852d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track in the new list before
                    // the adapter shows it.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    setupAdapter();

                    /*
                     * Refresh shuffle indicator.
                     */
                    updateShuffleIndicator(Audioplayer_1593523729_6f4727852d.this
                            .currentShuffleMode());

                    /*
                     * Refresh repeat indicator.
                     */
                    updateRepeatIndicator(Audioplayer_1593523729_6f4727852d.this.currentRepeatMode());

                    /*
                     * Save the loaded playlist.
                     */
                    savePlaylistState();

                    if (playlistServiceChanged) {
                        Audioplayer_1593523729_6f4727852d.this.audioService.setPlaylist(playlist);
                        Audioplayer_1593523729_6f4727852d.this.audioService.retryCount = 0;
                    }

                    // Update UI
                    Audioplayer_1593523729_6f4727852d.this.refreshSeekBar();

                    /*
                     * Start blinking current time label if playback is paused.
                     */
                    if (Audioplayer_1593523729_6f4727852d.this.audioService != null) {
                        if (Audioplayer_1593523729_6f4727852d.this.isPlayingCurrent()) {
                            if (Audioplayer_1593523729_6f4727852d.this.audioService
                                    .getState() == AudioService.PlaybackState.Paused) {
                                if (Audioplayer_1593523729_6f4727852d.this.blinkTimer != null) {
                                    Audioplayer_1593523729_6f4727852d.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistServiceChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().hasSameId(playlist));

                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1593523729_6f4727852d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    setupAdapter();

                    /*
                     * Refresh shuffle indicator.
                     */
                    updateShuffleIndicator(Audioplayer_1593523729_6f4727852d.this
                            .currentShuffleMode());

                    /*
                     * Refresh repeat indicator.
                     */
                    updateRepeatIndicator(Audioplayer_1593523729_6f4727852d.this.currentRepeatMode());

                    if (playlistServiceChanged) {
                        Audioplayer_1593523729_6f4727852d.this.audioService.setPlaylist(playlist);
                        Audioplayer_1593523729_6f4727852d.this.audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefresh();
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audioplayer_1593523729_6f4727852d.this.hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's playback leaves these controls untouched. Each state change updates the buttons,
     * the blink timer and the labels, then refreshes the list so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audioplayer_1593523729_6f4727852d.this.isPlayingCurrent())
                return;

            if ("com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // Playing restarts the progress loop through refreshSeekBar and makes the
                        // label steady again.
                        refreshSeekBar();
                        // Make sure play button is hidden
                        setPlayPauseVisible(true);
                        // Stop blinking and show the current time label
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (Audioplayer_1593523729_6f4727852d.this.blinkTimer != null) {
                            Audioplayer_1593523729_6f4727852d.this.blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (Audioplayer_1593523729_6f4727852d.this.audioService != null) {
                            setTrackTitle(Audioplayer_1593523729_6f4727852d.this.audioService.getNowPlayingText());
                        }
                        // Make sure play button is hidden
                        setPlayPauseVisible(true);
                        // Stop blinking and show the current time label
                        stopBlink();
                        if (Audioplayer_1593523729_6f4727852d.this.seekBar != null) {
                            Audioplayer_1593523729_6f4727852d.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is found again
                        // before being reset.
                        if (Audioplayer_1593523729_6f4727852d.this.seekBar == null) {
                            Audioplayer_1593523729_6f4727852d.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1593523729_6f4727852d.this.seekBar != null) {
                            Audioplayer_1593523729_6f4727852d.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Make sure play button is showing
                        setPlayPauseVisible(false);
                        // Stop blinking and show the current time label
                        stopBlink();

                        // Reset the track title
                        if (Audioplayer_1593523729_6f4727852d.this.statusText != null
                                && !Audioplayer_1593523729_6f4727852d.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the playing state shown in the list
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1593523729_6f4727852d.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.SEEK_POSITION", 0);
                    Audioplayer_1593523729_6f4727852d.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. If the service is stopped and a real
                // title is already shown, the new text is replaced by an empty title. For example,
                // "Song" arriving while stopped over "Old Song" clears the title.
                String messageText = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.NOW_PLAYING_TEXT");

                String newStatus = "";
                if (messageText == null || messageText.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else {
                    newStatus = messageText;
                    if (Audioplayer_1593523729_6f4727852d.this.audioService != null
                            && Audioplayer_1593523729_6f4727852d.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audioplayer_1593523729_6f4727852d.this.statusText != null
                                && !Audioplayer_1593523729_6f4727852d.this.statusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                }

                setTrackTitle(newStatus);
            } else if ("com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.ixlerel.dev257677.app807177.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * Reconciles the cache's record of each playlist item with the files on disk and the service's
     * playback. It reports whether anything changed so onPostExecute can refresh the list.
     * activity must be assigned before execute, because doInBackground reads it first.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audioplayer_1593523729_6f4727852d activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean preserveFiles = CacheSettings.isPreserveFilesEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                // Reconcile cached item states with the files on disk and the current playback

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist
                            .hasSameId(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another list, so no row matches it.
                    AudioItem currentItem = sameList ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int elementCount = activity.playlist.size();
                    for (int position = 0; position < elementCount && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist
                                .getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    // A file counts as present only when preserveFiles is on and
                                    // the named file exists. For example, with preserveFiles off a
                                    // flagged item always loses its downloaded flag.
                                    boolean fileExists = preserveFiles
                                            && activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            activity.cacheService
                                                    .getItemPath(item.fileName))
                                            .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(
                                                uri, false);
                                        refresh = true;
                                    }
                                } else {
                                    // An item whose status says DOWNLOADED but whose flag is off
                                    // gets the flag back if the file exists, or its status reset
                                    // to NONE if not.
                                    if (item.status == ItemStatus.DOWNLOADED) {
                                        boolean fileExists = preserveFiles
                                                && activity.cacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(
                                                activity.cacheService
                                                        .getItemPath(item.fileName))
                                                .exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(
                                                    uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(
                                                    uri,
                                                    ItemStatus.NONE);
                                        }
                                        refresh = true;
                                    }
                                }

                                // Re-start queued downloads if the user allows it
                                ItemStatus status = item.status;
                                // Queued downloads are restarted only with auto-download enabled
                                // and only for downloadable items that are not live streams.
                                if (autodownload
                                        && status == ItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(
                                                audioItem.uri);
                                    }
                                } else if (status == ItemStatus.PLAYING
                                        || status == ItemStatus.STREAMING) {
                                    // Stop playing or streaming states that
                                    // don't match the current audio item
                                    if (!sameList || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                ItemStatus.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // Mark the current item with its playback state
                            if (sameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                ItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                uri,
                                                ItemStatus.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status, and the loop moves on without flagging a refresh.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(
                                            uri,
                                            ItemStatus.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run: flagged items with a missing
                    // file lose the flag, and DOWNLOADED items get the flag or the status NONE.
                    int elementCount = activity.playlist.size();
                    for (int position = 0; position < elementCount && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist
                                .getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (!activity.cacheService.containsItem(uri)) {
                                continue;
                            }
                            CacheItem item = activity.cacheService.getItem(uri);

                            if (item.downloaded) {
                                boolean fileExists = preserveFiles
                                        && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(
                                        activity.cacheService
                                                .getItemPath(item.fileName))
                                        .exists();
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                                refresh = true;
                            } else {
                                if (item.status != ItemStatus.DOWNLOADED) {
                                    continue;
                                }

                                boolean fileExists = preserveFiles
                                        && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(
                                        activity.cacheService
                                                .getItemPath(item.fileName))
                                        .exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                            ItemStatus.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(refresh);
        }

        /**
         * Refreshes the list only for an uncancelled pass that changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Make sure recycler view is up to date
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service plays this playlist, the bar
     * is enabled, given the duration as maximum and set to the position, and the progress loop
     * starts if playing. A user drag seeks only while the playlist is still current. Otherwise all
     * controls reset to a disabled, no_track state.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // Prepare seek bar (if necessary)
        if (audioService != null && isPlayingCurrent()) {
            // Re-initialize seek bar
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is used only when no title is shown yet: the view
                // was dropped, nothing was set, or the placeholder is showing.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                position = audioService.getDuration();
                setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        } else {
            // Disable seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands a playlist to the service while keeping the service's position. If the service holds
     * different contents with another id, the method returns without handing anything over. With
     * the same id, the current index is kept when it still points at the playing item; otherwise
     * the playing item is looked up in the new list by identity, then by URI. A service with no
     * playlist simply receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but the item there is not the one
                    // playing. The playing item is found at 5 in the new list, so index 5 becomes
                    // current there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // already held a playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is published through
     * setCurrentPlaylist before the manager service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1593523729_6f4727852d.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1593523729_6f4727852d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                "Audioplayer_1593523729_6f4727852d_playlist.json");
        Audioplayer_1593523729_6f4727852d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is made visible again because the timer may have stopped on an invisible tick. If
     * the label view has never been found, the timer is not stopped here.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
