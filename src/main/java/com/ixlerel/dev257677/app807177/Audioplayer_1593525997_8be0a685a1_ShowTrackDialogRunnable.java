/*
 * Runnable that opens the track info dialog for an item with no fetched metadata. It closes the
 * progress dialog and clears the pending request and running task on the outer class. It fills
 * title and description from the item, leaves artist, album, year and shoutcast text empty, resets
 * the scroll offset and marks the dialog as showing before asking for it.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593525997_8be0a685a1_ShowTrackDialogRunnable implements Runnable {
   Audioplayer_1593525997_8be0a685a1_ShowTrackDialogRunnable(Audioplayer_1593525997_8be0a685a1 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audioplayer_1593525997_8be0a685a1.DIALOG_METADATAPROGRESS);
      Audioplayer_1593525997_8be0a685a1.finishTrackInfoRequest(this.outer);
      Audioplayer_1593525997_8be0a685a1.clearTrackInfoTask(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audioplayer_1593525997_8be0a685a1.resetTrackInfoScroll(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(Audioplayer_1593525997_8be0a685a1.DIALOG_TRACKINFO);
   }

   final Audioplayer_1593525997_8be0a685a1 outer;
   final AudioItem item;
}
