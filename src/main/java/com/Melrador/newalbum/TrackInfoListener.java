package com.Melrador.newalbum;

/**
 * Receives a track's tags, or null when there are none.
 */
public interface TrackInfoListener {
	/**
	 * Implementations must accept a null argument.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
