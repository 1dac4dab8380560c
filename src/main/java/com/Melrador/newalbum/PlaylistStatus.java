package com.Melrador.newalbum;

/**
 * What the playlist manager last did with the playlist, as kept in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * Each stage has an in-progress value followed by its result values.
	 */
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
