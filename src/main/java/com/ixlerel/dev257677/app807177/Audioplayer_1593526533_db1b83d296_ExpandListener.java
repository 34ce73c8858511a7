/*
 * Runs once track metadata arrives: it removes the activity's DIALOG_METADATAPROGRESS dialog,
 * fills the activity's track fields from the result and the item, and opens DIALOG_TRACKINFO. The
 * activity and item are fixed at construction. onTrackInfo writes into the activity's
 * package-visible fields before showDialog, so the dialog shown last reads the values just stored.
 */
package com.ixlerel.dev257677.app807177;

/** Shows the track dialog once the track info has been fetched. */
final class Audioplayer_1593526533_db1b83d296_ExpandListener implements ExpandCallback {
            @Override
            public final void onTrackInfo(final PlaylistInfo playlistInfo) {
                audioplayer.removeDialog(Audioplayer_1593526533_db1b83d296.DIALOG_METADATAPROGRESS);

                Audioplayer_1593526533_db1b83d296.finishTrackInfoRequest(audioplayer);

                audioplayer.trackTitle = item.title;
                // A null result still opens the dialog. Artist, album and year become empty
                // strings rather than keeping values left from an earlier track.
                if (playlistInfo != null) {
                    audioplayer.trackArtist = playlistInfo.artist;
                    audioplayer.trackAlbum = playlistInfo.album;
                    audioplayer.trackYear = playlistInfo.year;
                } else {
                    audioplayer.trackArtist = "";
                    audioplayer.trackAlbum = "";
                    audioplayer.trackYear = "";
                }
                audioplayer.trackShoutcast = "";
                audioplayer.trackDescription = item.description;
                Audioplayer_1593526533_db1b83d296.resetTrackInfoScroll(audioplayer);

                audioplayer.trackDialogShowing = true;

                Audioplayer_1593526533_db1b83d296.clearTrackInfoTask(audioplayer);
                audioplayer.showDialog(Audioplayer_1593526533_db1b83d296.DIALOG_TRACKINFO);
            }
Audioplayer_1593526533_db1b83d296_ExpandListener(final Audioplayer_1593526533_db1b83d296 audioplayer, final AudioItem item) {
this.audioplayer = audioplayer;

                this.item = item;
            }
final Audioplayer_1593526533_db1b83d296 audioplayer;

            final AudioItem item;

            
}
