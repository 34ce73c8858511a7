/*
 * Reads the podcast playback type from the default preferences, and falls back to STREAM when none
 * is stored; a stored name that matches no PlaybackType constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String KEY_PLAYBACK_TYPE = "podcast_playback_type";

    public static PlaybackType getPlaybackType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlaybackType.valueOf(prefs.getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
