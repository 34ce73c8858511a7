/*
 * Fills and opens the track-info dialog for one item when no metadata has been fetched. When run,
 * it removes the DIALOG_TRACK_INFOGETTER dialog, ends and clears the pending track-info request,
 * and then shows DIALOG_TRACK_INFO.
 */
package com.ixlerel.dev257677.app807177;

final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1593526964_0c89067c19 player;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1593526964_0c89067c19 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override public void run() {
        player.removeDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER);
        Audioplayer_1593526964_0c89067c19.finishTrackInfoRequest(player);
        Audioplayer_1593526964_0c89067c19.clearTrackInfoTask(player);
        player.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so values from an earlier
        // track never reach this dialog.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1593526964_0c89067c19.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFO);
    }
}
