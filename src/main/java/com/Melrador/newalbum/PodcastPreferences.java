/*
 * Reads the playback mode from the default shared preferences, with streaming as the default.
 */
package com.Melrador.newalbum;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlaybackMode getPlaybackMode(Context context) {
		// A stored name that matches no PlaybackMode constant makes valueOf throw
		// IllegalArgumentException.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playback_mode", PlaybackMode.STREAM.name()));
	}
}
