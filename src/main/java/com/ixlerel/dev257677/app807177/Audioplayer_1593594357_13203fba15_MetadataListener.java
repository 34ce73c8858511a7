/*
 * Forwards a lookup result, together with the item given at construction, to the activity's static
 * handler. On a missing page or one that is not a statistics page it stores the failing URI in the
 * activity's lastBadHtml field. Other errors are ignored.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593594357_13203fba15_MetadataListener implements MetadataFetchTask.PlaylistListener
{
   final Audioplayer_1593594357_13203fba15 player;
   final AudioItem item;

   Audioplayer_1593594357_13203fba15_MetadataListener(final Audioplayer_1593594357_13203fba15 player, final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onResult(final PlaylistResult result)
   {
      Audioplayer_1593594357_13203fba15.handlePlaylistResult(this.player, this.item, result);
   }

   @Override
   public final void onError( final String uri, final int errorCode )
   {
      if (errorCode == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE || errorCode == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE)
         this.player.lastBadHtml = uri;
   }

}
