/*
 * Runnable that closes the metadata progress dialog and shows a long toast saying track
 * information could not be obtained; it leaves every track-info field unchanged.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer_1593525414_1418547782_TrackInfoErrorRunnable implements Runnable
{
   final Audioplayer_1593525414_1418547782 activity;

   Audioplayer_1593525414_1418547782_TrackInfoErrorRunnable(Audioplayer_1593525414_1418547782 activity)
   {
      this.activity = activity;
   }

   @Override
   final public void run() {
      this.activity.removeDialog(Audioplayer_1593525414_1418547782.DIALOG_METADATAPROGRESS);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
