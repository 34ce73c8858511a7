/*
 * Runs once track metadata arrives: it removes dialog 3, clears the activity's pending request,
 * fills the activity's trackInfo fields from the result and the item, and then shows dialog 2. The
 * activity and item are fixed at construction, and the showing flag is set before the dialog
 * opens.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593594357_13203fba15_ExpandListener implements ExpandCallback
{
   final Audioplayer_1593594357_13203fba15 player;
   final AudioItem item;

   Audioplayer_1593594357_13203fba15_ExpandListener(final Audioplayer_1593594357_13203fba15 player, final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final PlaylistInfo info)
   {
      this.player.removeDialog(3);
      Audioplayer_1593594357_13203fba15.finishTrackInfoRequest(this.player);
      this.player.trackInfoTitle = this.item.title;
      // With no metadata, artist, album and year are set to empty strings rather than left holding
      // another track's values.
      if (info != null)
      {
         this.player.trackInfoArtist = info.artist;
         this.player.trackInfoAlbum = info.album;
         this.player.trackInfoYear = info.year;
      }
      else
      {
         this.player.trackInfoArtist = "";
         this.player.trackInfoAlbum = "";
         this.player.trackInfoYear = "";
      }
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.description;
      Audioplayer_1593594357_13203fba15.resetTrackInfoScroll(this.player);
      this.player.showingTrackInfo = true;
      Audioplayer_1593594357_13203fba15.clearTrackInfoTask(this.player);
      this.player.showDialog(2);
   }

}
