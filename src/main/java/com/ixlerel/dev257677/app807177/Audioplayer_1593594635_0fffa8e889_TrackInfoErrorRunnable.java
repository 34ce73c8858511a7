/*
 * Removes dialog 3 on the outer activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.ixlerel.dev257677.app807177;

import android.widget.Toast;

final class Audioplayer_1593594635_0fffa8e889_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1593594635_0fffa8e889 outer;

	Audioplayer_1593594635_0fffa8e889_TrackInfoErrorRunnable(Audioplayer_1593594635_0fffa8e889 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
