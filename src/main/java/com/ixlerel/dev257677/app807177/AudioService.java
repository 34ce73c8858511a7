/*
 * Plays a Playlist's AudioItems in a foreground service driven by start intents for play, pause,
 * stop, previous and next, and reports each change as a local broadcast. startTrack builds a new
 * MediaPlayer per track from a bundled asset, from the cached file in AudioCacheService's
 * "audio_cache.dat" map, or from the remote uri, and prepares it asynchronously. onPrepared starts
 * it, onCompletion advances the playlist, and onError retries streams. setState is the single
 * point where the state changes: it copies the state into the playlist, moves the service into or
 * out of the foreground, and broadcasts. A static instance lets playlist managers hand in loaded
 * playlists, which are posted to the main thread.
 */
package com.ixlerel.dev257677.app807177;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String ACTION_PLAY = "com.ixlerel.dev257677.app807177.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlerel.dev257677.app807177.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlerel.dev257677.app807177.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.ixlerel.dev257677.app807177.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.ixlerel.dev257677.app807177.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev257677.app807177.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev257677.app807177.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev257677.app807177.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev257677.app807177.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.ixlerel.dev257677.app807177.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev257677.app807177.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.ixlerel.dev257677.app807177.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev257677.app807177.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev257677.app807177.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev257677.app807177.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev257677.app807177.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev257677.app807177.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev257677.app807177.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev257677.app807177.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * A stream gets this many restarts after errors before the failure is reported. A successful
     * prepare resets the count.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because playlist managers read it
     * from worker threads.
     */
    private static volatile AudioService instance;

    int retryCount;
    /**
     * Set after a transient focus loss paused playback, so that regaining focus restarts the
     * player.
     */
    private boolean resumeRequested;
    /**
     * Records a pause that arrived while the player was still preparing. onPrepared honours it
     * instead of starting.
     */
    private boolean pauseRequested;

    /**
     * Main-looper handler that brings results from worker threads back to the thread where the
     * player and the state are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Volatile because the title-reading thread compares it to learn whether its track is still
     * current.
     */
    private volatile AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * True when the current track is read from a remote uri. It decides whether errors are retried
     * and how the title is read.
     */
    private boolean streaming;
    /**
     * Taken from the last PLAY intent and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * Non-null while the service waits for a playlist manager to deliver this playlist. It is
     * paired with pendingTrackIndex.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Only a track paused by a transient loss resumes. A track the user paused stays
                // paused.
                if (resumeRequested && state == PlaybackState.Paused) {
                    startPlayer();
                }
                resumeRequested = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss also cancels any pending resume.
                resumeRequested = false;
                pause();
            } else if (state == PlaybackState.Playing) {
                // Transient loss: pause and resume when the focus comes back
                pause();
                // Set after the pause, and only when the track was playing, so a paused or
                // preparing track is not started later.
                resumeRequested = true;
            }
        }
    };

    /**
     * Called by the playlist managers (on their worker threads) with a playlist they have read.
     * Plays it if the service waits for this playlist to play a track after a download.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The instance is read once so it cannot become null between the check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Expanded playlists go through the same pending-playlist check as loaded ones.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // On Android O and later a channel must exist before the foreground notification. Low
        // importance keeps it silent and the badge is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so later playlist callbacks no longer reach this service. The wait
        // receiver is then unregistered and the player released.
        instance = null;
        clearPendingPlaylist();
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below keeps the system from restarting the service with a null intent,
        // which this call would not survive.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track starts only when the playlist actually moved. At the start of the list
            // nothing changes.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells Playlist.next this was a user skip. onCompletion passes AUTOMATIC
            // instead.
            if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful prepare ends an error streak, so a later drop gets the full set of retries
        // again.
        retryCount = 0;
        if (pauseRequested) {
            pauseRequested = false;
            setState(PlaybackState.Paused);
        } else {
            startPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist cannot advance, the service stops and ends itself.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only streams are retried, by rebuilding the player for the same item: three errors in a
        // row give three restarts, and the fourth reports failure. Asset and cached tracks fail at
        // once.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(currentItem);
        } else {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // -1 is an invalid index, so play(int) falls back to the current track or the first.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a playlist the service does not hold waits for it. Without an id, the
        // playlist already held is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // Nothing happens without a loaded, non-empty playlist, and no error is broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 while the current index is 2 plays track 2. If the current index
            // is also invalid, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same item already loaded is resumed when paused and left alone when playing or
        // preparing, so a repeated PLAY does not restart it.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                startPlayer();
            }
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // Any previous player is freed first, because only one MediaPlayer is kept.
        releasePlayer();
        currentItem = item;
        pauseRequested = false;
        boolean hasTitle = item.title != null && item.title.length() > 0;
        setNowPlayingText(hasTitle ? item.title : item.uri.substring(item.uri.lastIndexOf('/') + 1));
        // Sent before the player is built, so listeners hear about the new track even if it then
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        String assetPath = null;
        String source = null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist folder: folder "sounds" with uri "a.mp3"
                // opens "sounds/a.mp3".
                assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only an item marked downloaded in the "audio_cache.dat" map plays from its local
                // path. Everything else, including the case with no registered map, is streamed
                // from its uri.
                streaming = cache == null || !cache.isCached(item.uri);
                source = streaming ? item.uri : cache.getPath(item.uri);
                player.setDataSource(source);
            }
            setState(PlaybackState.Preparing);
            // Preparing completes in onPrepared or onError. The state is set first so a pause in
            // the meantime is deferred.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the source, such as a missing asset, stops the service and
            // broadcasts an error.
            fail();
            return;
        }

        // Live streams and items that already have a title are not probed for tags.
        if (!hasTitle && !item.type.isLiveStream()) {
            readTitle(item, assetPath, source, streaming);
        }
    }

    /**
     * Reads the title tag of a track that has none in the playlist, off the main thread.
     */
    private void readTitle(final AudioItem item, final String assetPath, final String source, final boolean remote) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    if (assetPath != null) {
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    } else if (remote) {
                        // Remote sources go through the overload that takes a header map, here an
                        // empty one.
                        retriever.setDataSource(source, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(source);
                    }
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    retriever.release();
                    // The identity check drops a title that arrives after the user moved to
                    // another track.
                    if (title != null && title.length() > 0 && item == currentItem) {
                        handler.post(new AudioServiceRunnable(AudioService.this, title));
                    }
                } catch (Exception e) {
                    // The track keeps the text it has
                }
            }
        }).start();
    }

    void onTitleRead(String title) {
        setNowPlayingText(title);
    }

    private void startPlayer() {
        // Focus is requested on every start or resume. The request result is not checked before
        // playing.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Pausing a stopped or already paused player does nothing. A preparing one is paused once
        // it is ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseRequested = true;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service once no clients remain bound.
        stopSelf();
    }

    private void fail() {
        // Stopping first removes the notification. nowPlayingText still names the failed track for
        // the message.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so other holders of the playlist can read it
            // without the service.
            playlist.state = newState;
        }
        // Stopped is the only state that gives up focus and removes the notification. Every other
        // state posts it again, so the icon and actions follow the state.
        if (newState == PlaybackState.Stopped) {
            audioManager.abandonAudioFocus(focusListener);
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // A stopped service does not repost its notification when only the text changes.
        if (state != PlaybackState.Stopped) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        }

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Paused shows the play action and can be swiped away, since it is not ongoing. Other
        // states show pause and stay ongoing.
        boolean paused = state == PlaybackState.Paused;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(getPlayerIntent())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused)
                .addAction(android.R.drawable.ic_media_previous,
                        getString(R.string.audio_notification_previous), getActionIntent(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_notification_play : R.string.audio_notification_pause),
                        getActionIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next,
                        getString(R.string.audio_notification_next), getActionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_notification_stop), getActionIntent(ACTION_STOP))
                .build();
    }

    private PendingIntent getActionIntent(String action) {
        // All four action intents share request code 0 but have different actions, so each gets
        // its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the player that owns the playlist, the way the players are opened with a track to play.
     */
    private PendingIntent getPlayerIntent() {
        Intent intent;
        // The playlist's player activity is reopened at the current track through "AutoPlayTrack".
        // Without one, the app's launcher activity opens.
        if (playlist != null && playlist.activityClassName != null) {
            intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * PLAY for a track of a playlist the service does not have (sent when a download completes):
     * asks the playlist's manager to load it and plays the track once it comes through onPlaylistLoaded.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // A newer wait replaces an older one and drops its receiver.
        clearPendingPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The manager's failure actions are built from the prefix: prefix "p." listens for
            // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A load intent that can no longer be sent is treated like a manager that could
                // not load the playlist.
                playlistNotLoaded();
            }
        }
    }

    private void playPendingPlaylist(Playlist loaded) {
        // Playlists with another id are ignored. If the index is out of range the wait stays
        // active, and nothing plays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(pendingTrackIndex)) {
            int index = pendingTrackIndex;
            clearPendingPlaylist();
            setPlaylist(loaded);
            play(index);
        }
    }

    private void playlistNotLoaded() {
        clearPendingPlaylist();
        // The error and the shutdown happen only when nothing is playing. A track already running
        // keeps playing.
        if (state == PlaybackState.Stopped) {
            Intent intent = new Intent(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_no_playlist));
            broadcast(intent);
            stopSelf();
        }
    }

    private void clearPendingPlaylist() {
        pendingPlaylistId = null;
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playlistNotLoaded();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the reference. Nothing plays until the next play call.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // Preparing is excluded, so position, duration and seeking are used only on a prepared
        // player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared track to ask.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The position is broadcast only when a track exists to seek in.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the shuffle mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumeRequested(boolean resumeRequested) {
        // A resume flag set here takes effect only on the next focus gain while the track is
        // paused.
        this.resumeRequested = resumeRequested;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
