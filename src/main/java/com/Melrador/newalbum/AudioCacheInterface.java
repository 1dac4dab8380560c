/*
 * Callbacks a cache uses to report, for each source path, progress, status and whether the item
 * was merged. StatusListener hears status changes.
 */
package com.Melrador.newalbum;

/**
 * Changes a cache makes to its items.
 */
public interface AudioCacheInterface {

	interface StatusListener {
		void onStatusChanged(String fromPath, CacheItem.Status status);
	}

	void setItemProgress(String fromPath, int progress);

	void setItemStatus(String fromPath, CacheItem.Status status);

	void setItemMerged(String fromPath, boolean merged);
}
