/*
 * Shows the track-info dialog for one AudioItem without any fetched tags. It removes the progress
 * dialog, runs the owner's request and task helpers, and takes title and description from the
 * item. It then blanks artist, album, year and shoutcast, resets the scroll, sets trackInfoShowing
 * and shows the dialog.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1595088649_988b9afffc_ShowTrackDialogRunnable
	implements Runnable {

	Audioplayer_1595088649_988b9afffc_ShowTrackDialogRunnable(
			Audioplayer_1595088649_988b9afffc activity,
			AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(Audioplayer_1595088649_988b9afffc.DIALOG_METADATAPROGRESS);
		Audioplayer_1595088649_988b9afffc.finishTrackInfoRequest(owner);
		Audioplayer_1595088649_988b9afffc.clearTrackInfoTask(owner);
		
		owner.title = audioItem.title;
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.shoutcast = "";
		owner.description = audioItem.description;
		
		Audioplayer_1595088649_988b9afffc.resetTrackInfoScroll(owner);
		
		owner.trackInfoShowing = true;
		owner.showDialog(Audioplayer_1595088649_988b9afffc.DIALOG_TRACKINFO);
	}

	final Audioplayer_1595088649_988b9afffc owner;
	final AudioItem audioItem;
}
