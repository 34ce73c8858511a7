/*
 * Callback for one item's track-info request. When info arrives, it closes dialog 3, ends the
 * request and clears the task. It then fills the player's track-info fields from the item and from
 * the playlist info, resets the scroll and shows dialog 2.
 */
package com.ixlerel.dev257677.app807177;

final class ExpandListener implements ExpandCallback {
   final Audioplayer_1593523729_6f4727852d player;
   final AudioItem item;

   ExpandListener(Audioplayer_1593523729_6f4727852d player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(PlaylistInfo playlistInfo) {
      player.removeDialog(3);
      player.finishTrackInfoRequest();

      player.trackInfoTitle = item.title;
      // A null result still shows the dialog. In that case year, artist and album are set to empty
      // strings, so nothing is left over from an earlier track.
      if (playlistInfo != null) {
         // valid item/track info
         player.trackInfoYear = playlistInfo.year;
         player.trackInfoArtist = playlistInfo.artist;
         player.trackInfoAlbum = playlistInfo.album;
      } else {
         player.trackInfoYear = "";
         player.trackInfoArtist = "";
         player.trackInfoAlbum = "";
      }
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      player.resetTrackInfoScroll();

      player.showingTrackInfo = true;
      player.clearTrackInfoTask();

      player.showDialog(2);
   }
}
