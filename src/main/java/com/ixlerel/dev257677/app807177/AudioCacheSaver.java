/*
 * Writes one registered cache map per request on the IntentService worker thread and reports the
 * outcome as a local broadcast. On Android O and later it posts a notification and enters the
 * foreground before the request is queued. As in AudioCacheLoader, the running request's
 * CancelSignal sits in a volatile field so onDestroy can cancel the save.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered with AudioCacheService under a file name to that file and
 * broadcasts the result. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private volatile CancelSignal cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this happens before super queues the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // The notification is built for the "audio_cache" channel and uses a resource id as
            // its notification id.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A single read of the volatile field keeps the check and the cancel on the same signal.
        CancelSignal task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FILENAME");
        // ERROR is the default, so both an unregistered file name and a failed write are reported
        // as ERROR.
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap != null) {
            CancelSignal task = new CancelSignalImpl();
            cacheTask = task;
            try {
                cacheMap.save(this, filename, task);
                // save() returns quietly when cancelled, so the signal decides between CANCELLED
                // and SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            cacheTask = null;
        }

        // The action is the fixed prefix plus SAVED, CANCELLED or ERROR. The copied extras let
        // receivers match the result to the file name they asked for.
        Intent resultIntent = new Intent("com.ixlerel.dev257677.app807177.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
