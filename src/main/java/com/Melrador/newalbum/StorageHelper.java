/*
 * Tells whether external storage is mounted with read and write access.
 */
package com.Melrador.newalbum;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageHelper {

	private StorageHelper() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
