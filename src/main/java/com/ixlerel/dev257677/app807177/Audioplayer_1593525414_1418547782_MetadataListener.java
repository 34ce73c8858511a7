/*
 * Forwards a stream-metadata lookup for one audio item to its activity. A result goes to the
 * activity's static handlePlaylistResult, and two specific error reasons store the failing uri in
 * the activity's lastBadHtml field.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593525414_1418547782_MetadataListener implements MetadataFetchTask.PlaylistListener
{
   final AudioItem item;
   final Audioplayer_1593525414_1418547782 activity;

   Audioplayer_1593525414_1418547782_MetadataListener(Audioplayer_1593525414_1418547782 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   final public void onResult( PlaylistResult result ) {
      Audioplayer_1593525414_1418547782.handlePlaylistResult(this.activity, this.item, result);
   }

   @Override
   final public void onError( String uri, int reason ) {
      // Only these two reasons record the uri; any other error is dropped without a callback to
      // the activity.
      if (reason == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE || reason == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE) {
         this.activity.lastBadHtml = uri;
      }

      return;
   }

}
