/*
 * Holds the artist, album and year read once from a retriever that the caller has already given a
 * data source; any tag the file lacks stays null.
 */
package com.ixlerel.dev257677.app807177;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track, as MediaMetadataRetriever reads them.
 */
final class PlaylistInfo {

    final String artist;
    final String album;
    final String year;

    PlaylistInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
