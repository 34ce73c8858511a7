/*
 * Runs on TrackInfoTask's background step to build a PlaylistInfo from one asset's metadata, then
 * hands the result to the ExpandCallback in onPostExecute. The retriever and the descriptor are
 * closed on every path.
 */
package com.ixlerel.dev257677.app807177;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from the asset file descriptor the caller opened, and closes it.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {

    private final ExpandCallback callback;

    AssetMetadataTask(ExpandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Any further ones passed in are neither used nor
        // closed.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new PlaylistInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on success and on failure. A failed release is logged and
            // does not stop the descriptor from closing.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        // The callback must handle a null info, which is what a failed read produces.
        callback.onTrackInfo(info);
    }
}
