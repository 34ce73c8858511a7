/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * stored activity as context.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer_1593594357_13203fba15_TrackInfoErrorRunnable implements Runnable
{
   final Audioplayer_1593594357_13203fba15 player;

   Audioplayer_1593594357_13203fba15_TrackInfoErrorRunnable(final Audioplayer_1593594357_13203fba15 player)
   {
      this.player = player;
   }

   @Override
   public final void run()
   {
      this.player.removeDialog(3);
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
