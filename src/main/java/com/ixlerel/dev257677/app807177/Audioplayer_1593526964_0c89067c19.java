/*
 * Shows an audio playlist in a RecyclerView with a transport bar (play, pause, stop, previous,
 * next, shuffle, repeat, seek bar). It drives a bound AudioService mostly by sending start-service
 * intents. The playlist is either built at once from resource arrays or loaded and expanded by the
 * PlaylistManager service, whose results arrive as local broadcasts. Receivers for playback,
 * ringtone and playlist broadcasts keep the controls in step with the service. Per-track context
 * menus fetch track info, set sounds through a permission flow and SetRingtoneService, share, and
 * manage cached downloads. onStart binds and registers and onStop undoes both, and shuffle/repeat
 * modes persist in shared preferences.
 */
package com.ixlerel.dev257677.app807177;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and the adapter's item-click and context-menu
 * callbacks, so refreshPlaylistView passes this activity to PlaylistAdapter in all three roles.
 */
public class Audioplayer_1593526964_0c89067c19
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set as playlistId both when the list is built from resources in onCreate and on the template
     * handed to the manager in requestPlaylistExpand, so lists from either path carry the same id.
     */
    public static final String PLAYLIST_ID = "Audioplayer_1593526964_0c89067c19/playlist_5";

    /**
     * Used as context-menu group ids; onTrackContextMenu puts the track position in the item id,
     * and onContextItemSelected switches on the group to choose the action.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_ADD_TO_QUEUE = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_SET_AS_CURRENT = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_DELETE_FILE = 19;

    /**
     * These request codes equal their CONTEXT_ counterparts and serve as both pendingRequestCode
     * values and runtime-permission request codes; requestStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int PERMISSION_RINGTONE = CONTEXT_RINGTONE;
    private static final int PERMISSION_NOTIFICATION = CONTEXT_NOTIFICATION;
    private static final int PERMISSION_ALARM = CONTEXT_ALARM;

    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult recognises the return by this value.
     */
    private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog API: TRACK_INFOGETTER is the progress dialog whose preparation
     * starts the metadata fetch, and TRACK_INFO shows the gathered fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFOGETTER = 3;

    /**
     * Passed to applyThemeColors, where -1 means derive the control colour from the toolbar theme
     * instead of using a supplied colour.
     */
    private static final int COLOR_RESET = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * The track-info fields are saved in onSaveInstanceState and read back in onCreate under
     * matching keys, so the info dialog can be rebuilt with the same text and scroll offset after
     * rotation; onPrepareDialog reads them to fill the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true by prepareTrackInfo just before the info dialog is shown and cleared by its OK
     * button or cancel; while true, onCreate asks for the playlist load with a zero max age.
     */
    boolean showingTrackInfo;
    // There can only be one task running to fetch remote file metadata
    TrackInfoTask trackInfoTask;
    // current audio item getting metadata
    AudioItem pendingItem;
    // if metadata is unusable, reflag the bad data (HTML) so UI won't show iffy data during rotation
    volatile String lastBadHtml;

    /**
     * onCreate assumes the layout contains R.id.recycler; several handlers call getAdapter on this
     * field without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list currently displayed; it is replaced wholesale by PlaylistManager broadcasts or
     * swapped for the service's own queue object in onServiceConnected.
     */
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;
    private AudioCacheApi pendingCacheRequest;
    /**
     * -1 in either field means no request is in flight. Together they carry the permission code
     * and the selected track position across the settings-screen and permission-dialog round
     * trips.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Null until the options menu is created, and also when the refresh item was removed;
     * showRefreshProgress then falls back to recording startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Created on the thread that constructs the activity, the main thread, and used to move
     * metadata-task results and dialog removals onto it.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the binder's serviceRef in onServiceConnected; it is not cleared on unbind in
     * onStop, only in onDestroy, so a stale reference may remain while stopped.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * bindRequested blocks a second bindService call between the request and the connection
     * callback; onStop clears both flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Overwritten by applyThemeColors in onCreate and again when a toolbar swatch arrives;
     * primaryColor tints active controls, secondaryColor the inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Last text written to the title view, kept even when the view is absent; updateSeekBar and
     * the receivers compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * These flags gate both the context-menu entries added in onTrackContextMenu and the actions
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;
    int appNameId = -1;
    private Toast toast = null;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * True when the resource arrays describe entries that must be expanded by the PlaylistManager;
     * it selects the load/save path in onCreate, onRestart and onStop and is kept across rotation.
     */
    private boolean playlistExpandable;

    /**
     * needsRefresh keeps the refresh item in the options menu; startProgressWhenReady records that
     * progress was requested before that item existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needsRefresh;
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * When set, refreshPlaylistView or onServiceConnected starts track 0 under the same conditions
     * used for autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * Only the fully mounted state counts, so read-only or removed storage makes setAsRingtone
     * refuse with a toast.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the fixed string "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1593526964_0c89067c19_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns from the write-settings screen. If the permission is now held, the remembered code
     * and track position go on to the storage-permission step; otherwise both pending values are
     * reset so a later result cannot act on them. Other request codes only reach the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_AUDIO_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport-bar buttons by view id. Play, pause and stop are sent as
     * start-service intents, so the command reaches the service even though the activity may only
     * be bound, and playback is not tied to the binding.
     */
    @Override
    public void onClick(final View view) {
        if (null != view) {
            final int viewId = view.getId();

            // Play gives the service our playlist, then asks it to play our current index; with no
            // playlist the index extra falls back to 0.
            if (viewId == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 before every play, pause and stop command sent from
                    // this activity.
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra(
                            "com.ixlerel.dev257677.app807177.extra.TRACK_INDEX",
                            (playlist == null) ? 0
                                    : playlist.getCurrentIndex());
                    serviceIntent.putExtra(
                            "com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE",
                            0
                    );
                    this.startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (null != audioService) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it is playing our queue;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isQueueActive()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isQueueActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode currMode = getShuffleMode();
                if (currMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
                // announced with a toast by setRepeatMode.
                switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set by onTrackContextMenu; -1 or an unknown group
        // is left to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // pendingItem must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to start the fetch.
                case CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            this.showDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER);
                        }
                    }
                    break;
                }
                // Setting a sound is two-staged: the write-settings permission (needed from API
                // 23) is obtained first, then requestStoragePermission, which applies the sound
                // once storage access is granted. The track position travels as the second
                // argument.
                case CONTEXT_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            requestStoragePermission(PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            requestStoragePermission(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case CONTEXT_ALARM: {
                    if (alarmMenuEnabled) {
                        final boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            requestStoragePermission(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, position);
                        }
                    }
                    break;
                }
                // Shares plain text built by buildNowPlayingText through ACTION_SEND; a missing
                // item or playlist only shows an error toast.
                case CONTEXT_SHARE: {
                    if (shareMenuEnabled == false) return true;
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String status = buildNowPlayingText(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                // Only remote, non-live items can be queued. The cache service downloads the file
                // and then fires a PendingIntent that plays this position from the playlist
                // identified by id, with a second PendingIntent that can reload the saved playlist
                // file.
                case CONTEXT_ADD_TO_QUEUE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, because
                            // the system treats intents differing only in extras as the same
                            // PendingIntent and would reuse an earlier one.
                            int requestId = IdGenerator.nextId();
                            Playlist queue = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.ixlerel.dev257677.app807177.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_ID", queue.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1593526964_0c89067c19_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TITLE", title);
                            }
                            // The load intent points at the same JSON file that savePlaylistFile
                            // and requestPlaylistExpand use.
                            Intent loadIntent = Audioplayer_1593526964_0c89067c19_PlaylistManager.createLoadIntent(this, "Audioplayer_1593526964_0c89067c19_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent playAction = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playAction != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD start intent with the autoplay
                                // extras, which starts the service if needed.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, playAction);
                                } else {
                                    final Intent downloaderIntent = new Intent("com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloaderIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", audioItem.uri);
                                    downloaderIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", true);
                                    downloaderIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT", playAction);
                                    this.startService(downloaderIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same remote, non-live rule as queueing, but without autoplay: the bound service
                // downloads directly, else a DOWNLOAD intent with AUTOPLAY false is sent.
                case CONTEXT_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent("com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case CONTEXT_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both entries make the chosen row current and play it through playTrackAt.
                case CONTEXT_SET_AS_CURRENT:
                case CONTEXT_PLAY: {
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service is playing our queue and the chosen row
                // is its current track; other rows are ignored.
                case CONTEXT_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                }
                // For the current track of our active queue this seeks to 0 and zeroes the cached
                // size; for any other row only the cached size is zeroed, which needs the cache
                // service. The list is redrawn only if one of these happened.
                case CONTEXT_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updateView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            updateView = true;
                        }

                        if (updateView) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting goes to the bound cache service when present, otherwise as a DELETE
                // start intent carrying the item's uri.
                case CONTEXT_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent("com.ixlerel.dev257677.app807177.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group consumes the selection.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before any adapter is set, and saved state is restored
     * before choosing how to obtain the playlist, because that choice reads showingTrackInfo and
     * the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes an instance of local broadcaster manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1593526964_0c89067c19_activity_title);

        // Replaces the stub with the music_controls layout; with NO_ID the inflated root keeps the
        // id from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached; each one found gets this activity as its click
        // listener, and missing ones are skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton skipPrev = (ImageButton) findViewById(R.id.prev);
        if (skipPrev != null) skipPrev.setOnClickListener(this);

        ImageButton skipNext = (ImageButton) findViewById(R.id.next);
        if (skipNext != null) skipNext.setOnClickListener(this);

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) shuffleMode.setOnClickListener(this);

        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) repeatMode.setOnClickListener(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId is -1 until first read; it supplies the fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // true when a track info dialog is shown or being fetched
        boolean restoringTrackInfo;
        // Keys here must match onSaveInstanceState exactly. A saved pendingItem means a fetch was
        // under way, so it counts as restoring the info dialog even when ShowingTrackInfo was
        // false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack is -1 when absent; it is consumed by refreshPlaylistView or
        // onServiceConnected, whichever first has both the playlist and the service.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When no load or expansion is already running, expandable lists are loaded from the saved
        // JSON by the manager and arrive later by broadcast, while other lists are built at once
        // from the resource arrays and shown.
        if (!Audioplayer_1593526964_0c89067c19_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593526964_0c89067c19_track_types, R.array.Audioplayer_1593526964_0c89067c19_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 hours; the age is 0 instead while the info dialog is shown
                // or being restored.
                final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Builds the playlist from the files, titles, descriptions and types arrays,
                // stamped with the shared id, the persisted shuffle and repeat modes and this
                // class name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = Audioplayer_1593526964_0c89067c19.PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audioplayer_1593526964_0c89067c19_track_files, R.array.Audioplayer_1593526964_0c89067c19_track_titles, R.array.Audioplayer_1593526964_0c89067c19_track_descriptions, R.array.Audioplayer_1593526964_0c89067c19_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // A manager job survived the recreation; the expandable flag is recomputed only on a
            // fresh start, since a rotation restores it, and the spinner is requested only while
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593526964_0c89067c19_track_types, R.array.Audioplayer_1593526964_0c89067c19_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audioplayer_1593526964_0c89067c19_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored in displayRotation, which starts at MIN_ROTATION until read here.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // Starts with colours from the toolbar theme; onToolbarSwatchReady may repaint with a
        // swatch colour later.
        applyThemeColors(COLOR_RESET);
    }

    /**
     * Each dialog is created once per id and kept by the legacy dialog API until removeDialog;
     * onPrepareDialog runs on every show and fills or starts the work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                final View view = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both dismissal paths clear showingTrackInfo so the dialog is not
                            // rebuilt after the next rotation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch with interruption, forgets the item and
                // removes the dialog so it is rebuilt fresh next time; when no task is stored,
                // cancel only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu, pins share as an action or removes it, and keeps refresh only when
     * needsRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Progress requested before the menu existed is started now that the refresh item can be
        // found.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Re-runs the banner setup once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingItem = null;
        controlsBlinker.stop();

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh, share and stop are handled here; the shuffle items are applied but still reported
     * unhandled, so the base class also sees them, and the repeat items fall through only when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId;
        boolean wasHandled = true;

        itemId = item.getItemId();
        // The first visible row is saved before expanding so refreshPlaylistView can scroll back
        // after the new playlist replaces the old one.
        if (itemId == R.id.refresh) {
            // Save list state for re-creating below
            saveListState();

            requestPlaylistExpand();

            buildEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.shuffle_mode_on) {
            wasHandled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            wasHandled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                wasHandled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                wasHandled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                wasHandled = false;
            }
        } else if (itemId == R.id.stop) {
            if (null != audioService) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (itemId == R.id.share) {
            // Prefers the service's current track: its title unless it is the no_track
            // placeholder, then its uri when shareable. For example title T and uri U give
            // listening_to(T) followed by a space and U.
            String status = "";

            if (audioService != null && audioService.hasTrack()) {
                String audioItemTitle = audioService.getNowPlayingText();

                if (audioItemTitle != null && audioItemTitle.length() > 0) {
                    if (!audioItemTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, audioItemTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                status = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing to describe, the text names the app through the listening_to
            // string.
            if (status.length() == 0) {
                status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(shareIntent);
        } else {
            wasHandled = false;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback cursor each time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list state for re-creating below
        saveListState();

        retainingInstance = false;
    }

    /**
     * For TRACK_INFO, fills the dialog from the stored fields, hiding each section's heading,
     * divider and text when its value is null or empty. For TRACK_INFOGETTER, starts the fetch for
     * pendingItem with the task matching the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String displayTitle = trackInfoTitle;
                        // Null or empty titles show the track_has_no_title string instead.
                        if (displayTitle == null || displayTitle.length() == 0) {
                            displayTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(displayTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog content is laid
                            // out; before layout the scroll range is empty and the restored offset
                            // would be lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audioplayer_1593526964_0c89067c19.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams use MetadataFetchTask, whose callback calls prepareTrackInfo
                // directly; prepareTrackInfo posts its UI work to the handler.
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml is not fetched again; the dialog goes
                    // straight to the info view with an empty result.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoPlaylistListener updater = new TrackInfoPlaylistListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(updater);
                        // Store a reference so we can cancel the async task
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        prepareTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoDialogListener updater = new TrackInfoDialogListener(this, item);

                    // Assets are opened as file descriptors from the APK; the other sources get a
                    // StreamMetadataTask on the uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(updater);
                        // Store a reference so we can cancel the async task
                        this.trackInfoTask = task;
                        try {
                            String assetFile = item.uri;
                            // The asset path is prefixed with the playlist folder: folder music
                            // and uri a.mp3 give music/a.mp3, while a null or empty folder leaves
                            // the uri as is.
                            // A restored request may come before an expandable playlist is loaded again.
                            String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }

                            task.execute(getAssets().openFd(assetFile));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(updater);
                        // Store a reference so we can cancel the async task
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audioplayer_1593526964_0c89067c19_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes; repeat defaults to the
     * OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the PERMISSION_ values, and pendingTrackPosition holds the track
     * position. An empty grantResults, such as an interrupted request, counts as a denial, and
     * pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable lists, re-expands when the manager's saved status is EXPANDED, or reloads the
     * saved file (max age 24 hours) when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1593526964_0c89067c19_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being kept; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate; the pending item is written only while a fetch is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown; otherwise the key is
        // absent and onCreate reads 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once and registers the three local receivers if they are not
     * registered. Finally refreshes the controls from the held service reference;
     * onServiceConnected refreshes again when the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        // bindRequested is set before binding so a repeated onStart or playTrackAt does not issue
        // another bind while the connection is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.ixlerel.dev257677.app807177.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(
                    "com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE",
                    0
            );
            // BIND_AUTO_CREATE creates the service if it is not already running; the START action
            // and player type 0 go with the bind intent.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, keeping registration and removal paired.
        if (audioServiceReceiver == null) {
            IntentFilter playerStartFilter = new IntentFilter("com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED");
            playerStartFilter.addAction("com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerStartFilter.addAction("com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED");
            playerStartFilter.addAction("com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED");
            playerStartFilter.addAction("com.ixlerel.dev257677.app807177.broadcast.ERROR");
            playerStartFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerStartFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, and unregisters receivers so no broadcast updates views while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1593526964_0c89067c19_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these makes the next updates look the views up again; a null titleView also
        // makes updateSeekBar rewrite the title.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a restarted screen does not show
        // stale progress.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 means no swatch, so the controls background is left alone; textColor is
     * passed on, where -1 also means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the PlaylistManager to expand the resource arrays into a playlist and save it to the
     * JSON file. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    protected void requestPlaylistExpand() {
        final Intent serviceIntent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1593526964_0c89067c19_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander;
        // A template playlist with the shared id, current modes and owner class is handed over
        // through the static setLastPlaylist, since only resource ids and flags travel in the
        // intent.
        expander = new Playlist.PlaylistExpander(this);
        expander.id = Audioplayer_1593526964_0c89067c19.PLAYLIST_ID;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audioplayer_1593526964_0c89067c19_PlaylistManager.setLastPlaylist(expander.build());
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1593526964_0c89067c19_track_files);
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1593526964_0c89067c19_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593526964_0c89067c19_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1593526964_0c89067c19_track_types);
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME", "Audioplayer_1593526964_0c89067c19_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the saved scroll position and tries a pending autoplay.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) return;

        RecyclerView playlistView = this.recyclerView;
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (null == adapter) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1593526964_0c89067c19));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Without both a playlist and a service, the pending autoplay is kept for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean sameQueue = playlist.hasSameId(audioService.getPlaylist());
            // Playback starts only if the service is still loading, or is paused on a different
            // queue, so a track already playing is not interrupted. Either way the pending request
            // is consumed.
            if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean sameQueue = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the progress later.
     */
    protected void showRefreshProgress() {
        // remember to start the progress once the refresh action exists
        boolean startLater;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view if present and always clears the deferred-progress flag.
     */
    protected void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions, such as an adapter's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses a CONTEXT_ constant as group and the row index as item id, which
     * onContextItemSelected decodes. Track info is offered only when the item exists, and ringtone
     * only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds listening_to(title with details), adding in parentheses the artist, album and year
     * that are present, then the uri when shareable. For example title S, artist A, no album, year
     * Y gives S (A, Y). Without a title the uri alone is used, and a null item gives listening_to
     * with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                status = title;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    status = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when status is empty.
        return getString(R.string.listening_to, status);
    }

    /**
     * The second parameter is the track position and is stored in pendingTrackPosition. With
     * storage permission already held, the sound is applied at once; otherwise a rationale dialog
     * or the system request follows, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackPosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            int ringtoneType = -1;
            switch (type) {
                case PERMISSION_RINGTONE: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                }
                case PERMISSION_NOTIFICATION: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                }
                case PERMISSION_ALARM: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                }
                default: {
                    break;
                }
            }
            if (ringtoneType != -1) {
                setAsRingtone(pendingTrackPosition, ringtoneType);
            }
            // Cleared after the synchronous path, since no callback will follow.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        } else {
            // When the system recommends a rationale, the explanation is shown first and only the
            // positive button issues the request; negative or cancel clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1593526964_0c89067c19.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can map it
                // back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent serviceIntent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1593526964_0c89067c19_PlaylistManager.class
        );

        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME", "Audioplayer_1593526964_0c89067c19_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(serviceIntent);
    }

    /**
     * Sends the save request for the JSON file. The playlist itself is handed over through the
     * static setLastPlaylist, so it must be set before the service runs.
     */
    private void savePlaylistFile() {
        final Intent serviceIntent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1593526964_0c89067c19_PlaylistManager.class
        );

        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME", "Audioplayer_1593526964_0c89067c19_playlist.json");
        Audioplayer_1593526964_0c89067c19_PlaylistManager.setLastPlaylist(playlist);

        this.startService(serviceIntent);
    }

    /**
     * Stores the first completely visible row plus the playback state name and current index in
     * this activity's own preferences, separate from the mode preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty list or when no row is fully visible, is stored as row 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * True only when the service's playlist is the same queue as ours; it gates the controls and
     * AudioServiceReceiver, since the service may be playing another screen's list.
     */
    private boolean isQueueActive() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button appears only when the argument is true and our queue is active; exactly one
     * of play and pause is visible afterwards. Callers pass isPlaying.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause;

        showPause = playing && isQueueActive();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable tinted with primaryColor; SEQUENTIAL and any other mode
     * reset the drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the repeat drawable, both in
     * primaryColor; OFF uses the repeat drawable in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Re-tints both mode icons from the persisted modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's control colour when it is
     * -1, derives secondaryColor from it, and tints every control.
     */
    private void applyThemeColors(int color) {
        // If the theme attribute does not resolve, primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor falls back to primaryColor when no toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get secondaryColor here whatever the mode; updateModeIcons later
        // re-tints them by mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * loadShuffleMode returns a mode whenever preferences are available, defaulting to SEQUENTIAL,
     * so the playlist and service fallbacks apply only if preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored preference, defaulting to OFF, then the playlist,
     * the service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to our playlist and reshuffles it. It then applies the mode to the
     * service's playlist and persists it under PLAYLIST_MODE, and toasts if text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is reshuffled only when there is no local list, or when
            // hasSameItems reports that it differs from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasChanged = true;
                if (playlist != null) hasChanged = !servicePlaylist.hasSameOrder(playlist);
                if (hasChanged) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Both mode preferences live in the shared file from getPrefs, so every screen using it
        // reads the same modes.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the service through its setter and our playlist's field, then persists under
     * REPEAT_MODE and toasts if text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file, separate from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev257677.app807177.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF; Enum.valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL; valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * MIN_ROTATION marks the rotation as not yet read; autoPlayTrack -1 means no track waits to be
     * played.
     */
    private static final int MIN_ROTATION = -1;
    private int displayRotation = MIN_ROTATION;
    private int autoPlayTrack = -1;

    /**
     * Looks the view up lazily and ignores the call if the layout has no time view.
     */
    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no view is found, so the saved state and the title
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == titleView) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Zeroes the bar and shows 0:00, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves our cursor to the index even when nothing plays. Playback needs both an adapter item
     * and a service: it hands over our playlist and sends play with the index.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Assumes the RecyclerView exists, since getAdapter is called on it directly.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);

            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);

            // Force event full update
            titleView = null;

            // When not yet bound, binds with the same intent so the controls update on connection;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // If we are already bound to the service, just update our UI using the current service status.
                updateSeekBar();
            }
        }
    }

    // Takes over the service's queue when it matches ours, otherwise hands our playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist, and with no service queue the new list
        // is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                // When the service list does not match ours and is not the same queue as the new
                // one, the service keeps its own list.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise that item is found in the new list, first by item and then by uri.
                    // An index of -1 or one outside the new list leaves the cursor alone.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes the service's playback state before becoming the service's
                // playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * On connection, stores the service, refreshes the controls and starts blinking if our queue
     * is paused. If the service holds a non-empty copy of our queue, its object replaces ours so
     * both share cursor and state. An empty or null service queue is given ours, and a different
     * non-empty queue is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Blinking marks the paused state by flashing the current time.
            if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                // try to get service's current playlist
                Playlist serviceQueue = audioService.getPlaylist();
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    // Service has a playlist queued, make sure similar
                    if (playlist.hasSameId(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                } else {
                    // service has no playlist queued, restore ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                }

                // A pending autoplay is started here, after the service knows the playlist, and
                // both markers are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and tells it which cache files to use when it connects;
     * disconnection also drops pendingCacheRequest.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMarked("Audioplayer_1593526964_0c89067c19_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; it does nothing until
     * that view has been looked up.
     */
    private BlinkTimer controlsBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (null != currentTimeView) {
                int vis = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Toggled on every blink tick; its initial false means the first tick hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Runs on the seek bar's thread every second. It shows the service position, or 0:00 when it
     * is -1, and reposts itself only while the service is playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // A null seekBar, set in onStop, also stops the loop because nothing is
                    // reposted.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts the blink timer that flashes the current time.
     */
    private void startBlinker() {
        if (controlsBlinker != null) {
            controlsBlinker.start();
        }
    }

    // Stops blinking and leaves the current time visible.
    private void stopBlinker() {
        // The blinker is stopped only once currentTimeView has been looked up.
        if (controlsBlinker != null) {
            if (currentTimeView != null) {
                controlsBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * From API 23 writing system settings needs the user's grant in Settings; below that it is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * The second parameter receives the track position, stored in pendingTrackPosition. The
     * positive button opens the system write-settings screen for this package, and
     * onActivityResult continues the flow; negative or cancel clear pending state.
     */
    private void requestWriteSettingsPermission(int permissionCode, int position) {
        pendingRequestCode = permissionCode;
        pendingTrackPosition = position;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlerel.dev257677.app807177"));
                                startActivityForResult(intent, REQUEST_MODIFY_AUDIO_SETTINGS);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Assumes telephony when the manager is unavailable; PHONE_TYPE_NONE means the device has no
     * voice radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Assume enabled by default
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, the stream uri recorded as giving
     * unusable metadata.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name, and checks that the file actually exists
     * on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and so is the ringtone type on devices without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int itemIndex, final int ringtoneType) {
        boolean setEnabled = isExternalStorageReady();
        if (setEnabled) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String notSupportedMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, notSupportedMsg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // not supported when telephony is unavailable
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String notSupportedMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, notSupportedMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, and callers pass only the
     * three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Re-finds the seek bar and, when our queue is active, syncs bar, times, title, progress loop
     * and seek listener with the service. Otherwise it disables the bar, zeroes times, shows
     * no_track, stops blinking and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isQueueActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    boolean setTitle;

                    // The title is rewritten when the view was dropped, for example by playTrackAt
                    // or onStop, or when it still shows nothing or the no_track placeholder.
                    if (titleView == null) {
                        setTitle = true;
                    } else {
                        setTitle = (statusText == null || statusText.equals(getString(R.string.no_track)));
                    }
                    if (setTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet and shows 0:00; the total time
                    // uses the same rule for duration.
                    int position = audioService.getCurrentPosition();
                    String strPosition;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        strPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    setCurrentTime(strPosition);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the per-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while our queue is still active; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isQueueActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));

                stopBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once. It then posts the UI work so it runs on the main
     * thread whichever thread delivered the result.
     */
    private void prepareTrackInfo(final AudioItem item, final PlaylistResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER);

                    String finalTitle;
                    String finalShoutcast;

                    // With a result, the description is appended after a blank line to the title.
                    // Stream statistics become lines for online or offline status (status nonzero
                    // means online), listeners with their limit, peak, maximum and bitrate.
                    if (result != null && result != PlaylistResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String streamTitle = result.getStreamTitle();
                        if (streamTitle.length() > 0) {
                            finalTitle = item.title + lineSeparator + lineSeparator + streamTitle;
                        } else {
                            finalTitle = item.title;
                        }

                        int resId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        finalShoutcast = getString(resId) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        finalTitle = item.title;
                        finalShoutcast = "";
                    }

                    trackInfoTitle = finalTitle;
                    trackInfoShoutcast = finalShoutcast;
                    // Artist, album and year are blanked so those sections stay hidden, and the
                    // scroll offset is reset for a fresh dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    static void handlePlaylistResult(Audioplayer_1593526964_0c89067c19 activity, AudioItem item,
                                     PlaylistResult result) {
        activity.prepareTrackInfo(item, result);
    }

    static void finishTrackInfoRequest(Audioplayer_1593526964_0c89067c19 activity) {
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audioplayer_1593526964_0c89067c19 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audioplayer_1593526964_0c89067c19 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Updates the controls from playback broadcasts, but only when the service is playing our
     * queue.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isQueueActive()) {
                return;
            }
            if ("com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name, so the sender and this enum must agree.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play and stops blinking; a real title is
                    // replaced by an empty string, while the no_track placeholder is left.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinker();

                        // hasStatus is false for a null status or the no_track placeholder.
                        boolean hasStatus = (statusText != null && !statusText.equals(getString(R.string.no_track)));
                        if (hasStatus) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinker();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startBlinker();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped and a
                // real title is showing, the new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        boolean hasStatus = (statusText != null && !statusText.equals(getString(R.string.no_track)));
                        if (hasStatus) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev257677.app807177.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's last list, reapply the persisted modes and sync the service. NOT_LOADED falls back
     * to an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateServicePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no queue or
                // is playing our old one, so it can be handed the new list.
                updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // Playlist entirely replaced, do not use old values
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager passes the list through the static getLastPlaylist rather than in
                // the broadcast; a null list leaves everything unchanged.
                Playlist loadedList = Audioplayer_1593526964_0c89067c19_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // resave updated info
                    savePlaylistFile();

                    // After the view refresh, the loaded list is saved back through
                    // savePlaylistFile. A service that was on our queue is then given the new
                    // list, and the controls are refreshed, with blinking if paused.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isQueueActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that is missing or too old is replaced by expanding the resource
                // arrays.
                requestPlaylistExpand();
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // Playlist entirely replaced, do not use old values
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1593526964_0c89067c19_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even if no list came back.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev257677.app807177.Audioplayer_1593526964_0c89067c19.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws on an unknown
                // name.
                String errorCodeName = intent.getStringExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS");
                if (errorCodeName != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeName);
                    switch (errorCode) {
                        case ERROR_EXPANDING: {
                            // Disable expanding indicator
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and redraws the
     * list on the main thread when anything changed. The activity field must be set before
     * execute, since every step reads through it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1593526964_0c89067c19 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a true result while the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean checkResult = (Boolean) result;
            if (!isCancelled() && checkResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item, stopping early when cancelled as onStop does. Pinned and
         * downloaded records are checked against the file on disk, queued downloads may resume,
         * and play status is corrected for the service's current item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCache false makes every cached file count as absent, so pinned items lose
                // their flag and downloaded items revert to NONE.
                boolean keepCache = CacheSettings.isPreserveFilesEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                boolean isFileCacheValid;
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // The current item is paired with isServicePlaying checks below, so status
                    // corrections apply only on our active queue.
                    AudioItem currentItem = (isServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            CacheItem.ItemStatus cacheStatus = null;
                            boolean isCached = activity.audioCacheService.containsItem(uri);
                            boolean isResumable = false;

                            // getItem is called only after containsItem, so cacheItem is present
                            // for the checks below.
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is missing, or kept with keepCache
                                // false, is unflagged; a downloaded item is flagged when its file
                                // exists, otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    isFileCacheValid = (keepCache && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (!isFileCacheValid) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    isFileCacheValid = (keepCache && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (isFileCacheValid) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    result = true;
                                }
                                cacheStatus = cacheItem.status;
                                isResumable = (resumeDownloads && (cacheStatus == CacheItem.ItemStatus.QUEUED));
                            }

                            // Queued downloads resume only when resumeQueuedDownloads is enabled,
                            // and only for remote, non-live items.
                            if (isResumable) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheStatus == CacheItem.ItemStatus.PLAYING) || (cacheStatus == CacheItem.ItemStatus.STREAMING)) {
                                // A PLAYING or STREAMING mark on anything other than the service's
                                // current item of our queue is stale and becomes STOPPED.
                                if (!isServicePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other service state it is left unchanged and not counted as a
                            // change.
                            if (isServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run, and a pinned
                    // item whose file is present is skipped without counting as a change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCachePresent = (keepCache && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (!isCachePresent) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    isFileCacheValid = (keepCache && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (isFileCacheValid) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }
    }
}
