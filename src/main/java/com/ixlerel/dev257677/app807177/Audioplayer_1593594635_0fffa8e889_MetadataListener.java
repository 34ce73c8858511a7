/*
 * Forwards a fetch result for one item to the outer activity's static handlePlaylistResult. An
 * error never reaches the activity as a callback; at most the failing URL is stored in
 * lastBadHtml.
 */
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
		if (errorCode == MetadataFetchTask.ERROR_NO_STATISTICS_PAGE || errorCode == MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE) {
			outer.lastBadHtml = url;
		}
	}
}
