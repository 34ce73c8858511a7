/*
 * Removes the owner's metadata-progress dialog and shows a long toast saying track info could not
 * be had, leaving the owner's track fields and trackInfoShowing as they were.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer_1595088649_988b9afffc_TrackInfoErrorRunnable
	implements Runnable {

	Audioplayer_1595088649_988b9afffc_TrackInfoErrorRunnable(
			Audioplayer_1595088649_988b9afffc activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(Audioplayer_1595088649_988b9afffc.DIALOG_METADATAPROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show(); // Toast: unable to get track info
	}

	final Audioplayer_1595088649_988b9afffc owner;
}
