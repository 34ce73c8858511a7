/*
 * Downloads one URL per queued request into a file on the IntentService worker thread. Each step
 * is reported as a DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED local broadcast, which
 * also carries the request's own extras. onHandleIntent reads the extras, and downloadFile
 * resolves the target path, holds a Wi-Fi lock and hands the transfer to FileFetcher.fetch with a
 * ProgressListener. Cancel requests are matched in onStartCommand, on the main thread, against the
 * url and timestamp fields of the running download. A matching cancel sets volatile cancelled
 * flags, and the listener returns its flag from onProgress. broadcastManager is set in onCreate,
 * so every broadcast needs onCreate to have run.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URL of the download now being handled; it is written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String url;
    /**
     * Request timestamp of the current download, or 0 when the request had none; cancel requests
     * older than it are ignored.
     */
    private volatile long timestamp;
    /**
     * Service-wide cancel flag, reset at the start of each request and checked after downloadFile
     * returns to choose between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the running fetch, kept in a field so onStartCommand and onDestroy can set its
     * own cancelled flag.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Fetches a file from the specified url, writes it to the specified path, and sends local
     * broadcasts to indicate the start, progress and failure of the download.
     *
     * @param url                 The url to fetch the file from.
     * @param toPath              The path to which the file will be written. Note that this may be
     *                            a directory or a filename.
     * @param acceptHeader        The value of the Accept header to be sent in the HTTP request.
     * @param unacceptableMimeTypes   A {@link Collection} of mime types which should be rejected.
     * @param overwrite           If true, will overwrite files that exist. If false, will not download
     *                            the file if it already exists the corresponding path.
     * @param originalIntent      The intent initially received in onHandleIntent. If an extras
     *                            bundle is present in this intent, the keys and values of this
     *                            bundle will be added to every broadcast.
     * @return The file written to, or null if an error occurred.
     */
    private File downloadFile(
            String url,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            final Intent originalIntent) {
        File returnFile = null;
        if (url != null && toPath != null) {
            File downloadPath = new File(toPath);
            // A directory target gets a file name guessed from the URL, so TO_PATH may name either
            // a folder or the file itself.
            if (downloadPath.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null) {
                    // Only IOException is caught below, so this exception leaves downloadFile and
                    // onHandleIntent without any broadcast being sent.
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename)
                    );
                } else {
                    downloadPath = new File(downloadPath, filename);
                }
            }

            // An existing file is returned without fetching and without a DOWNLOADING broadcast,
            // and onHandleIntent then reports it as DOWNLOADED.
            if (!overwrite && downloadPath.exists()) {
                returnFile = downloadPath;
            } else {
                WifiManager.WifiLock wifiLock = null;
                try {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(
                            WifiManager.WIFI_MODE_FULL,
                            "SiteBuilder-FileDownloader"
                    );
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in the finally
                        // block frees it however many acquires happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquiring is unsupported, the error is only logged and the
                            // download goes ahead without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    String path = downloadPath.getAbsolutePath();

                    // Notify that we're starting
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.ixlerel.dev257677.app807177.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // The request extras go in first so the FROM_URI and TO_PATH put after
                        // them win; TO_PATH is the absolute path, including any guessed file name.
                        downloadingIntent.putExtras(originalIntent.getExtras());
                    }
                    downloadingIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Start progress listener
                    progressListener = new ProgressListener(url, new Intent(originalIntent));

                    // The listener is stored in the field before this call, so a cancel arriving
                    // during the transfer can flag it.
                    FileFetcher.fetch(url, downloadPath, acceptHeader, unacceptableMimeTypes,
                            progressListener);
                    // This is reached even when the fetch ended because of a cancel;
                    // onHandleIntent checks cancelled before it uses this result.
                    returnFile = downloadPath;
                } catch (IOException io) {
                    // An I/O failure becomes an ERROR broadcast carrying the exception message,
                    // and null is returned.
                    io.printStackTrace();
                    sendError(url, io.getMessage(), originalIntent);
                } finally {
                    // Because this runs in finally, the lock is dropped whether the fetch succeeds
                    // or throws.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return returnFile;
    }

    /**
     * This is sent from onStartCommand as soon as a cancel matches, and again from onHandleIntent
     * once the cancelled download returns.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        // Notify that we've cancelled
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * ERROR_MESSAGE holds the given text: either an IOException message or the invalid-parameters
     * string.
     */
    private void sendError(String fromUri, String errorMsg, Intent originalIntent) {
        // Notify that an error has occurred
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev257677.app807177.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so nothing can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any fetch still running so that its next progress callback reports the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand before being queued, so their
        // queued copy does nothing here.
        if ("com.ixlerel.dev257677.app807177.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears a cancel left over from an earlier request so it cannot stop this one.
        cancelled = false;
        this.url = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.ixlerel.dev257677.app807177.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.ixlerel.dev257677.app807177.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev257677.app807177.extra.OVERWRITE", true);
        if (url == null || toPath == null) {
            sendError(url, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
            // Cancel takes precedence, so a download that returned a file after being cancelled is
            // reported as CANCELLED, not DOWNLOADED.
            if (cancelled) {
                sendCancelled(url, intent);
            } else if (file != null) {
                // Notify success
                String exportPath = file.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(
                        "com.ixlerel.dev257677.app807177.extra.FROM_URI",
                        url
                );
                downloadedIntent.putExtra(
                        "com.ixlerel.dev257677.app807177.extra.TO_PATH",
                        exportPath
                );
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start request before the intent is queued, so a
        // cancel can reach a download the worker thread is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev257677.app807177.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.ixlerel.dev257677.app807177.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.ixlerel.dev257677.app807177.extra.TIMESTAMP", 0);
                    // A missing timestamp on either side counts as a match; otherwise the cancel
                    // must not predate the download. With a download stamped 1000, a cancel
                    // stamped 900 is ignored, while 1000 or 1200 applies.
                    boolean notBeforeDownload =
                            timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel with no FROM_URI cancels whatever is running, while an empty
                    // FROM_URI never matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.url) &&
                            notBeforeDownload)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast names the running URL from the field, not the URI sent in
                        // the cancel request.
                        sendCancelled(this.url, intent);
                    }
                }
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to FileFetcher for one download, it sends PROGRESS broadcasts with a copy of the
     * request intent's extras until it is cancelled.
     */
    final class ProgressListener implements FileFetcher.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread reads
         * it.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Returns the cancel flag to FileFetcher and sends no more broadcasts once the flag is
         * set.
         */
        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * The step is 5% of the total with a floor of 2097152 bytes: 100 MiB gives 5 MiB, while 10
         * MiB, or an unknown total of 0, gives 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            // Will send broadcasts every 5% of download
            // Minimum of 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * totalBytes stays 0 until this is called, so earlier progress broadcasts report a total
         * of 0 and the chunk size sits at its floor.
         */
        @Override
        public final void setTotalBytes(long bytes) { totalBytes = bytes; }
    }

    /**
     * Builds a PROGRESS broadcast with the byte counts as long extras, put after the request
     * extras so they override any copies there.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
            Intent originalIntent) {
        // Send progress broadcast
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.ixlerel.dev257677.app807177.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(
                "com.ixlerel.dev257677.app807177.extra.FROM_URI",
                fromUri
        );
        progressIntent.putExtra(
                "com.ixlerel.dev257677.app807177.extra.PROGRESS_BYTES",
                progressBytes
        );
        progressIntent.putExtra(
                "com.ixlerel.dev257677.app807177.extra.TOTAL_BYTES",
                totalBytes
        );
        broadcastManager.sendBroadcast(progressIntent);
    }
}
