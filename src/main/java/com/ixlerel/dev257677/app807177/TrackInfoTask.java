package com.ixlerel.dev257677.app807177;

import android.os.AsyncTask;

/**
 * A task fetching the information the track-info dialog shows; the activity keeps the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
