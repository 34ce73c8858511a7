/*
 * Shows the track-info dialog using only the item's title and description. It closes dialog 3,
 * ends the request and blanks the year, artist, album and shoutcast fields before showing dialog
 * 2.
 */
package com.ixlerel.dev257677.app807177;

final class ShowTrackDialogRunnable implements Runnable {
   final Audioplayer_1593523729_6f4727852d player;
   final AudioItem item;

   ShowTrackDialogRunnable(Audioplayer_1593523729_6f4727852d player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      player.removeDialog(3);
      player.finishTrackInfoRequest();
      player.clearTrackInfoTask();

      player.trackInfoTitle = item.title;
      player.trackInfoYear = "";
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;

      player.resetTrackInfoScroll();
      player.showingTrackInfo = true;
      player.showDialog(2);
   }
}
