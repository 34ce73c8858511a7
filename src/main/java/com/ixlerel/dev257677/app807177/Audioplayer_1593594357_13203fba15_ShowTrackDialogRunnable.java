/*
 * Shows the track info dialog (id 2) with no fetched metadata. It removes dialog 3, clears the
 * pending request and task, takes title and description from the item, and blanks artist, album,
 * year and the stream text.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593594357_13203fba15_ShowTrackDialogRunnable implements Runnable
{
   final Audioplayer_1593594357_13203fba15 player;
   final AudioItem item;

   Audioplayer_1593594357_13203fba15_ShowTrackDialogRunnable(final Audioplayer_1593594357_13203fba15 player, final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.player.removeDialog(3);
      Audioplayer_1593594357_13203fba15.finishTrackInfoRequest(this.player);
      Audioplayer_1593594357_13203fba15.clearTrackInfoTask(this.player);
      this.player.trackInfoTitle = this.item.title;
      // Blanking these fields keeps values from a previous track out of this dialog.
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.description;
      Audioplayer_1593594357_13203fba15.resetTrackInfoScroll(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }

}
