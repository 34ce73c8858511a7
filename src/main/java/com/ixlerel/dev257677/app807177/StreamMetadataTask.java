/*
 * Runs on the AsyncTask background thread and passes the result to the ExpandCallback on the main
 * thread. A runtime failure while reading yields null, so the callback must accept null.
 */
package com.ixlerel.dev257677.app807177;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class StreamMetadataTask extends TrackInfoTask<String, PlaylistInfo> {

    private final ExpandCallback callback;

    StreamMetadataTask(ExpandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read; the empty map sends no extra request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release runs in finally, so the retriever is freed whether reading succeeded or
                // threw.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        callback.onTrackInfo(info);
    }
}
