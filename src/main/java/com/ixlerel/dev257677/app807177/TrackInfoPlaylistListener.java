/*
 * Passes each MetadataFetchTask playlist result, with the stored item, to handlePlaylistResult,
 * and records the URI of pages rejected as statistics pages.
 */
package com.ixlerel.dev257677.app807177;

final class TrackInfoPlaylistListener implements MetadataFetchTask.PlaylistListener {

    final Audioplayer_1593526964_0c89067c19 player;
    final AudioItem item;

    TrackInfoPlaylistListener(Audioplayer_1593526964_0c89067c19 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override public void onResult(PlaylistResult playlistData) {
        Audioplayer_1593526964_0c89067c19.handlePlaylistResult(player, item, playlistData);
    }

    @Override public void onError(String uri, int code) {
        // Only these two error codes store the URI in lastBadHtml. Every other code is ignored.
        if (code == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE || code == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE) {
            player.lastBadHtml = uri;
        }
    }
}
