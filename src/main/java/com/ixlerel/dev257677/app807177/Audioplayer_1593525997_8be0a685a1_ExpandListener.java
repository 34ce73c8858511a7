/*
 * Callback for a track-info request on Audioplayer_1593525997_8be0a685a1. When info arrives it
 * closes the progress dialog and clears the pending request. It copies the item's title and
 * description and any artist, album and year into the outer class's fields, then shows the track
 * info dialog.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593525997_8be0a685a1_ExpandListener implements ExpandCallback {
   Audioplayer_1593525997_8be0a685a1_ExpandListener(Audioplayer_1593525997_8be0a685a1 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(PlaylistInfo info) {
      this.outer.removeDialog(Audioplayer_1593525997_8be0a685a1.DIALOG_METADATAPROGRESS);
      Audioplayer_1593525997_8be0a685a1.finishTrackInfoRequest(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // A null result still opens the dialog. The three metadata fields become empty strings, so
      // no values from an earlier track remain.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audioplayer_1593525997_8be0a685a1.resetTrackInfoScroll(this.outer);
      this.outer.showingTrackInfo = true;
      Audioplayer_1593525997_8be0a685a1.clearTrackInfoTask(this.outer);
      this.outer.showDialog(Audioplayer_1593525997_8be0a685a1.DIALOG_TRACKINFO);
   }

   final Audioplayer_1593525997_8be0a685a1 outer;
   final AudioItem item;
}
