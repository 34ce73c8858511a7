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

    @Override public void onError(String message, int code) {
        if (code == -3 || code == -1) {
            player.lastBadHtml = message;
        }
    }
}
