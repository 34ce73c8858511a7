/*
 * Receives the outcome of a MetadataFetchTask for one item. A result goes with the item to the
 * outer class's handlePlaylistResult. An error only records the requested URI, and only for the
 * two statistics-page error codes.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593525997_8be0a685a1_MetadataListener implements MetadataFetchTask.PlaylistListener {
   Audioplayer_1593525997_8be0a685a1_MetadataListener(Audioplayer_1593525997_8be0a685a1 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult playlist) {
      Audioplayer_1593525997_8be0a685a1.handlePlaylistResult(this.outer, this.item, playlist);
   }

   @Override
   public final void onError(String reqUri, int errCode) {
      if(errCode == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE || errCode == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE) {
         this.outer.lastBadHtml = reqUri;
      }

   }

   final Audioplayer_1593525997_8be0a685a1 outer;
   final AudioItem item;
}
