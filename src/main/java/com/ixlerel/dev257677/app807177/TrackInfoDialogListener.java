/*
 * Handles the ExpandCallback result for one item: it replaces DIALOG_TRACK_INFOGETTER with
 * DIALOG_TRACK_INFO after filling the player's track-info fields. Title and description always
 * come from the stored item. Only artist, album and year come from the callback.
 */
package com.ixlerel.dev257677.app807177;

final class TrackInfoDialogListener implements ExpandCallback {

    final Audioplayer_1593526964_0c89067c19 player;
    final AudioItem item;

    TrackInfoDialogListener(Audioplayer_1593526964_0c89067c19 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override public void onTrackInfo(PlaylistInfo trackInfo) {
        player.removeDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER);
        Audioplayer_1593526964_0c89067c19.finishTrackInfoRequest(player);
        player.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls, so the dialog still opens with
        // only the title and description.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1593526964_0c89067c19.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        // The task is cleared only after every field is set, just before the dialog is shown.
        Audioplayer_1593526964_0c89067c19.clearTrackInfoTask(player);
        player.showDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFO);
    }
}
