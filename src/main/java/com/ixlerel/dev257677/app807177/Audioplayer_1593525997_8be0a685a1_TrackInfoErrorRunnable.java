/*
 * Runnable that ends a failed track-info request: it removes the progress dialog and shows a long
 * toast saying the track info could not be retrieved.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer_1593525997_8be0a685a1_TrackInfoErrorRunnable implements Runnable {
   Audioplayer_1593525997_8be0a685a1_TrackInfoErrorRunnable(Audioplayer_1593525997_8be0a685a1 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audioplayer_1593525997_8be0a685a1.DIALOG_METADATAPROGRESS);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audioplayer_1593525997_8be0a685a1 outer;
}
