/*
 * Handles a failed track-info request on the player by closing dialog 3 and showing a long toast
 * saying the track info could not be read.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1593523729_6f4727852d player;

   TrackInfoErrorRunnable(Audioplayer_1593523729_6f4727852d player) {
      this.player = player;
   }

   @Override
   public final void run() {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
