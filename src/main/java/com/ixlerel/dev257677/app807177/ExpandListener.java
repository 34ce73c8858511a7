package com.ixlerel.dev257677.app807177;

final class ExpandListener implements ExpandCallback {
   final Audioplayer_1593523729_6f4727852d player;
   final AudioItem item;

   ExpandListener(Audioplayer_1593523729_6f4727852d player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onExpanded(PlaylistInfo playlistInfo) {
      player.removeDialog(3);
      player.finishTrackInfoRequest();

      player.infoName = item.name;
      if (playlistInfo != null) {
         // valid item/track info
         player.infoTitle = playlistInfo.title;
         player.infoArtist = playlistInfo.artist;
         player.infoAlbum = playlistInfo.album;
      } else {
         player.infoTitle = "";
         player.infoArtist = "";
         player.infoAlbum = "";
      }
      player.infoDetails = "";
      player.infoDescription = item.description;
      player.applyTrackInfo();

      player.trackInfoVisible = true;
      player.prepareTrackInfoDialog();

      player.showDialog(2);
   }
}
