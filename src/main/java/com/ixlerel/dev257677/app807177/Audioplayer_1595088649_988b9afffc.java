/*
 * Drives an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * turns play, pause, stop, seek, shuffle and repeat choices into action intents for a bound
 * AudioService. A PlaylistManager service loads, expands and saves the playlist as a JSON file and
 * replies through local broadcasts. PlaylistManagerReceiver turns those replies into a new
 * playlist, an adapter refresh and a sync with the service. AudioServiceReceiver mirrors playback
 * state, position and now-playing text into the control bar, but only while the service holds this
 * screen's playlist. Track info, ringtone setting and cache downloads start from the row context
 * menu, with permission and settings checks in between.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener that PlaylistAdapter rows call back into.
 */
public class Audioplayer_1595088649_988b9afffc extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * service text may replace it, and it is saved in the instance bundle.
     */
    private String statusText;
    /**
     * Resource id of the app name, looked up in onCreate while still -1; the share paths use it as
     * fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Ringtone, notification or alarm request and its playlist position, carried across the
     * permission dialog and the system settings round trip; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1, permissionRequestPosition = -1;
    private static boolean startupFlag = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;

    /**
     * Builds share text for one item: the title, then whichever of album, artist and year are
     * non-empty, in parentheses and comma-separated, then the URI when the item is shareable.
     * Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". Without a
     * title only the URI is used. The result passes through the listening_to string even for a
     * null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of the three fields is present, so
                // a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // A shareable item gets a space and its URI after the title.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                // Without a title the URI stands alone; a null or empty URI leaves nowPlaying as
                // "".
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Entry point for making the item at position a ringtone, notification or alarm sound. The
     * code and position are stored first so the later permission result can find them. If
     * WRITE_EXTERNAL_STORAGE is already held, the matching setRingtoneFromItem call runs at once
     * and the stored pair is cleared. Otherwise the system request is made, preceded by a confirm
     * dialog when the platform wants a rationale shown.
     */
    private void requestRingtoneOrAlarm(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Declining or cancelling this dialog clears the stored pair, so no stale request
                // is resumed later.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field, because this anonymous
                                        // listener runs after the method returns and cannot
                                        // capture the non-final parameter.
                                        ActivityCompat.requestPermissions(Audioplayer_1595088649_988b9afffc.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the request code maps to a RingtoneManager type.
            // An unmatched code does nothing but still clears the pair below.
            switch (requestCode) {
                case REQ_RINGTONE_PERMISSIONS:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQ_NOTIFICATION_SOUND_PERMISSIONS:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQ_ALARM_SOUND_PERMISSIONS:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    /**
     * Inflated body of the track-info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info body. It is restored through the bundle after recreation,
     * applied by a posted scrollTo, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. They are filled before DIALOG_TRACKINFO is shown and
     * saved in the bundle so a recreated dialog shows the same content.
     */
    String title, album, artist, year, shoutcast,
            description;
    /**
     * Item whose info is being fetched. It is set before DIALOG_METADATAPROGRESS is shown, read by
     * onPrepareDialog to start the fetch, and cleared when a result arrives or the dialog is
     * cancelled. It is saved in the bundle; a restored non-null value makes onCreate load the
     * playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * differsFromLastHtml compares against this value. A live stream whose URI matches it gets its
     * info shown with an empty result instead of a new fetch.
     */
    volatile String lastBadUri;
    /**
     * playlistExpandable means the track resources go through PlaylistManager, so the list arrives
     * asynchronously and is saved on stop. refreshPlaylistOnResume asks for track 0 to play once
     * playlist and service are both ready.
     */
    private boolean playlistExpandable,
            refreshPlaylistOnResume;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows expansion progress. It is null until the options
     * menu is built, and stays null when refresh isn't offered.
     */
    private MenuItem refreshItem;

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing the max age in milliseconds.
     * The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * run expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeForAutoRefresh) {
        Intent intent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1595088649_988b9afffc_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595088649_988b9afffc_playlist.json");
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeForAutoRefresh);

        startService(intent);
    }

    /**
     * Set when refresh progress should show but refreshItem doesn't exist yet; onCreateOptionsMenu
     * starts the progress once the item is found.
     */
    private boolean progressPending;

    /**
     * Takes fetch results. The task and pending item are cleared at once, so a later cancel of the
     * progress dialog finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog swap is posted to the handler, so it runs on the thread that created the
            // activity rather than on the thread that delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATAPROGRESS);
                    fillTrackInfo(Audioplayer_1595088649_988b9afffc.this, item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACKINFO);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Copies item and fetch result into the dialog fields. A real result appends the stream title
     * after a blank line, when there is one, and builds a shoutcast block: online or offline,
     * current and unique listeners, peak, max and bitrate, one per line. A null or empty() result
     * keeps the item title and an empty block. Artist, album and year are set to "" in both cases.
     */
    static void fillTrackInfo(Audioplayer_1595088649_988b9afffc activity, AudioItem item,
                            PlaylistResult metadata) {
        String shoutcastText;

        // != compares references, so only the object returned by PlaylistResult.empty() counts as
        // empty here.
        if (metadata != null && metadata != PlaylistResult.empty()) {
            final String LINE_BREAK = System.getProperty("line.separator");

            activity.title = (metadata.getStreamTitle().length() > 0)
                    ? item.title + LINE_BREAK + LINE_BREAK + metadata.getStreamTitle()
                    : item.title;
            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText =
                    activity.getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + LINE_BREAK +
                            activity.getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + LINE_BREAK +
                            activity.getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + LINE_BREAK +
                            activity.getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + LINE_BREAK +
                            activity.getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
        } else {
            activity.title = item.title;
            shoutcastText = "";
        }

        activity.shoutcast = shoutcastText;
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.description = item.description;
    }

    /**
     * Static entry for a metadata listener; the result goes through showTrackInfo, which does the
     * UI work on the handler.
     */
    static void handlePlaylistResult(Audioplayer_1595088649_988b9afffc activity, AudioItem item,
                            PlaylistResult metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * True while the track-info dialog should be visible. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the view only when it is set, and it is saved in the bundle.
     */
    boolean trackInfoShowing;
    /**
     * Index from the launching intent's AutoPlayTrack extra. It plays once the playlist and
     * service are both ready, then returns to -1; -1 means there is no request.
     */
    private int autoPlayTrack = -1;
    /**
     * These gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers; showShareAction decides whether the share action stays in the options menu.
     */
    private boolean alarmEnabled = true, notificationEnabled = true, ringtoneEnabled = true, shareEnabled = true,
            showShareAction = true;

    /**
     * The playlist this screen shows. When the service holds a list with the same id, this may be
     * replaced by the service's own instance, so that both refer to one object.
     */
    private Playlist playlist;
    static final int DIALOG_TRACKINFO = 2, DIALOG_METADATAPROGRESS = 3;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playbackHandle;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * One toast is reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Set when the instance is retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, repaints the
     * indicator, saves the mode under PLAYLIST_MODE and toasts modeMessage when it is non-empty.
     * In SHUFFLE the local list is shuffled first. The service list is reshuffled only when
     * hasSameOrder reports a different order, or when there is no local list to compare against.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String modeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is handled separately, since it may be a different object from the
        // local playlist.
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // getShuffleMode reads the saved value before the playlist or service, so saving it here
        // is what makes the choice last.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            showToast(modeMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * mode reset to the plain shuffle icon tinted with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. Any other value is treated like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Key in the getPrefs file that holds the repeat mode's enum name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The repeat mode goes to the service first, then to the local playlist, the indicator and
     * SharedPreferences under REPEAT_MODE. Unlike shuffle, there is no order to reconcile between
     * the two lists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String modeMessage) {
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            showToast(modeMessage);
        }
    }

    /**
     * On connect, the service is taken from the binder's serviceRef, marked bound and used to
     * refresh the bar; the time starts blinking if the service is paused on this list. The
     * playlists are then reconciled. Any pending auto-play or refresh request starts playback, and
     * both indicators are repainted from the effective modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinkTimer != null) {
                    timeBlinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing to play, so it gets this playlist, with retries and
                // resume reset.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                } else {
                    // Same id: the activity adopts the service's object so that the current index
                    // and state match what is playing. A different id leaves both lists as they
                    // are.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack wins over refreshPlaylistOnResume; both paths clear the refresh
                // flag, so playback starts only once per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPlaylistOnResume = false;
                } else if (refreshPlaylistOnResume) {
                    playTrackAt(0);
                    refreshPlaylistOnResume = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only marks the service unbound; audioService keeps its reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to load this screen's
     * own cache file through loadIfNotMarked.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadIfNotMarked("Audioplayer_1595088649_988b9afffc_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackHandle = null;
        }
    };

    /**
     * These static helpers let the companion classes clear one field of the activity; each returns
     * the value it stored.
     */
    static int clearAutoPlayTrack(Audioplayer_1595088649_988b9afffc activity) {
        activity.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearRefreshOnResume(Audioplayer_1595088649_988b9afffc activity) {
        activity.refreshPlaylistOnResume = false;
        return false;
    }

    static AudioCacheApi clearPlaybackHandle(Audioplayer_1595088649_988b9afffc activity) {
        activity.playbackHandle = null;
        return null;
    }

    static boolean access$2800() {
        return true;
    }

    // Whether the cached file of the given name exists on the device.
    static boolean cachedFileExists(Audioplayer_1595088649_988b9afffc activity, String fileName) {
        // False when the cache service is unbound or the name is null or empty, so such records
        // count as having no file; otherwise the path comes from getItemPath.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getItemPath(fileName)).exists();
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Aligns a newly loaded playlist with the service, then hands it over. If the service's list
     * differs in content from activity.playlist and has a different id, nothing happens and the
     * service keeps its list. For the same id, the playing track's index is carried over. Once the
     * service has a list, the new list also takes its playback state. Finally the service gets the
     * new list with retries reset; that happens even when the service had no list.
     */
    static void syncServicePlaylist(Audioplayer_1595088649_988b9afffc activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                // Callers assign the new list to activity.playlist before calling, so this
                // compares the service's list with the new one, and the index work runs only when
                // they differ.
                if (!servicePlaylist.contentEquals(activity.playlist)) {
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched for in the new list, first by
                    // identity and then by URI. Example: if the playing item was at 3 and now sits
                    // at 5, the search returns 5. An index that isValidIndex rejects leaves the
                    // new list's current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list copies the service's playback state, so rows show the right play or
                // pause status.
                playlist.state = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.retryCount = 0;
        }
    }

    static boolean access$3600() {
        return false;
    }

    static boolean access$4000() {
        return true;
    }

    static boolean access$4400() {
        return false;
    }

    static int clearPermissionRequestCode(Audioplayer_1595088649_988b9afffc activity) {
        activity.permissionRequestCode = -1;
        return -1;
    }

    static int clearPermissionRequestPosition(Audioplayer_1595088649_988b9afffc activity) {
        activity.permissionRequestPosition = -1;
        return -1;
    }

    /**
     * Resets the track-info scroll offset to 0 and returns it; the next two helpers clear the
     * pending item and the running task in the same way.
     */
    static int resetTrackInfoScroll(Audioplayer_1595088649_988b9afffc activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem finishTrackInfoRequest(Audioplayer_1595088649_988b9afffc activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audioplayer_1595088649_988b9afffc activity) {
        activity.metadataTask = null;
        return null;
    }

    /**
     * The seek bar is looked up again when onStop has cleared the cached field; then progress and
     * time text are zeroed.
     */
    static void resetProgress(Audioplayer_1595088649_988b9afffc activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTimeText("0:00");
    }

    static void startTimeBlink(Audioplayer_1595088649_988b9afffc activity) {
        if (activity.timeBlinkTimer != null) {
            activity.timeBlinkTimer.start();
        }
    }

    /**
     * Repaints both indicators from the effective modes, which put the saved preference first.
     */
    static void updateModeIndicators(Audioplayer_1595088649_988b9afffc activity) {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * The view is looked up once and cached; a layout without time_total makes this do nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * -1 means no suggested colour. Primary then comes from the toolbar theme when that attribute
     * resolves, and otherwise keeps its current value. Accent starts equal to primary and takes
     * the theme's secondary colour when the theme exists. Transport icons, the title and both time
     * texts get primary, and the shuffle and repeat indicators get accent.
     */
    private void applyToolbarColors(int suggestedColor) {
        if (suggestedColor == -1) {
            int usedToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (usedToolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, usedToolbarTheme));
            }
        } else {
            primaryColor = suggestedColor;
        }

        // The toolbar theme is resolved again here because the suggested-colour path above skips
        // the first lookup.
        accentColor = primaryColor;
        int usedToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (usedToolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, usedToolbarTheme),
                    primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Each tick toggles the current-time view, which makes the time blink while playback is
     * paused; stopTimeBlink forces it visible again.
     */
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Checks the item and hands it to SetRingtoneService. It needs mounted external storage, a
     * playlist, a valid index and an item that isn't a live stream. A ringtone also needs
     * telephony. Each failure shows its own long toast. The service gets the item, the playlist's
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony counts a missing TelephonyManager as present, so only a
                    // PHONE_TYPE_NONE device is refused here.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop doesn't clear it, so it survives a stop and
     * start.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks position as current in the local list. If the adapter has an item there and the
     * service is known, the service gets this playlist and its play action with TRACK_INDEX. The
     * position must be valid for both the playlist and the adapter.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            // Without a binding, the play intent itself is used to bind; onServiceConnected then
            // refreshes the UI, and bindingPending makes onStop unbind.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stops the blink and forces the time visible, since a tick may have left it hidden. It does
     * nothing until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if ((timeBlinkTimer != null) && (currentTimeView != null)) {
            timeBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * statusText is stored even when the view can't be found, so later comparisons with no_track
     * see the latest title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Starts a full rebuild. A PlaylistExpander with this screen's fixed id, automatic policy and
     * current modes is handed to the manager. PlaylistManager then gets EXPAND with the file,
     * title, description and type arrays and is asked to save the result to the JSON file. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1595088649_988b9afffc_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1595088649_988b9afffc/playlist_8";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The template playlist is handed over through the manager's static slot before the intent
        // goes out.
        Audioplayer_1595088649_988b9afffc_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1595088649_988b9afffc_track_files);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1595088649_988b9afffc_track_titles);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1595088649_988b9afffc_track_descriptions);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1595088649_988b9afffc_track_types);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595088649_988b9afffc_playlist.json");
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Pushes the service's position into the seek bar and time text, and reposts itself one second
     * later while the service reports playing. It stops once the seek bar is cleared in onStop or
     * playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getCurrentPosition();

                    // A -1 position is still passed to the seek bar, but the time reads 0:00.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. When playlist and service are both ready, a pending auto-play
     * track, or else the refresh flag for track 0, starts playback. It does so only if the service
     * is stopped, or paused on another playlist. The request is consumed even when nothing plays.
     * With neither request pending, it returns early.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1595088649_988b9afffc));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 2 with the service paused on this same list plays
                // nothing, and autoPlayTrack still returns to -1.
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (refreshPlaylistOnResume) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrackAt(0);
                }
            } else {
                return;
            }

            refreshPlaylistOnResume = false;
        }
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK live in the activity's getPreferences file.
     * PLAYLIST_MODE and REPEAT_MODE live in the getPrefs file.
     */
    private static final String
            LIST_INDEX = "listIndex",
            PLAYER_STATE = "playerState",
            CURRENT_TRACK = "currentTrack",
            PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The file name is fixed, so every screen that uses this name shares the saved modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev257677.app807177.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Effective repeat mode: the saved preference, then the playlist, then the service, then OFF.
     * getSavedRepeatMode defaults to OFF itself whenever prefs exist, so the later fallbacks apply
     * only when prefs are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();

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
     * Same order for shuffle: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();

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
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant;
     * the shuffle reader below behaves the same way.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible (reported as
     * -1), plus the playlist's state and current index. It runs in onPause and before a manual
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list with this playlist's id, whatever the play state; most
     * service-driven UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) the user must grant WRITE_SETTINGS in system settings; before that
     * it is granted at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then offers to open the system WRITE_SETTINGS screen for this
     * package with request code 50. onActivityResult resumes the request once the permission is
     * held. Declining or cancelling clears the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        permissionRequestCode = requestCode;
        permissionRequestPosition = position;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data URI names this package, so the settings screen opens on
                                // this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev257677.app807177"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                });
    }

    /**
     * One listener receives both OK and No and tells them apart by its which argument; back or
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String requestText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.no, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and other states count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists; otherwise progressPending defers this
     * until onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears any deferred start, so a spinner requested before the menu existed won't appear
     * late.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Shows pause only when asked to and the service holds this playlist; otherwise it shows play.
     * Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean usePauseButton) {
        boolean isPlayingThisList = usePauseButton && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fully resyncs the control bar with the service. With no seek bar nothing happens. If the
     * service is missing or plays another list, controls go to a disabled, zeroed no_track state
     * and rows are redrawn. Otherwise the bar spans the track duration, times are shown, the
     * updater is scheduled while playing, and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        // Looked up again each time because onStop sets the cached field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        } else if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when no view is cached or the title is
            // unset or still no_track, so an error or broadcast title already on screen stays.
            if ((trackTitleView == null)
                    || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int trackPosition = audioService.getCurrentPosition();

            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                setCurrentTimeText(TimeFormatter.format(trackPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalTime = audioService.getDuration();
            // A -1 duration shows as 0:00.
            setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags move playback, and only while the service plays this list; the time text
        // follows the drag whenever the service is known.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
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
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the current list through the manager's static slot, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1595088649_988b9afffc_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev257677.app807177.PlaylistManager.extra.FILENAME",
                "Audioplayer_1595088649_988b9afffc_playlist.json");
        Audioplayer_1595088649_988b9afffc_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for a null URI or one equal to lastBadUri; true otherwise.
     */
    private boolean differsFromLastHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadUri);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability is left to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the audio service with a START intent unless it is bound or binding. It then registers
     * the playback, ringtone and playlist-manager receivers, each only if not already registered;
     * onStop undoes each of these. onServiceConnected refreshes the bar again once a binding
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackType(this);

        // bindingPending stays set after connecting, so together with serviceBound it keeps repeat
        // starts from binding twice.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev257677.app807177.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are kept in fields so onStop can unregister the same instances.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever service reference is held now; without one it shows the idle state.
        refreshPlaybackUi();
    }

    /**
     * Set whenever bindService is called and not cleared on connect, so onStop unbinds both
     * pending and finished bindings.
     */
    private boolean bindingPending = false;

    /**
     * Background pass that reconciles cache records with files on disk and with playback. For each
     * item that has a record, the downloaded flag is made to match whether the file exists and
     * preserve-files is on. With the service known, queued items are also started when
     * auto-download is on, and PLAYING or STREAMING marks are fixed to follow the service. The
     * result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1595088649_988b9afffc activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean synchronizeExisting = CacheSettings.isPreserveFilesEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in, so no item
                    // here counts as in playback.
                    AudioItem inPlaybackItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    // Cancellation is checked per item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean inPlayback = item.isSameAs(inPlaybackItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A flagged record loses its flag unless preserve-files is on and
                                // the file exists.
                                if (cacheItem.downloaded) {
                                    if (!(synchronizeExisting
                                            && Audioplayer_1595088649_988b9afffc.cachedFileExists(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // An unflagged DOWNLOADED record gains the flag when its file
                                    // is present and preserved, and otherwise drops back to NONE.
                                    if (synchronizeExisting
                                            && Audioplayer_1595088649_988b9afffc.cachedFileExists(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.ItemStatus status = cacheItem.status;

                                // A queued item is started only when it is downloadable and not a
                                // live stream.
                                if (autoDownload && (status == CacheItem.ItemStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.ItemStatus.PLAYING)
                                        || (status == CacheItem.ItemStatus.STREAMING))
                                        && (!isSamePlaylist || !inPlayback)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item in playback gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves its status alone.
                            if (isSamePlaylist && inPlayback) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled; continue skips
                    // records that need no change, so they don't set changed.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (synchronizeExisting
                                            && Audioplayer_1595088649_988b9afffc.cachedFileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (synchronizeExisting
                                            && Audioplayer_1595088649_988b9afffc.cachedFileExists(activity, cacheItem.fileName)) {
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
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task wasn't cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Saves an expandable playlist unless the manager is already saving. It also cancels any cache
     * sync, unbinds if a binding was requested, unregisters the three receivers, drops cached
     * views and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audioplayer_1595088649_988b9afffc_PlaylistManager.isBusySaving(this)) {
            this.savePlaylist();
        }

        // cancel(true) also interrupts the worker thread, and the loop in doInBackground polls
        // isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next update looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For an expandable list, this follows the manager's last status. After an expansion it
     * expands again; after a save it reloads the file with a one-day max age, 24*60*60*1000 =
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1595088649_988b9afffc_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Restores dialog texts, scroll, fetch item, title and menu flags from the bundle. It returns
     * true when a fetch was in progress, which onCreate uses to load the playlist with max age 0.
     */
    private boolean restoreStateFromBundle(Bundle savedInstanceState) {
        trackInfoShowing = savedInstanceState.getBoolean(SHOWINGTRACKINFO);
        lastBadUri = savedInstanceState.getString(LASTBADHTML);
        pendingTrackItem = savedInstanceState.getParcelable(TRACKITEMINTERNAL);
        boolean gettingInfo = (pendingTrackItem != null);

        title = savedInstanceState.getString(TRACKINTENTTITLE);
        album = savedInstanceState.getString(TRACKINTENTALBUM);
        artist = savedInstanceState.getString(TRACKINTENTARTIST);
        year = savedInstanceState.getString(TRACKINTENTYEAR);
        shoutcast = savedInstanceState.getString(TRACKINTENTSHOUTCAST);
        description = savedInstanceState.getString(TRACKINTENTDESCRIPTION);
        trackInfoScrollY = savedInstanceState.getInt(TRACKINTENTSCROLLY, 0);
        statusText = savedInstanceState.getString(STATUSTEXT);

        if (statusText != null) {
            this.setTrackTitle(statusText);
        }

        progressPending = savedInstanceState.getBoolean(STARTPROGRESSWHENACTIONREADY);
        needRefreshAction = savedInstanceState.getBoolean(NEEDREFRESHACTION);
        playlistExpandable = savedInstanceState.getBoolean(PLAYLISTEXPANDABLE);

        return gettingInfo;
    }

    /**
     * Inflates the control bar from its ViewStub, wires the buttons to onClick, sets up the list,
     * restores state and reads the auto-play extra. If the manager isn't already loading, an
     * expandable list is requested from the saved file, with the answer arriving by broadcast. A
     * fixed list is built straight from resources and shown. While the manager is busy, only the
     * flags are set and the spinner is shown during expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audioplayer_1595088649_988b9afffc_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't alter the RecyclerView's own size, so layout can skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            gettingInfo = this.restoreStateFromBundle(savedInstanceState);
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        refreshPlaylistOnResume = false;

        // A load already in progress will broadcast its result, so no second request is sent.
        if (!Audioplayer_1595088649_988b9afffc_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1595088649_988b9afffc_track_types,
                            R.array.Audioplayer_1595088649_988b9afffc_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age 0 when a track-info dialog was showing or being fetched, otherwise one
                // day in milliseconds.
                this.loadPlaylistFile((trackInfoShowing || gettingInfo)
                        ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1595088649_988b9afffc/playlist_8";

                expander = expander.fromResources(this,
                        R.array.Audioplayer_1595088649_988b9afffc_track_files,
                        R.array.Audioplayer_1595088649_988b9afffc_track_titles,
                        R.array.Audioplayer_1595088649_988b9afffc_track_descriptions,
                        R.array.Audioplayer_1595088649_988b9afffc_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();

                this.refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(this,
                                        R.array.Audioplayer_1595088649_988b9afffc_track_types,
                                        R.array.Audioplayer_1595088649_988b9afffc_track_files);
            }

            // An expansion in progress shows the spinner now, or as soon as the menu exists.
            if (Audioplayer_1595088649_988b9afffc_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may override them
        // later.
        applyToolbarColors(-1);
    }

    /**
     * DIALOG_TRACKINFO inflates a new track-info view each time it is created, and its OK and
     * cancel clear trackInfoShowing. DIALOG_METADATAPROGRESS is an indeterminate progress dialog;
     * cancelling it stops the fetch and removes the dialog so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACKINFO:
                // The field is replaced, so onPrepareDialog and onSaveInstanceState always read
                // the newest view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_METADATAPROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Does nothing once showTrackInfo has cleared the task.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_METADATAPROGRESS);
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
     * Runs before each showing of a managed dialog, so the real work is done here. For track info,
     * the title falls back to track_has_no_title, and each of artist, album, year, shoutcast and
     * description shows its heading, divider and text only when non-empty. For the progress
     * dialog, preparing is what starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                // Fills the view only while the flag says the dialog should be shown.
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText(((title != null) && (title.length() > 0)) ? title : this.getString(R.string.track_has_no_title));
                    }

                    View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((artist != null) && (artist.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(artist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoHeading = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((album != null) && (album.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(album);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoHeading = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((year != null) && (year.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(year);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((shoutcast != null) && (shoutcast.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(shoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((description != null) && (description.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(description);
                            infoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it applies after the text has been laid out;
                            // a new track has offset 0, a restored dialog has its saved one.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_METADATAPROGRESS:
                // Live streams fetch through MetadataFetchTask unless their URI is lastBadUri, in
                // which case info shows with an empty result. Other items use AssetMetadataTask
                // for assets and StreamMetadataTask otherwise.
                AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.differsFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audioplayer_1595088649_988b9afffc_MetadataListener listener =
                                    new Audioplayer_1595088649_988b9afffc_MetadataListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        // Both non-live tasks report through the same listener for this item.
                        pendingTrackItem = item;
                        Audioplayer_1595088649_988b9afffc_ExpandListener listener =
                                new Audioplayer_1595088649_988b9afffc_ExpandListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;

                            try {
                                String uri = item.uri;
                                // a restored request may come before an expandable playlist is loaded again
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                // The asset path is folder/uri when a folder is set; for example
                                // folder "audio" with uri "a.mp3" gives "audio/a.mp3", and an
                                // empty folder leaves the uri alone.
                                String realName = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + uri : uri;

                                AssetFileDescriptor afd = getAssets().openFd(realName);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioEx) {
                                // On failure the task and pending item are cleared and the dialog
                                // swap is posted to the handler, so there is no task left to wait
                                // for.
                                ioEx.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audioplayer_1595088649_988b9afffc_ShowTrackDialogRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, an error runnable is posted instead of a fetch.
                    handler.post(new Audioplayer_1595088649_988b9afffc_TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Updated by applyToolbarColors, which onCreate and onToolbarSwatchReady call.
     */
    private int primaryColor = -536870913, accentColor = -536870913;
    private AudioService audioService;
    private boolean serviceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Stores the fetch in progress, the dialog state and texts, and the menu and expansion flags,
     * so that onCreate and restoreStateFromBundle can rebuild them. The scroll offset is read from
     * the live dialog view only while it is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if ((pendingTrackItem != null)) {
            savedInstanceState.putParcelable(TRACKITEMINTERNAL, pendingTrackItem);
        }

        // Saved so the skip of a failing stream URI survives recreation.
        savedInstanceState.putString(LASTBADHTML, lastBadUri);
        savedInstanceState.putBoolean(SHOWINGTRACKINFO, trackInfoShowing);

        if (trackInfoShowing && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();

                savedInstanceState.putInt(TRACKINTENTSCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACKINTENTTITLE, title);
        savedInstanceState.putString(TRACKINTENTALBUM, album);
        savedInstanceState.putString(TRACKINTENTARTIST, artist);
        savedInstanceState.putString(TRACKINTENTYEAR, year);
        savedInstanceState.putString(TRACKINTENTSHOUTCAST, shoutcast);
        savedInstanceState.putString(TRACKINTENTDESCRIPTION, description);
        savedInstanceState.putBoolean(STARTPROGRESSWHENACTIONREADY, progressPending);
        savedInstanceState.putBoolean(NEEDREFRESHACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLISTEXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUSTEXT, statusText);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED adopt the manager's list, reapply the effective
     * modes, sync it with the service, refresh the list and indicators, and hand the list to the
     * service when it has none or one with the old id. LOADED also saves the list, resyncs the bar
     * and starts the blink if paused. NOT_LOADED runs a full expansion. An ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean loaded = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean notLoaded = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean saved = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean expanded = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean error = "com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc.PlaylistManager.broadcast.ERROR".equals(action);

            if (loaded) {
                // Computed before playlist is replaced, so the id check compares the service's
                // list with the old one.
                boolean playlistShouldChange = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audioplayer_1595088649_988b9afffc_PlaylistManager.getLoadedPlaylist();

                // A null result from the manager leaves the current list in place.
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audioplayer_1595088649_988b9afffc.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // syncServicePlaylist may already have handed the list over; this repeats it
                    // when the service had no list or one with the old id.
                    if (playlistShouldChange) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                    }
                }
            } else if (notLoaded) {
                // The saved file couldn't be used, so the list is rebuilt from resources.
                expandPlaylist();
            } else if (expanded) {
                boolean playlistShouldChange = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audioplayer_1595088649_988b9afffc_PlaylistManager.getLoadedPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audioplayer_1595088649_988b9afffc.this, playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistShouldChange) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            } else if (saved) {
            } else if (error) {
                // Local variable; the statusText field isn't touched here.
                String statusText = intent.getStringExtra(
                        "com.ixlerel.dev257677.app807177.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the string names no
                    // PlaylistStatus constant; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            boolean stateChanged = "com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED".equals(action);
            boolean positionChanged = "com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED".equals(action);
            boolean nowPlayingTextChanged = "com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            boolean trackChanged = "com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED".equals(action);
            boolean error = "com.ixlerel.dev257677.app807177.broadcast.ERROR".equals(action);

            if (stateChanged) {
                String stateName = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's text and the pause button, stops the blink and
                    // zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                        break;

                    // Playing does a full resync, which also schedules the once-a-second updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Stopped zeroes the bar and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn, so the adapter shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (error) {
                // An error message replaces the title; a missing message changes nothing.
                String errorText = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            } else if (positionChanged) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int trackPosition = intent.getIntExtra(
                            "com.ixlerel.dev257677.app807177.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
            } else if (trackChanged) {
            } else if (nowPlayingTextChanged) {
                // Empty text shows no_track. New text arriving while the service is stopped, with
                // a real title already shown, blanks the title instead.
                String text = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.NOW_PLAYING_TEXT");

                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and restoreStateFromBundle; a key must match in
     * both places for its value to come back.
     */
    final static String
            TRACKITEMINTERNAL = "GettingTrackInfo",
            SHOWINGTRACKINFO = "ShowingTrackInfo",
            TRACKINTENTSCROLLY = "TrackInfoScrollY",
            TRACKINTENTTITLE = "TrackInfoTitle",
            TRACKINTENTALBUM = "TrackInfoAlbum",
            TRACKINTENTARTIST = "TrackInfoArtist",
            TRACKINTENTYEAR = "TrackInfoYear",
            TRACKINTENTSHOUTCAST = "TrackInfoShoutcast",
            TRACKINTENTDESCRIPTION = "TrackInfoDescription",
            LASTBADHTML = "LastBad7Html", STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady",
            NEEDREFRESHACTION = "NeedRefreshAction",
            PLAYLISTEXPANDABLE = "PlaylistIsExpandable",
            STATUSTEXT = "StatusText";
    /**
     * Launch extras; onCreate reads AutoPlayTrack into autoPlayTrack.
     */
    final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack",
            EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Request codes for the three sound types, used for both the runtime permission request and
     * the stored pending request; onRequestPermissionsResult routes on them.
     */
    private static final int REQ_ALARM_SOUND_PERMISSIONS = 3,
            REQ_NOTIFICATION_SOUND_PERMISSIONS = 2, REQ_RINGTONE_PERMISSIONS = 1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1595088649_988b9afffc_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Keeps share as an always-shown action or removes it. Refresh is kept only when
     * needRefreshAction: its item is captured and any deferred progress starts. Otherwise
     * refreshItem is null, so later progress calls only set progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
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

        // The refresh item must be captured before startRefreshProgress, which expands it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                this.startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and stops the blink; audioService is set to null here rather than on
     * disconnect.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        timeBlinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands. Repeat entries
     * act only when there is a playlist. Share builds text and starts an ACTION_SEND chooser. Stop
     * sends the service's stop action. The shuffle entries aren't marked handled, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The position is saved first because the expanded list arrives later and
            // refreshAdapter restores from it.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's current track when there is one: listening_to
            // with its now-playing text, plus the URI when shareable. Otherwise it comes from the
            // list's current item, and failing both, from the app name.
            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if ((text != null) && (text.length() > 0)
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = Audioplayer_1595088649_988b9afffc.this.getString(R.string.listening_to,
                                text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // buildNowPlayingText wraps the result in listening_to.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying =
                            Audioplayer_1595088649_988b9afffc.this.getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        nowPlaying);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false, so super.onOptionsItemSelected also sees this item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Marked handled even when the service is unknown and no intent is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Records that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int menuItemId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the code, so the position comes from the pair stored by
     * requestRingtoneOrAlarm. The pair is cleared afterwards whatever the outcome, and a refusal
     * sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_NOTIFICATION_SOUND_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQ_ALARM_SOUND_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    /**
     * The item id carries the playlist position and the group id the action. Groups 1 to 4 and 6
     * match what onCreateContextMenu adds: ringtone, notification, alarm, share and track info.
     * The other groups play, pause, stop, restart, delete, download and cancel downloads. Each
     * known group returns true even when its action was skipped; other groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;

        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound types go through WRITE_SETTINGS first when it isn't held, and then through
                // the storage permission in requestRingtoneOrAlarm.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.requestRingtoneOrAlarm(REQ_RINGTONE_PERMISSIONS, position);
                        } else {
                            this.requestWriteSettingsPermission(REQ_RINGTONE_PERMISSIONS,
                                    position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            this.requestRingtoneOrAlarm(REQ_NOTIFICATION_SOUND_PERMISSIONS,
                                    position);
                        } else {
                            this.requestWriteSettingsPermission(REQ_NOTIFICATION_SOUND_PERMISSIONS,
                                    position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            this.requestRingtoneOrAlarm(REQ_ALARM_SOUND_PERMISSIONS, position);
                        } else {
                            this.requestWriteSettingsPermission(REQ_ALARM_SOUND_PERMISSIONS,
                                    position);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlaying = this.buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = Audioplayer_1595088649_988b9afffc.this.getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Setting the pending item and then showing the progress dialog is what starts the
                // fetch in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_METADATAPROGRESS);
                        }
                    }

                    handled = true;
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and, below, stop act only on the row that is current in the playing list.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isThisPlaylist = playlist.hasSameId(audioService.getPlaylist());

                        if (isThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isThisPlaylist = playlist.hasSameId(audioService.getPlaylist());

                        if (isThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Restarting the current track seeks to 0 and zeroes the cached size; any other
                // row only has its cached size zeroed, and only while the cache service is bound.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                        boolean changed = false;

                        if (isThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Without a bound cache service the delete goes out as an intent; otherwise it is
                // a direct call. The download cases below follow the same pattern.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent =
                                        new Intent("com.ixlerel.dev257677.app807177.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Download then play. A PLAY intent is built with this track, playlist id, manager
                // prefix and title, plus a PendingIntent that reloads the playlist JSON. It is
                // wrapped in its own PendingIntent and passed as the download request's autoplay
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh ids as request codes keep these PendingIntents from matching
                            // earlier ones built from equal intents.
                            int notificationId = IdGenerator.nextId();
                            Playlist playlistToSet = playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                    new Intent("com.ixlerel.dev257677.app807177.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE", 0);

                            if (playlistToSet != null) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_ID",
                                        playlistToSet.id);
                            }

                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1595088649_988b9afffc_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TITLE", title);
                            }

                            // The load intent lets the play request rebuild the playlist from its
                            // saved file.
                            Intent loadIntent =
                                    Audioplayer_1595088649_988b9afffc_PlaylistManager.newLoadIntent(this,
                                            "Audioplayer_1595088649_988b9afffc_playlist.json");

                            playIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            loadIntent,
                                            0)
                            );
                            // A null PendingIntent leads to the unable-to-start toast instead of a
                            // download.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    notificationId,
                                    playIntent,
                                    0);

                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent intent =
                                            new Intent("com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                } else {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Plain download: same guards as above, without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent =
                                        new Intent("com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancelling needs the bound cache service; with none, the entry does nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
            }
        }

        // Positions of -1 and unknown groups fall through to the base class.
        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and plays its current index, or 0 with no playlist.
     * Prev and next go to the service only while it plays this list; otherwise they move the
     * list's own cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Unlike playTrackAt, this doesn't bind when the service is unknown; nothing happens
            // until the connection exists.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.ixlerel.dev257677.app807177.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingThisPlaylist implies audioService is non-null, so the call below is
                // guarded.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The effective mode decides the toggle, so a saved preference counts even before
                // a playlist exists.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A mode outside the three cases leaves repeat unchanged.
                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected dispatches on. The ringtone entry needs telephony. An invalid position
     * yields an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony treats a missing TelephonyManager as present, so only phones with
            // PHONE_TYPE_NONE lose this entry.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 comes from the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. If
     * the permission is now held, the stored request resumes; otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1)
                        && (permissionRequestPosition != -1)) {
                    this.requestRingtoneOrAlarm(permissionRequestCode, permissionRequestPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Saving here stores the scroll position and current track before the activity can be stopped
     * or killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListPosition();

        retainingInstance = false;
    }

    /**
     * A main colour of -1 leaves the controls' background alone. The action colour is passed on,
     * and -1 there means the colours come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int actionColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColors(actionColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
