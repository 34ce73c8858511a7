/*
 * Removes the activity's DIALOG_METADATAPROGRESS dialog and shows a long toast saying the track
 * info could not be fetched. The stored activity serves as both the dialog owner and the toast
 * context.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class Audioplayer_1593526533_db1b83d296_TrackInfoErrorRunnable implements Runnable {
            @Override
            public final void run() {
                audioplayer.removeDialog(Audioplayer_1593526533_db1b83d296.DIALOG_METADATAPROGRESS);
                Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
final Audioplayer_1593526533_db1b83d296 audioplayer;

            Audioplayer_1593526533_db1b83d296_TrackInfoErrorRunnable(final Audioplayer_1593526533_db1b83d296 audioplayer) {
this.audioplayer = audioplayer;

}
}
