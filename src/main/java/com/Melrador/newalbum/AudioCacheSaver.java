/*
 * Writes the map registered in AudioCacheService under the intent's file name to that file. It
 * runs as a foreground service with an ongoing notification while it works, and broadcasts SAVED
 * or ERROR with the file name.
 */
package com.Melrador.newalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of a cache service that runs in the foreground. */
	static Notification cacheNotification(Context context) {
		// AudioCacheSaver and AudioCacheUpdater both use this, on channel "audio_cache", with
		// different notification ids (2 and 3).
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground as soon as the service is created keeps it running while the queued
		// writes finish.
		startForeground(NOTIFICATION_ID, cacheNotification(this));
	}

	@Override
	public void onDestroy() {
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is also the result when nothing is registered under the name, and then no file is
		// written.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.Melrador.newalbum.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
