/*
 * Keeps one in-memory audio cache map as the current one and runs downloads, saves and loads by
 * starting helper services, then reacting to their local broadcasts. A static registry maps cache
 * filenames to maps, so a map can be found by name through getCache while a save or load for that
 * name is under way. Saving registers the map and starts AudioCacheSaver. The saver receiver then
 * clears savingFilename and starts any load that was waiting in pendingFilename. Downloads are
 * counted: queueDownload marks the item QUEUED, records its key as pending, increments
 * activeDownloads and makes the service foreground. Each terminal broadcast for a pending or
 * current-file key decrements the count, and at zero the service saves if lastChangeTime is newer
 * than lastSaveTime and leaves the foreground.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private SharedPreferences file that holds the not-found markers written by
     * markFileNotFound and read by loadIfNotMarked.
     */
    private static final String APP_PREFS = "AudioCacheService";
    /**
     * Each marker key is this prefix plus the cache filename, so a file named "a.dat" is marked
     * with the boolean key "notfound_a.dat" set to true.
     */
    private static final String PREF_FILE_NOTFOUND_PREFIX = "notfound_";

    /**
     * Capacity passed to every AudioCacheMap this service creates: the field initializer, onCreate
     * and switchCache.
     */
    static final int DEFAULT_CACHE_CAPACITY = 1024;

    /**
     * Handed to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose message names the target path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Built when the service object is constructed, before onCreate. Only the delete listener is
     * attached here; onCreate attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheCapacity(), deleteListener);
    /**
     * Static, so the registry outlives a single service instance within the process. It stays null
     * until the first registerCache call with a non-empty name, and until then getCache returns
     * null for every name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate. Every broadcast helper and the status listener send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or "" when none. saveCacheFor refuses a second save for
     * the same name, and the saver receiver only reacts to results for this name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load started by loadFile, or "" when none. loadFile skips a repeat request
     * for the same name, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR
     * results against it.
     */
    private String loadingFilename;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per download queued through queueDownload. Terminal events for pending or
     * current-file keys decrement it, clamped at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Attached to whichever map is current. Every status change stamps lastChangeTime, which makes
     * hasChangesSinceSave true. It then sends a STATUS_CHANGE broadcast with the status name and
     * item key, and forwards the change to callback when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Notify the callback, if any
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener callback;

    /**
     * Name of the file backing cacheMap. "" means no file has been chosen yet, a case
     * setCurrentFile handles by adopting the in-memory map under the new name.
     */
    private String currentFilename = "";
    /**
     * A load deferred until the running save finishes. The saver receiver starts it, and loadFile
     * clears it once that name has been requested.
     */
    private String pendingFilename = "";
    /**
     * Both timestamps are in milliseconds and start at 0, so hasChangesSinceSave stays false until
     * the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys with a download in flight. The set is created lazily in addPending and reset to null
     * whenever removal empties it, so null also means "no pending downloads".
     */
    private Set<String> pendingDownloads;

    static int getDefaultCacheCapacity() {
        return DEFAULT_CACHE_CAPACITY;
    }

    /**
     * Each call counts one more active download. Every call uses the same notification id, so
     * repeated calls keep a single ongoing notification rather than stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the specified cache with the given name so that the cache becomes
     * accessible via static getCache(String) call.
     * To unregister, make map param null.
     * @param filename Name of cache.
     * @param map AudioCacheMap instance.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry, so registerCache("a",
        // null) unregisters "a", while registerCache("a", m) adds or replaces it.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Static getter to access an arbitrary registered cache.
     * @param filename Name of cache to access.
     * @return AudioCacheMap instance if registered with the given name. Otherwise null.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, and for every name while the registry has not
        // been created yet.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the three outcomes of a save. Each one acts only when the filename matches
     * savingFilename, so a late result from an earlier save is ignored. Each one then clears
     * savingFilename and starts the load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChangesSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name lets a later save of the same file pass the duplicate
                    // check in saveCacheFor.
                    savingFilename = ""; // Once it passed, the filename is not valid anymore

                    // A load requested while the save was running is started only now, after the
                    // save has finished.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // loadFile clears pendingFilename only when it actually starts the load.
                        // Clearing it here also drops the request when that file is already
                        // loading.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // This error broadcast carries no message and an empty FILE extra, since the
                    // failure belongs to the whole cache file and not to one item.
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two paths. A merge-and-delete load, as started by loadIfNotMarked, folds another
     * file's map into the current one and deletes that file. A normal load adopts the loaded map
     * only when it is for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // loadIfNotMarked is the caller in this class that sets MERGE_AND_DELETE;
                    // loadFile leaves it out, so it defaults to false.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean doBroadcast = false;

                        // The current file is never merged into itself, and nothing happens unless
                        // a map has been registered under the loaded name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // The adopted map takes over this service's listeners, so its
                                // deletes and status changes reach the broadcasts here.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;

                                // The items of the map in use are merged into the loaded map,
                                // which then becomes current. The check skips the merge when both
                                // references are the same map.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                // Re-registers under currentFilename so getCache(currentFilename)
                                // returns the map now in use. The entry for the merged file is
                                // removed below.
                                registerCache(currentFilename, cacheMap);

                                // The merged cache file is not needed anymore
                                File fileStreamPath = getFileStreamPath(filename);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    // Deletion goes through FileDeleteTask, and only a failure is
                                    // reported, as an ERROR broadcast naming the absolute path.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(absolutePath, getString(R.string.unable_to_delete_file, absolutePath));
                                            }
                                        }
                                    }).execute(new String[] {absolutePath});
                                }

                                // Marking the file keeps loadIfNotMarked from asking the loader
                                // for it again after it has been merged and deleted.
                                markFileNotFound(filename);
                                removeCache(filename);
                                doBroadcast = true;
                            }
                        }

                        // The LOADED broadcast and the change stamp happen only when a map was
                        // actually merged.
                        if (doBroadcast) {
                            // There have been changes because the items were merged
                            lastChangeTime = System.currentTimeMillis();

                            // The broadcast names the merged file, not currentFilename.
                            broadcastLoaded(filename);
                        }

                        // The merge path never set loadingFilename, so it returns without clearing
                        // it.
                        return;
                    }

                    // A normal LOADED result for any file other than currentFilename is ignored.
                    if (filename.equals(currentFilename)) {
                        // keepCurrent is true, so the map in use is merged into the registered
                        // one. If no map is registered under this name, switchCache calls loadFile
                        // again. That call is skipped because loadingFilename still holds this
                        // name, which is why loadingFilename is cleared only afterwards.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // There have been changes because the items were merged
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                // Merge-and-delete loads report nothing. A missing file is only marked, so it is
                // not looked for again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound(filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete load is dropped silently and left unmarked, so a later
                // loadIfNotMarked call tries it again.
                if (mergeAndDelete) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra names the cache file that was current when queueDownload
     * queued the item. isCurrent means that file is still current. Otherwise an event is applied
     * to the map only when its key already exists there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }

            if ("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the key for the queued cache item
                String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");

                // Skip items that belong to neither the current cache file nor the loaded map
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH");
                    // This status change runs statusListener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE before the DOWNLOADING broadcast below.
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

                    // The key is recorded as pending here too. Since pendingDownloads is a set, a
                    // key already added by queueDownload is not added twice.
                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            else if ("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the key for the downloaded cache item
                String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Skip items that belong to neither the current cache file nor the loaded map
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH");
                        // The flag is set before the status so that listeners reacting to
                        // DOWNLOADED already see the item flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean launchPlayback = intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", false);
                        // Autoplay fires only when the AUTOPLAY flag is true and a PendingIntent
                        // was supplied. A PendingIntent that has been cancelled is ignored.
                        if (launchPlayback) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Read before the key is removed below, which would otherwise make
                        // isPending false.
                        boolean isPending = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isPending) {
                            // The clamp keeps extra terminal events from pushing the count
                            // negative. At zero the pending changes are saved, and
                            // stopForeground(true) removes the download notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued for another cache file is passed to AudioCacheUpdater with
                    // SET_DOWNLOADED so that file's data can record it. This runs even when the
                    // key also exists in the current map.
                    if (!isCurrent) {
                        // The item belongs to another cache file, let the updater store it there
                        String toPath = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev257677.app807177.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied, including the
                                // AUTOPLAY flag and intent. The three extras set below then
                                // override same-named entries.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev257677.app807177.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlerel.dev257677.app807177.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev257677.app807177.extra.PATH", toPath);
                            // startForegroundService is used because, from Android O on,
                            // background apps may not start services with plain startService. The
                            // started service must then call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update notification progress
                String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");

                // Skip items that belong to neither the current cache file nor the loaded map
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
                    // Both byte counts default to 0 when absent.
                    long progress = intent.getLongExtra("com.ixlerel.dev257677.app807177.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev257677.app807177.extra.TOTAL_BYTES", 0);
                    // Only the file name part of the target path is shown. For example
                    // "/files/cache/song.mp3" becomes "song.mp3"; '\\' is tried only when there is
                    // no '/'.
                    String displayName = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH");
                    if (displayName == null) {
                        displayName = "";
                    }
                    else {
                        int lastPathSeparator = displayName.lastIndexOf('/');
                        if (lastPathSeparator < 0) {
                            lastPathSeparator = displayName.lastIndexOf('\\');
                        }
                        if (lastPathSeparator >= 0) {
                            displayName = displayName.substring(lastPathSeparator + 1);
                        }
                    }

                    // Updates the shared builder and reposts under the foreground notification id,
                    // so the progress replaces the existing notification. For example total 8192
                    // and progress 2048 show a bar a quarter full.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(displayName)
                            .setProgress((int)total, (int)progress, false);

                    // The id of the updated notification
                    notificationManager.notify(R.id.audio_download_notification, builder.build());
                }

            }
            else if ("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update cache map
                String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");

                // Skip items that belong to neither the current cache file nor the loaded map
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
                    // The status is set for every matching key. Counter and pending bookkeeping
                    // apply only to current-file or pending keys.
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");

                // Skip items that belong to neither the current cache file nor the loaded map
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                    // With a message, a per-item ERROR broadcast carries both the message and the
                    // key. Without one, the generic broadcastError is sent, which names no item.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of SET_DOWNLOADED hand-offs, keyed by the KEY extra. It applies the
     * same pending and counter bookkeeping as the download receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.PATH");

                    boolean launchPlayback = intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", false);
                    // Autoplay is honoured only when this broadcast carries AUTOPLAY true and a
                    // PendingIntent.
                    if (launchPlayback) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending key also updates
                    // pendingDownloads and the active count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.KEY");
                // Cancellations and errors for keys that are not pending are ignored, so the count
                // changes only for downloads this service is tracking.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onCreate() {
        // The registration and setup below all run once per service instance, and onDestroy undoes
        // them.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If we are on Android Oreo or newer, set up the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration, so
            // progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensure cache exists
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheCapacity(), deleteListener);
        }
        // The status listener is attached here, not at field initialisation, because it sends
        // through localBroadcastManager, which only exists from this point.
        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.ERROR");
            // Broadcasts from this program add CATEGORY_DEFAULT. A filter matches only when it
            // contains every category the intent carries, so each filter declares it too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = ""; // Null not allowed here
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = ""; // Null not allowed here
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no broadcast is handled while the service is
        // being torn down.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save registers the map in the static registry, so the map stays reachable by
        // name after this service is gone. The saver's result is no longer received because the
        // saver receiver was unregistered above.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a still-registered map from calling back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action, so the intent and its action must not be null.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev257677.app807177.AudioCache.action.START")) {

        }
        else if (action.equals("com.ixlerel.dev257677.app807177.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename; if both are empty,
            // saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when a status change is newer than the
            // last completed save; otherwise it always runs.
            if (!intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.ixlerel.dev257677.app807177.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.ixlerel.dev257677.app807177.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.ixlerel.dev257677.app807177.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");
            queueDownload(fromUri,
                    intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.ixlerel.dev257677.app807177.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    private void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename.
        saveCacheFor(filename, cacheMap);
    }

    private void saveCacheFor(String filename, AudioCacheMap map) {
        // The save is skipped for an empty name, a null map, or a name already being saved. This
        // keeps two saver runs for one file from overlapping.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering first means getCache(filename) already returns the map when the saver
            // service starts.
            registerCache(filename, map);
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILENAME", filename);

            savingFilename = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String filename) {
        // A request for the name already loading is skipped. Unlike saving, the loader is started
        // with plain startService.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            // A deferred request for this same file is satisfied now, so the saver receiver will
            // not start it again.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * With a map registered under the name, that map is adopted, and when keepCurrent is true the
     * map in use is merged into it first. Without one, either the current map is kept
     * (keepCurrent) or a fresh map is made; it is registered under the name, and the file is
     * loaded. Example: switching to "b" with keepCurrent false and nothing registered gives an
     * empty map registered as "b" and starts a load of "b". The LOADED result then calls
     * switchCache("b", true) again.
     */
    private void switchCache(String filename, boolean keepCurrent) {
        AudioCacheMap localCacheMap = getCache(filename);
        if (localCacheMap == null) {
            // Instantiate the file-based cache, unless the current items are to be kept
            if (!keepCurrent || cacheMap == null) {
                cacheMap = new AudioCacheMap(getDefaultCacheCapacity(), deleteListener);
            }
            cacheMap.statusListener = statusListener;
            // Register the cache so that it can be found via getCache(String).
            registerCache(filename, cacheMap);

            loadFile(filename);
        }
        else {
            localCacheMap.deleteListener = deleteListener;
            localCacheMap.statusListener = statusListener;

            if (keepCurrent && cacheMap != null && localCacheMap != cacheMap) {
                localCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = localCacheMap;
        }

        // The name changes in both branches, after the map change, so currentFilename always
        // describes the map just installed.
        currentFilename = filename;
    }

    protected void removeCache(String filename) {
        // Removing a name that is not registered does nothing.
        if (cacheRegistry != null && filename != null && filename.length() > 0) {
            cacheRegistry.remove(filename);
        }
    }

    private void markFileNotFound(String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_FILE_NOTFOUND_PREFIX + filename, true);
                    // apply() writes the preference asynchronously and reports no failure.
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {
        // Saves the current map under currentFilename only when something changed since the last
        // save. saveCacheFor ignores the call when currentFilename is still "".
        if (hasChangesSinceSave()) {
            System.currentTimeMillis();
            saveCacheFor(currentFilename, cacheMap);
        }
    }

    // >> Public API

    public final void setCurrentFile(String filename) {
        // filename must not be null. An empty name does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Choosing the file already current does nothing.
                if (filename.equals(currentFilename)) {
                    return;
                }
                else {
                    // With no file chosen yet, the in-memory map, including any items recorded
                    // before a file was set, is carried into the new file by merging.
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        switchCache(filename, true);
                        return;
                    }
                    else {
                        // The outgoing file is registered and saved before switching, so its items
                        // are written under its own name. The new file then starts from its
                        // registered map or a fresh one, not from the old items.
                        registerCache(currentFilename, cacheMap);

                        saveCache(currentFilename);
                    }
                }
            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            switchCache(filename, false);
        }
    }

    public final void loadIfNotMarked(String filename) {
        // filename must not be null. The inner length check repeats the outer one.
        if (filename.length() > 0) {
            boolean isMarked = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    isMarked = prefs.getBoolean(PREF_FILE_NOTFOUND_PREFIX + filename, false);
                }
            }
            // Files marked not found and the current file are skipped. Otherwise the loader is
            // started with MERGE_AND_DELETE, whose LOADED result merges the file into the current
            // map and deletes it. loadingFilename is not set for this kind of load.
            if (!isMarked && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    public final String getCacheDirectory() {
        // Returns "" when there is no map.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Shorthand for queueDownload with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        final boolean overwrite = false;
        final boolean startPlayback = false;
        final PendingIntent autoplayIntent = null;

        return queueDownload(fromUri, overwrite, startPlayback, autoplayIntent);
    }

    /**
     * Queues a download, provided an {@code autoplayIntent} to hook the downloaded item up to
     * when the download completes. Makes the service foreground for the duration.
     *
     * @return boolean True upon success. If it returns false, we cannot start playback.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean startPlayback, PendingIntent autoplayIntent) {
        final String acceptHeader = "audio/*";
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        // A key already downloading is not queued again, and the call still reports success.
        if (isPending(fromUri)) {
            return true;
        }

        // The notification is built up front but is shown only once a download is actually queued.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite, a cached item whose file still exists is not downloaded
                // again. It is set READY and announced as ALREADY_IN_CACHE. If the recorded file
                // is missing, the code falls through and downloads it again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // Do not download again, simply broadcast an already cached event
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);

                        broadcastAlreadyCached(fromUri, path);

                        return true;
                    }
                }
                // This check comes after the cached case, so existing files are still served when
                // caching is disabled; only new downloads return false.
                if (!CacheSettings.isCacheEnabled()) {
                    return false;
                }
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                // Creates the cache directory and any missing parents before a target path is
                // generated inside it.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.ACCEPT_HEADER", acceptHeader);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY", startPlayback);
                // The filename in force at queue time travels with the download. The receiver can
                // then tell whether a result still belongs to the current file or must be handed
                // to AudioCacheUpdater.
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev257677.app807177.extra.OVERWRITE", overwrite);
                intent.putStringArrayListExtra("com.ixlerel.dev257677.app807177.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Counting the download and going foreground before the downloader starts gives
                // each queued download one increment, which its later terminal event balances.
                startForegroundNotification(notification);
                startService(intent);

                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Cancel a download using the passed-in fromUri key, if it is queued or in progress.
     *
     * @param fromUri String for the uri of the cache entry, which is also the item key.
     */
    public final void cancelDownload(String fromUri) {
        // A cancel request is sent only for items in QUEUED or DOWNLOADING. The outcome comes back
        // as a downloader CANCELLED broadcast.
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.ItemStatus status = cacheMap.getStatus(fromUri);
                if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.ixlerel.dev257677.app807177.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev257677.app807177.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * A cached file can be deleted on demand.
     * @param fromUri String for the uri of the cache entry, which is also the item key.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true whenever caching is enabled and the item is cached, even if the path is
        // empty or the deletion later fails. Failure is reported only through an ERROR broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheEnabled() && cacheMap.isCached(fromUri)) {
                final String deleteFile = cacheMap.getPath(fromUri);
                if (deleteFile != null && deleteFile.length() > 0) {
                    File file = new File(deleteFile);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // After a successful delete the flag is cleared and the status set
                                // back to READY, the same state a missing file gets below.
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);

                                    broadcastDeleted(fromUri, deleteFile);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deleteFile));
                                }
                            }
                        }).execute(new String[] {deleteFile});
                    } else {
                        // A record whose file is already gone is reset without starting a delete
                        // task or sending a DELETED broadcast.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Each accessor delegates to the current map. Without a map, getItem returns
     * CacheItem.empty(), the boolean getters return false, the path getters return "", and the
     * setters do nothing.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    /**
     * Setting a status through the map runs statusListener, so it also stamps lastChangeTime and
     * broadcasts STATUS_CHANGE.
     */
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    // << Public API

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangesSinceSave() {
        // The comparison is strict. A change and a save stamped in the same millisecond, for
        // example both at 1000, count as no change.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused both for the foreground notification and for progress updates, so
        // progress edits go to the same builder.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastDeleted(String fromUri, String deleteFile) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH", deleteFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage but without ERROR_MESSAGE. Receivers
     * can tell the two apart by whether that extra is present.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev257677.app807177.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev257677.app807177.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPending(String fromUri) {
        // Created only when needed; callers reset it to null once it becomes empty.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // False for a null key and whenever no downloads are pending.
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }
}
