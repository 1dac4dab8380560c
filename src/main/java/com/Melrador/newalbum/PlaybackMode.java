package com.Melrador.newalbum;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
	/**
	 * STREAM is the default that PodcastPreferences falls back to.
	 */
	STREAM
}
