/*
 * Receives broadcasts but ignores them, because onReceive has an empty body.
 */
package com.ixlerel.dev257677.app807177;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
