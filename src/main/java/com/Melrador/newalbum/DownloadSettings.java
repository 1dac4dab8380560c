package com.Melrador.newalbum;

/**
 * Whether tracks may be downloaded now.
 */
public final class DownloadSettings {

	/**
	 * Only static checks live here, so no instance is made.
	 */
	private DownloadSettings() {
	}

	/** Downloads go to external storage, so they need it mounted. */
	public static boolean canDownload() {
		return StorageHelper.isStorageAvailable();
	}
}
