/*
 * Records one item as downloaded in a named audio cache. Each SET_DOWNLOADED request is checked
 * for a file name, key and path, then an AudioCacheMap is loaded, given the item's path, flag and
 * DOWNLOADED status, and saved again. IntentService queues the requests and runs them one at a
 * time on its worker thread. Before a request is queued, onStartCommand runs on the main thread
 * and can cancel the current load or save through the shared cacheTask signal. Each outcome is
 * sent as a local CANCELLED, ERROR or SAVED broadcast.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

   /**
    * Used both for the channel created in onCreate and for the notification built in
    * onStartCommand, so the notification lands in that channel.
    */
   private static String CHANNEL_ID = "audio_cache";
   private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

   private LocalBroadcastManager broadcastManager;
   /**
    * Signal of the load or save now running, or null; set on the worker thread and read on the
    * main thread, hence volatile.
    */
   private volatile CancelSignal cacheTask;
   /**
    * True once startForeground has been called, so the stopForeground paths reset it and skip the
    * call when it is false.
    */
   private boolean foreground;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   /**
    * Both broadcast helpers copy the request's extras so a receiver can match the broadcast to its
    * request.
    */
   private void sendCancelledBroadcast(Intent intent) {
      Intent cancelledIntent = new Intent();
      cancelledIntent.setAction("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.CANCELLED");
      cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
         cancelledIntent.putExtras(intent.getExtras());
      }
      broadcastManager.sendBroadcast(cancelledIntent);
   }

   private void sendErrorBroadcast(Intent intent) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
         errorIntent.putExtras(intent.getExtras());
      }
      broadcastManager.sendBroadcast(errorIntent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Notification channels exist only from API 26; this one is low importance with no badge,
      // lights or vibration, and is hidden on the lock screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         nm.createNotificationChannel(channel);
      }
   }

   @Override
   public void onDestroy() {

      // Stops a load or save still running when the service is torn down, such as after stopSelf
      // for a CANCEL.
      if (cacheTask != null) {
         cacheTask.cancel();
         cacheTask = null;
      }

      if (foreground) {
         stopForeground(true);
         foreground = false;
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Every early exit uses break handling, so control still reaches the stopForeground step at
      // the end.
      handling:
      if (intent != null) {

         final String action = intent.getAction();
         if ("com.ixlerel.dev257677.app807177.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.AUDIO_CACHE_FILENAME");
            // Each of the three extras must be non-null and non-empty; the first one that fails
            // ends the request with an ERROR broadcast.
            if (filename == null || filename.length() <= 0) {
               //Error
               sendErrorBroadcast(intent);
               break handling;
            }

            final String itemKey = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.KEY");
            if (itemKey == null || itemKey.length() <= 0) {
               //Error
               sendErrorBroadcast(intent);
               break handling;
            }

            final String sourcePath = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.PATH");
            if (sourcePath == null || sourcePath.length() <= 0) {
               //Error
               sendErrorBroadcast(intent);
               break handling;
            }

            AudioCacheMap cacheMap = new AudioCacheMap();
            // The signal is published before load so a CANCEL on the main thread can stop it.
            CancelSignal task = cacheTask = new CancelSignalImpl();
            try {
               cacheMap.load(this, filename, task);
               if (task.isCancelled()) {
                  sendCancelledBroadcast(intent);
                  cacheTask = null;
                  break handling;
               }

               cacheTask = null;
            } catch (FileNotFoundException ex) {
               // a missing cache file is not an error
            } catch (IOException ex) {
               //Error
               ex.printStackTrace();
               sendErrorBroadcast(intent);
               cacheTask = null;
               break handling;
            }

            // Set file | downloaded
            cacheMap.setPath(itemKey, sourcePath);
            cacheMap.setFlag(itemKey, true);
            cacheMap.setStatus(itemKey, CacheItem.ItemStatus.DOWNLOADED);

            if (filename != null && filename.length() > 0) {
               // A new signal is created for the save, so a cancel now stops the write.
               task = cacheTask = new CancelSignalImpl();
               try {
                  cacheMap.save(this, filename, task);
                  // A cancelled save sends CANCELLED in place of SAVED and leaves cacheTask set
                  // until onDestroy.
                  if (task.isCancelled()) {
                     sendCancelledBroadcast(intent);
                  } else {
                     cacheTask = null;

                     // Send finished broadcast
                     Intent savedIntent = new Intent();
                     savedIntent.setAction("com.ixlerel.dev257677.app807177.AudioCacheUpdater.broadcast.SAVED");
                     savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     if (intent != null) savedIntent.putExtras(intent.getExtras());
                     broadcastManager.sendBroadcast(savedIntent);
                  }
               } catch (IOException ex) {
                  //Error
                  ex.printStackTrace();
                  sendErrorBroadcast(intent);
               }
            } else {
               //Error
               sendErrorBroadcast(intent);
            }

         } else if ("com.ixlerel.dev257677.app807177.AudioCacheUpdater.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

      // Leaves the foreground after every request, including invalid ones and CANCEL requests that
      // reach this queue.
      if (foreground) {
         stopForeground(true);
         foreground = false;
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                  .setContentTitle(getString(R.string.audio_notification_saving))
                  .setContentText("")
                  .setCategory(Notification.CATEGORY_SERVICE)
                  .setSmallIcon(R.drawable.ic_save_white_24dp)
                  .setShowWhen(false)
                  .build();
            // run as a foreground service while saving
            foreground = true;
            // On API 26 and later, every non-null request, CANCEL included, first puts the service
            // in the foreground with the saving notification.
            startForeground(NOTIFICATION_ID, notification);
         }

         final String action = intent.getAction();
         if (action != null && action.equals("com.ixlerel.dev257677.app807177.AudioCacheUpdater.action.CANCEL")) {
            // Cancel file save and stop service
            if (cacheTask != null) cacheTask.cancel();
            stopForeground(true);
            foreground = false;
            stopSelf();
         }
      }
      // The base class queues the intent for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
