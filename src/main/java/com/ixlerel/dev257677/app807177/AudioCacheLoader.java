/*
 * Runs each load request on the IntentService worker thread, one at a time. It keeps the running
 * request's CancelSignal in a volatile field so onDestroy, on the main thread, can cancel it. The
 * outcome is sent as a local broadcast whose action ends in the result word, carrying the
 * request's extras.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {

    private volatile CancelSignal cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Reading the volatile field once into a local keeps the check and the cancel on the same
        // object, even if the worker clears the field in between.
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
        String result;
        // Each request fills a fresh map, so a cancelled or failed load never touches a map
        // already registered.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheCapacity(), null);
        CancelSignal task = new CancelSignalImpl();
        cacheTask = task;
        try {
            cacheMap.load(this, filename, task);
            // load() returns early without error when cancelled, so cancellation is detected here,
            // after the call.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                // Registration happens only after a complete load.
                AudioCacheService.registerCache(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        cacheTask = null;

        // The action is the fixed prefix plus one of LOADED, CANCELLED, FILE_NOT_FOUND or ERROR,
        // for example "...AudioCacheLoader.broadcast.LOADED".
        Intent resultIntent = new Intent("com.ixlerel.dev257677.app807177.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request extras lets receivers tell which file name the result is for.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
