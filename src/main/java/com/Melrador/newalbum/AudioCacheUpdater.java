/*
 * Marks a finished download as kept and DOWNLOADED in a named cache file, then writes the file. It
 * uses the map registered with AudioCacheService if one exists, otherwise reads the file, and
 * starts an empty map when the file is missing. Like AudioCacheSaver it runs in the foreground. It
 * broadcasts SAVED or ERROR, carrying back the key, the path, the autoplay flag and any autoplay
 * PendingIntent.
 */
package com.Melrador.newalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 3;
	private static final String EXTRA_KEY = "com.Melrador.newalbum.extra.KEY";
	private static final String EXTRA_PATH = "com.Melrador.newalbum.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.Melrador.newalbum.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.Melrador.newalbum.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.cacheNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name is read from a different extra than AudioCacheLoader.EXTRA_FILENAME.
		String filename = intent.getStringExtra("com.Melrador.newalbum.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A registered map is updated in place, so memory and file agree. A map read here is
			// not registered and is dropped after the write.
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts a new map, so the first download creates the file.
					// Other read errors end in ERROR.
					map = new AudioCacheMap(null);
				}
			}
			// Only the file's name is stored, and getFilePath rebuilds the full path from it.
			// Example: path ".../audio_cache/1a2b_song.mp3" stores "1a2b_song.mp3".
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.Melrador.newalbum.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		// The request's extras go back in the result, so the receiver can act on the download
		// without its own record of the request.
		broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
