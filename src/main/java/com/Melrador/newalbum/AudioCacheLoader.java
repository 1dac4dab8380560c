/*
 * Runs on IntentService's worker thread. It reads the named cache file, registers the resulting
 * map with AudioCacheService under that name, and sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the merge-and-delete
 * flag back, so the receiver knows which request finished.
 */
package com.Melrador.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService and reports the result.
 */
public class AudioCacheLoader extends IntentService {

	static final String EXTRA_FILENAME = "com.Melrador.newalbum.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.Melrador.newalbum.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The result is part of the action string, so receivers filter for the outcome they want.
		Intent broadcast = new Intent("com.Melrador.newalbum.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag defaults to false when the request did not carry it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
