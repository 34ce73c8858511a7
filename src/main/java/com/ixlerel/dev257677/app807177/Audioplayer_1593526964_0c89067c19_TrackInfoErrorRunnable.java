/*
 * Removes the activity's DIALOG_TRACK_INFOGETTER dialog and shows a long toast reporting that the
 * track info could not be fetched, using the stored activity as context.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer_1593526964_0c89067c19_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1593526964_0c89067c19 player;

    Audioplayer_1593526964_0c89067c19_TrackInfoErrorRunnable(Audioplayer_1593526964_0c89067c19 player) {
        this.player = player;
    }

    @Override public void run() {
        player.removeDialog(Audioplayer_1593526964_0c89067c19.DIALOG_TRACK_INFOGETTER);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
