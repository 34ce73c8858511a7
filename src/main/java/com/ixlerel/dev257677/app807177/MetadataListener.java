/*
 * Passes the outcome of one item's metadata fetch back to the player. Results go to
 * handlePlaylistResult. Errors are dropped except for the two statistics-page codes, whose uri is
 * stored in lastBadHtml.
 */
package com.ixlerel.dev257677.app807177;

final class MetadataListener implements MetadataFetchTask.PlaylistListener {
   final Audioplayer_1593523729_6f4727852d player;
   final AudioItem item;

   MetadataListener(Audioplayer_1593523729_6f4727852d player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      player.handlePlaylistResult(item, result);
   }

   @Override
   public final void onError(String uri, int errorCode) {
      // only these error codes keep their uri
      if (errorCode == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE || errorCode == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE)
         player.lastBadHtml = uri;
   }
}
