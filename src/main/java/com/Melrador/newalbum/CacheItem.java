package com.Melrador.newalbum;

/**
 * What the cache knows of one URI: its downloaded file, its status and its playback position.
 */
public class CacheItem {

	/**
	 * Only the values listed here exist; code that switches on status has to handle each of them.
	 */
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/** Name of the downloaded file in the cache directory. */
	public String fileName;
	public Status status = Status.NONE;
	/** True while the downloaded file is kept in the cache. */
	public boolean kept;
	/** Stored playback position. */
	public int progress;

	/**
	 * A fresh item has no file, status NONE, is not kept and sits at position 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
