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
   public final void onError(String errorMessage, int errorCode) {
      // only these error codes keep their message
      if (errorCode == -3 || errorCode == -1)
         player.lastBadHtml = errorMessage;
   }
}
