/*
 * Handles the tags fetched for one AudioItem. It removes the metadata-progress dialog and copies
 * the item's title and description into the owner's fields, along with the received artist, album
 * and year. It then runs the owner's static track-info helpers, sets trackInfoShowing and shows
 * the track-info dialog last.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1595088649_988b9afffc_ExpandListener
	implements ExpandCallback {

	Audioplayer_1595088649_988b9afffc_ExpandListener(
			Audioplayer_1595088649_988b9afffc activity,
			AudioItem item) {

		owner = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(PlaylistInfo info) {
		
		owner.removeDialog(Audioplayer_1595088649_988b9afffc.DIALOG_METADATAPROGRESS);
		Audioplayer_1595088649_988b9afffc.finishTrackInfoRequest(owner);
		
		owner.title = audioItem.title;
		
		// use the playlist info if we got any...
		if (info != null) {
			owner.artist = info.artist;
			owner.album = info.album;
			owner.year = info.year;
		} else {
			// With no tags, blanks overwrite whatever the previous track left in these fields.
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		
		owner.shoutcast = "";
		owner.description = audioItem.description;
		
		Audioplayer_1595088649_988b9afffc.resetTrackInfoScroll(owner);
		
		owner.trackInfoShowing = true;
		
		Audioplayer_1595088649_988b9afffc.clearTrackInfoTask(owner);
		
		owner.showDialog(Audioplayer_1595088649_988b9afffc.DIALOG_TRACKINFO);
	}
	
    final Audioplayer_1595088649_988b9afffc owner;
    final AudioItem audioItem;
}
