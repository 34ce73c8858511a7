/*
 * Opens the track info dialog for an item without any fetched metadata. It removes
 * DIALOG_METADATAPROGRESS, clears the pending request and task, and copies only the item's title
 * and description. The other fields are blanked. The activity and item are fixed at construction.
 */
package com.ixlerel.dev257677.app807177;

/** Shows the track dialog without fetched track info. */
final class Audioplayer_1593526533_db1b83d296_ShowTrackDialogRunnable implements Runnable {
            @Override
            public final void run() {
                audioplayer.removeDialog(Audioplayer_1593526533_db1b83d296.DIALOG_METADATAPROGRESS);

                Audioplayer_1593526533_db1b83d296.finishTrackInfoRequest(audioplayer);
                Audioplayer_1593526533_db1b83d296.clearTrackInfoTask(audioplayer);

                audioplayer.trackTitle = item.title;
                // Artist, album, year and the stream field are blanked so values from a previously
                // shown track do not carry over into this dialog.
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
                audioplayer.trackYear = "";
                audioplayer.trackShoutcast = "";
                audioplayer.trackDescription = item.description;
                Audioplayer_1593526533_db1b83d296.resetTrackInfoScroll(audioplayer);

                audioplayer.trackDialogShowing = true;
                audioplayer.showDialog(Audioplayer_1593526533_db1b83d296.DIALOG_TRACKINFO);
            }
final Audioplayer_1593526533_db1b83d296 audioplayer;

            final AudioItem item;

            Audioplayer_1593526533_db1b83d296_ShowTrackDialogRunnable(final Audioplayer_1593526533_db1b83d296 audioplayer, final AudioItem item) {
this.audioplayer = audioplayer;

                this.item = item;
            }
}
