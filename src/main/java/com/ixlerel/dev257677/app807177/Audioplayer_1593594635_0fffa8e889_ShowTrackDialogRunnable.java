/*
 * Shows the track-info dialog for an item with no fetched details. It removes dialog 3 and runs
 * the outer finish and clear helpers. It fills title and description from the item and blanks
 * artist, album, year and shoutcast. It then resets the scroll, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593594635_0fffa8e889_ShowTrackDialogRunnable implements Runnable {
	final Audioplayer_1593594635_0fffa8e889 outer;
	final AudioItem item;

	Audioplayer_1593594635_0fffa8e889_ShowTrackDialogRunnable(Audioplayer_1593594635_0fffa8e889 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Audioplayer_1593594635_0fffa8e889.finishTrackInfoRequest(outer);
		Audioplayer_1593594635_0fffa8e889.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1593594635_0fffa8e889.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
