/*
 * Forwards a MetadataFetchTask result for one AudioItem to the owner's static
 * handlePlaylistResult. Only the two error codes meaning there is no usable statistics page record
 * the uri in owner.lastBadUri; any other code, such as a network error, is ignored.
 */
package com.ixlerel.dev257677.app807177;

final class Audioplayer_1595088649_988b9afffc_MetadataListener
	implements MetadataFetchTask.PlaylistListener {

	Audioplayer_1595088649_988b9afffc_MetadataListener(
			Audioplayer_1595088649_988b9afffc activity,
			AudioItem item) {

		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		
		Audioplayer_1595088649_988b9afffc.handlePlaylistResult(owner, audioItem, result);
	}

	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		case MetadataFetchTask.ERROR_NO_STATISTICS_PAGE:
		case MetadataFetchTask.ERROR_NOT_A_STATISTICS_PAGE:
			owner.lastBadUri = uri;
			break;
		}
	}
	
	final Audioplayer_1595088649_988b9afffc owner;
	final AudioItem audioItem;
}
