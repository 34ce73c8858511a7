/*
 * Puts fetched details for one item onto the outer activity. It removes dialog 3 and runs the
 * outer finish, reset and clear helpers. It copies artist, album and year from the result, or
 * blanks them when the result is null. It takes the title and description from the item, blanks
 * the shoutcast text, sets showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593594635_0fffa8e889_ExpandListener implements ExpandCallback {
	final Audioplayer_1593594635_0fffa8e889 outer;
	final AudioItem item;

	Audioplayer_1593594635_0fffa8e889_ExpandListener(Audioplayer_1593594635_0fffa8e889 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(PlaylistInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1593594635_0fffa8e889.finishTrackInfoRequest(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1593594635_0fffa8e889.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1593594635_0fffa8e889.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
