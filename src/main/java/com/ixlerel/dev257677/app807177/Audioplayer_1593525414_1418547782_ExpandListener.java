/*
 * Turns the result of a track-information lookup for one audio item into the activity's track-info
 * dialog. It closes the metadata progress dialog, copies the item's title and description and the
 * lookup's artist, album and year into the activity's fields, resets the dialog state through the
 * activity's static helpers, and then shows the dialog that reads those fields.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593525414_1418547782_ExpandListener implements ExpandCallback
{
   final AudioItem item;
   final Audioplayer_1593525414_1418547782 activity;

   Audioplayer_1593525414_1418547782_ExpandListener(Audioplayer_1593525414_1418547782 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   final public void onTrackInfo( PlaylistInfo info ) {
      this.activity.removeDialog(Audioplayer_1593525414_1418547782.DIALOG_METADATAPROGRESS);
      Audioplayer_1593525414_1418547782.finishTrackInfoRequest(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year set to empty strings.
      if (info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is cleared on every call, whatever the lookup returned.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1593525414_1418547782.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1593525414_1418547782.clearTrackInfoTask(this.activity);
      this.activity.showDialog(Audioplayer_1593525414_1418547782.DIALOG_TRACKINFO);
   }

}
