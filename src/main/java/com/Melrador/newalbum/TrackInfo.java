package com.Melrador.newalbum;

/**
 * A track's tags.
 */
public class TrackInfo {
	/**
	 * Fields are null until set.
	 */
	public String artist;
	public String album;
	public String year;
}
