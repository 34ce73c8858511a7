package com.ixlerel.dev257677.app807177;

final class Audioplayer_1593594635_0fffa8e889_MetadataListener implements MetadataFetchTask.PlaylistListener {
	final Audioplayer_1593594635_0fffa8e889 outer;
	final AudioItem item;

	Audioplayer_1593594635_0fffa8e889_MetadataListener(Audioplayer_1593594635_0fffa8e889 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(PlaylistResult playlist) {
		Audioplayer_1593594635_0fffa8e889.handlePlaylistResult(outer, item, playlist);
	}

	@Override
	public void onError(String url, int errorCode) {
		// remember the url only for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = url;
		}
	}
}
