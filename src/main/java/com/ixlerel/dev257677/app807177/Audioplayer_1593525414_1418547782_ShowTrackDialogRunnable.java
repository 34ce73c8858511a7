/*
 * Runnable that shows the track-info dialog for an item without fetched metadata. It closes the
 * progress dialog, clears the pending-request state through the activity's helpers, fills the
 * title and description from the item, blanks the other fields and opens the dialog.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593525414_1418547782_ShowTrackDialogRunnable implements Runnable
{
   final AudioItem item;
   final Audioplayer_1593525414_1418547782 activity;

   Audioplayer_1593525414_1418547782_ShowTrackDialogRunnable(Audioplayer_1593525414_1418547782 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   final public void run() {
      this.activity.removeDialog(Audioplayer_1593525414_1418547782.DIALOG_METADATAPROGRESS);
      Audioplayer_1593525414_1418547782.finishTrackInfoRequest(this.activity);
      Audioplayer_1593525414_1418547782.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      // Artist, album, year and shoutcast are all emptied so that values left from an earlier
      // lookup do not carry over to this item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1593525414_1418547782.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audioplayer_1593525414_1418547782.DIALOG_TRACKINFO);
   }

}
