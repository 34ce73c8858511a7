package com.ixlerel.dev257677.app807177;

final class Audioplayer15935259978be0a685a1Closure16 implements MetadataFetchTask.PlaylistListener {
   Audioplayer15935259978be0a685a1Closure16(Audioplayer_1593525997_8be0a685a1 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult playlist) {
      Audioplayer_1593525997_8be0a685a1.access$3300(this.outer, this.item, playlist);
   }

   @Override
   public final void onError(String reqUri, int errCode) {
      if(errCode == -3 || errCode == -1) {
         this.outer.lastBadHtml = reqUri;
      }

   }

   final Audioplayer_1593525997_8be0a685a1 outer;
   final AudioItem item;
}
