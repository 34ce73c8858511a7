/*
 * Handles the outcome of a metadata lookup for one item. A result goes, with the item given at
 * construction, to the activity's static handler. An error whose code marks a missing page or one
 * that is not a statistics page stores the failing URL on the activity. Other error codes are
 * ignored.
 */
package com.ixlerel.dev257677.app807177;

/** Receives the metadata lookup result for an audio item. */
final class Audioplayer_1593526533_db1b83d296_MetadataListener implements MetadataFetchTask.PlaylistListener {
                @Override
                public final void onResult(final PlaylistResult result) {
                    Audioplayer_1593526533_db1b83d296.handlePlaylistResult(audioplayer, item, result);
                }

                @Override
                public final void onError(final String trackUrl, final int errorCode) {
                    if ((errorCode == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE) || (errorCode == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE)) {
                        audioplayer.failedTrackUrl = trackUrl;
                    }
                }

                Audioplayer_1593526533_db1b83d296_MetadataListener(final Audioplayer_1593526533_db1b83d296 audioplayer, final AudioItem item) {
this.audioplayer = audioplayer;

                    this.item = item;
                }
final Audioplayer_1593526533_db1b83d296 audioplayer;

                final AudioItem item;

                
}
