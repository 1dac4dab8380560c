/*
 * Keeps the maps of cached audio downloads for each cache file and runs saving, loading,
 * downloading and deleting through helper services, reporting each outcome as a local broadcast.
 * onStartCommand turns action intents into calls to saveCache, loadFile, queueDownload and
 * deleteCachedFile. Four inner receivers, registered in onCreate, take the replies from the
 * loader, saver, downloader and updater services. They update the active cacheMap, the set of
 * pending downloads and the name fields that track which file is saving or loading. A static
 * registry maps file names to maps through putCacheMap and getCacheMap, and unsaved changes are
 * found by comparing lastChangeTime with lastSaveTime. Each queued download raises activeDownloads
 * and keeps the service in the foreground; when the count falls back to zero, a changed map is
 * saved and the foreground state ends.
 */
package com.Melrador.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface by forwarding item getters and setters to cacheMap. When cacheMap
 * is null they fall back to an empty item, false or an empty string.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Preferences file that records cache files reported missing, one boolean per key formed from
	 * PREF_NOT_FOUND_PREFIX plus the file name.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

	// cache maps by file name
	private static Map<String, AudioCacheMap> cacheMaps;
	// the cache map for the current file
	AudioCacheMap cacheMap;

	/**
	 * onCreate registers each receiver only while its field is null, and onDestroy unregisters it
	 * and clears the field.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Stamped on each status change and after a load or merge finishes; lastSaveTime is stamped
	 * only when the saver reports SAVED.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Name of the file whose save is running, or empty. startSaver refuses a second save of this
	 * name, and saver replies count only when their name matches.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is running, or empty. Loader failures and cancels are reported
	 * only when they match it.
	 */
	private String loadingFileName;
	/**
	 * File to load once the running save reports back in any outcome; it is cleared as soon as
	 * that load starts.
	 */
	private String queuedFileName = "";
	/**
	 * Name under which cacheMap is registered and saved by saveIfChanged; empty when no file is
	 * selected.
	 */
	String currentFileName = "";

	/**
	 * Downloads handed to FileDownloader by queueDownload and not yet reported done, cancelled or
	 * failed; the service stays in the foreground while this is above zero.
	 */
	private int activeDownloads;
	/**
	 * Source URIs with a running download. The set is set back to null when it empties and is
	 * recreated by addPendingDownload.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * Created lazily by getNotificationBuilder and reused, so every progress update rewrites the
	 * same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional callback told about each status change after the STATUS_CHANGE broadcast has gone
	 * out.
	 */
	private AudioCacheInterface.StatusListener listener;

	/**
	 * Created in onCreate. All events leave through this local manager, so they stay inside the
	 * app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Dispatches on the intent action. DOWNLOAD and DELETE both read the source URI from FROM_URI.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless new
	 * start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		String filename;

		if(action.equals("com.Melrador.newalbum.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.Melrador.newalbum.AudioCache.action.SAVE_CACHE"))
		{
			filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
			// Example: a SAVE_CACHE intent without FILENAME while currentFileName is "album.dat"
			// saves "album.dat". If both are empty, the empty name reaches saveCache and
			// startSaver ignores it.
			if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;

			boolean onlyIfChanged = intent.getBooleanExtra("com.Melrador.newalbum.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save is started whether or not anything changed, subject
			// only to startSaver's own checks.
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.Melrador.newalbum.AudioCache.action.LOAD_CACHE"))
		{
			filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			loadFile(filename);
		}
		else if (action.equals("com.Melrador.newalbum.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.Melrador.newalbum.AudioCache.action.DOWNLOAD"))
		{
			String fromPath = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Melrador.newalbum.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Melrador.newalbum.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Melrador.newalbum.extra.AUTOPLAY_INTENT");
			// The boolean result is dropped here; callers learn the outcome from the DOWNLOADING,
			// DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts.
			queueDownload(fromPath, overwrite, autoplay,  autoplayIntent);
		}
		else if (action.equals("com.Melrador.newalbum.AudioCache.action.DELETE"))
		{
			// deleteCachedFile maps this source URI to its cached file through cacheMap.
			filename = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
			deleteCachedFile(filename);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles replies from AudioCacheLoader. A plain LOADED either activates the current file
	 * through selectCache or, for another file, only clears loadingFileName. A LOADED flagged
	 * MERGE_AND_DELETE folds the current map into the loaded one, deletes the loaded file and
	 * marks it not found. Flagged failures are not reported to listeners.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;
			if("com.Melrador.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					if(intent.getBooleanExtra("com.Melrador.newalbum.extra.MERGE_AND_DELETE", false))
					{
						// get cache map
						boolean delete = false;
						// For the current file a MERGE_AND_DELETE reply does nothing, because
						// delete stays false.
						if(!filename.equals(currentFileName))
						{
							// Only a map already registered under filename is merged; when none is
							// registered, the reply changes nothing and sends no broadcast.
							AudioCacheMap loadedMap = getCacheMap(filename);
							if(loadedMap != null)
							{
								if(loadedMap != null)
								{
									loadedMap.deleteListener = deleteListener;
									loadedMap.statusListener = statusListener;
									// The identity check stops a map from merging into itself.
									if(loadedMap != cacheMap && cacheMap != null)
										// merge previous cacheMap
										loadedMap.merge(cacheMap);
									// put back active cache map
									cacheMap = loadedMap;
									// The merged map is registered under currentFileName, not
									// filename, so the next save writes the merged entries to the
									// current file.
									putCacheMap(currentFileName, cacheMap);
								}

								// delete previous file
								File file = getFileStreamPath(filename);
								// getFileStreamPath resolves filename inside the app's private
								// files directory. Deletion runs on DeleteFileTask, and its result
								// is not used.
								String fullPath = file.getAbsolutePath();
								if(file.exists())
									new DeleteFileTask(new DeleteFileTask.Listener()
									{
										@Override
										public void onDeleted(boolean result)
										{
										}
									}).execute(fullPath);
								// mark as not found
								markNotFound(AudioCacheService.this, filename);
								// Dropping filename from the registry stops its old map from being
								// reused. A later selectCache for that name registers a fresh map
								// and starts a load.
								if(cacheMaps != null)
									cacheMaps.remove(filename);

								delete = true;
							}
						}

						if(delete)
						{
							// Stamping the change time makes hasUnsavedChanges true, so the next
							// saveIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFileName))
					{
						// This runs before loadingFileName is cleared. If no map is registered,
						// the loadFile call inside selectCache sees the same name and does not
						// start a second load; otherwise the entries gathered before the load
						// finished are merged into the loaded map.
						selectCache(filename, true);
						// A queued load of this same file is already satisfied, so it is dropped
						// instead of running after the next save.
						if(filename.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
					else if (filename.equals(loadingFileName))
					{
						// Another file's map is only registered by the loader, to be selected later.
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				// Replies for a name other than the tracked load are stale and are ignored.
				if(filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				// For a merge request a missing file is not an error; it is only recorded in
				// preferences.
				if(intent.getBooleanExtra("com.Melrador.newalbum.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				if(!intent.getBooleanExtra("com.Melrador.newalbum.extra.MERGE_AND_DELETE", false)
					&& filename != null && filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver. Each outcome counts only when its name matches
	 * savingFileName; it then clears that name and starts the queued load, so a queued load waits
	 * for the running save. Only SAVED advances lastSaveTime, so after a cancelled or failed save
	 * the map still counts as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;
			if("com.Melrador.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";

					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						// loadFile clears queuedFileName itself when the names match. The clear
						// below also drops a queued name that loadFile refused because that same
						// file was already loading.
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";

					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.Melrador.newalbum.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads passed on by FileDownloaderReceiver.
	 * SAVED fires the autoplay intent when asked and always reports DOWNLOADED. CANCELLED and
	 * ERROR send nothing and only settle the count for a pending key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.Melrador.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.Melrador.newalbum.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String filePath = intent.getStringExtra("com.Melrador.newalbum.extra.PATH");

					// check if need to autoplay
					boolean autoplay = intent.getBooleanExtra("com.Melrador.newalbum.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Melrador.newalbum.extra.AUTOPLAY_INTENT");
						// CanceledException is swallowed so the pending-set and count updates
						// below still run.
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Only keys still pending are counted in activeDownloads, so only they lower
					// it. A key already settled by FileDownloaderReceiver just gets the broadcast.
					if(isDownloadPending(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, filePath);
						activeDownloads--;
						// Example: two queued downloads give a count of 2. The first end event
						// leaves 1, and the second reaches 0, which saves a changed map and
						// removes the foreground notification.
						if(activeDownloads <= 0)
						{
							// fail safe if the downloads cancelled or errored out before
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if(activeDownloads <= 0)
					{
						// fail safe if the downloads cancelled or errored out before
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.Melrador.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.KEY");
				if(fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if(activeDownloads <= 0)
					{
						// fail safe if the downloads cancelled or errored out before
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles events from FileDownloader. An event is applied to cacheMap when its
	 * AUDIO_CACHE_FILENAME names the current file or the current map already holds the URI.
	 * DOWNLOADED, CANCELLED and ERROR each end a download, and the count is lowered only for the
	 * current file or a pending URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fromUri;
			String filePath;

			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.Melrador.newalbum.extra.AUDIO_CACHE_FILENAME");
			// AUDIO_CACHE_FILENAME is the currentFileName that queueDownload captured when the
			// download started. It differs from the current name once another file has been
			// selected.
			boolean currentFile = (cacheFile != null && cacheFile.equals(currentFileName));

			if ("com.Melrador.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(currentFile || cacheMap.hasItem(fromUri))
					{
						filePath = intent.getStringExtra("com.Melrador.newalbum.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// A set keeps one entry per URI, so a URI already added by queueDownload
						// is not counted twice here.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, filePath);
					}
				}
			}

			if ("com.Melrador.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					boolean done = false;
					if(currentFile || cacheMap.hasItem(fromUri))
					{
						filePath = intent.getStringExtra("com.Melrador.newalbum.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// check if need to autoplay
						boolean autoplay = intent.getBooleanExtra("com.Melrador.newalbum.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Melrador.newalbum.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// For the current file the download counts as done even if it is no longer
						// pending; for another file only a pending URI counts.
						if(currentFile || isDownloadPending(fromUri))
							done = true;

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, filePath);
						if(done)
						{
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								// fail safe if the downloads cancelled or errored out before
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// downloads for another cache file are recorded by AudioCacheUpdater
					if(!currentFile)
					{
						filePath = intent.getStringExtra("com.Melrador.newalbum.extra.TO_PATH");
						// The updater gets a request only when the cache file, key and stored path
						// are all present.
						if(cacheFile != null && !cacheFile.isEmpty() &&
							fromUri != null && !fromUri.isEmpty() &&
							filePath != null && !filePath.isEmpty())
						{
							Intent updateIntent = new Intent("com.Melrador.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
								updateIntent.putExtras(intent.getExtras());
							// The original extras are copied first so AUTOPLAY and AUTOPLAY_INTENT
							// travel with the request. The explicit puts that follow set the names
							// this request carries.
							updateIntent.putExtra("com.Melrador.newalbum.extra.AUDIO_CACHE_FILENAME", cacheFile);
							updateIntent.putExtra("com.Melrador.newalbum.extra.KEY", fromUri);
							updateIntent.putExtra("com.Melrador.newalbum.extra.PATH", filePath);
							// startForegroundService is used because from API 26 on, a plain
							// startService from the background can be refused.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.Melrador.newalbum.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(currentFile || cacheMap.hasItem(fromUri))
					{
						long downloaded = intent.getLongExtra("com.Melrador.newalbum.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.Melrador.newalbum.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.Melrador.newalbum.extra.TO_PATH");
						String filename = "";
						if(path != null)
						{
							// Example: TO_PATH "/data/cache/track1.mp3" shows "track1.mp3". A path
							// that uses only backslashes is split at its last backslash, and a
							// path with no separator is shown whole.
							int slash = path.lastIndexOf('/');
							if(slash < 0)
								slash = path.lastIndexOf('\\');
							filename = slash < 0 ? path : path.substring(slash + 1);
						}

						// setProgress takes ints, so the long byte counts are narrowed. Reusing
						// the startForeground id updates the foreground notification in place.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)total, (int)downloaded, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.Melrador.newalbum.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(currentFile || cacheMap.hasItem(fromUri))
					{
						// Unlike DOWNLOADED, a cancel leaves the cached flag unchanged and sends
						// no broadcast of its own.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if(currentFile || isDownloadPending(fromUri))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if(activeDownloads <= 0)
							{
								// fail safe if the downloads cancelled or errored out before
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.Melrador.newalbum.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra("com.Melrador.newalbum.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(currentFile || cacheMap.hasItem(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						String errorMessage = intent.getStringExtra("com.Melrador.newalbum.extra.ERROR_MESSAGE");
						// A message from the downloader goes out in the FILE extra through
						// broadcastErrorMessage; otherwise a generic ERROR with an empty FILE is
						// sent.
						if(errorMessage != null && errorMessage.length() > 0)
							broadcastErrorMessage(errorMessage);
						else
							broadcastError();
						if(currentFile || isDownloadPending(fromUri))
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads--;
							if(activeDownloads <= 0)
							{
								// fail safe if the downloads cancelled or errored out before
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up the notification channel, makes sure cacheMap is a real map rather than null or the
	 * EMPTY placeholder, and registers the receivers. Item calls can then write to a map before
	 * any file is selected.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// The channel id "audio_cache" must match the id given to NotificationCompat.Builder
			// in getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
			// Low importance with no lights, vibration, badge or lock-screen content keeps the
			// progress notification quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;

		if(downloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.Melrador.newalbum.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.Melrador.newalbum.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.Melrador.newalbum.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.Melrador.newalbum.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.Melrador.newalbum.FileDownloader.broadcast.ERROR");
			// Each filter adds CATEGORY_DEFAULT, so broadcasts carrying no category or only that
			// one are delivered.
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
		}
		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.Melrador.newalbum.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Melrador.newalbum.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Melrador.newalbum.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resetting the name at registration means no save counts as running for this
				// instance; saver replies are acted on only after this instance's own startSaver
				// sets a name.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.Melrador.newalbum.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.Melrador.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.Melrador.newalbum.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Melrador.newalbum.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.Melrador.newalbum.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Melrador.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Melrador.newalbum.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * The receivers are unregistered and savingFileName cleared before the final save, so
	 * startSaver accepts the current file and no reply to that save is handled here. The listeners
	 * are detached from cacheMap because the map can stay in the static registry after the service
	 * is gone.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save any unsaved changes
		saveIfChanged();
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance. Returning true from onUnbind asks
	 * the system for onRebind when clients bind again.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Saves the active map under the given name even when it is not currentFileName; startSaver
	 * also registers cacheMap under that name.
	 */
	void saveCache(String file)
	{
		startSaver(file, cacheMap);
	}

	/**
	 * Drops the active map when file is the current cache file. The map stays registered, so a
	 * save that is still pending finds it.
	 */
	void unloadCache(String file)
	{
		if(file != null && file.equals(currentFileName))
		{
			cacheMap = AudioCacheMap.EMPTY;
			currentFileName = "";
		}
	}

	/**
	 * Makes file the active cache. If no map is registered for it yet, a new map is registered
	 * and filled by an asynchronous load. Otherwise the registered map is reused. Either way the
	 * map optionally absorbs the current map's entries first.
	 */
	void selectCache(String file, boolean mergeCurrent)
	{
		AudioCacheMap loadedMap = getCacheMap(file);
		if(loadedMap == null)
		{
			AudioCacheMap currentMap = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			if(mergeCurrent && currentMap != null)
				cacheMap.merge(currentMap);
			cacheMap.statusListener = statusListener;
			putCacheMap(file, cacheMap);
			loadFile(file);
		}
		else
		{
			loadedMap.deleteListener = deleteListener;
			loadedMap.statusListener = statusListener;
			if(mergeCurrent && cacheMap != null && loadedMap != cacheMap)
				loadedMap.merge(cacheMap);
			cacheMap = loadedMap;
		}

		currentFileName = file;
	}

	/**
	 * Starts AudioCacheLoader unless the same file is already loading, and the reply arrives at
	 * AudioCacheLoaderReceiver. A different file replaces loadingFileName, after which failure
	 * replies for the earlier file are ignored.
	 */
	void loadFile(String file)
	{
		if(file != null && file.length() > 0 && !file.equals(loadingFileName))
		{
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.Melrador.newalbum.extra.FILENAME", file);
			loadingFileName = file;
			startService(loaderIntent);
			if(file.equals(queuedFileName))
				queuedFileName = "";
		}
	}

	/**
	 * Refuses an empty name, a null map or a name already being saved. A second save of the same
	 * file while one is running is dropped, not queued.
	 */
	private void startSaver(String file, AudioCacheMap map)
	{
		if(file != null && file.length() > 0 && map != null && !file.equals(savingFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// register the map under the file name before starting the saver
			putCacheMap(file, map);
			saverIntent.putExtra("com.Melrador.newalbum.extra.FILENAME", file);
			savingFileName = file;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * apply updates the preferences in memory at once and writes them to disk in the background,
	 * so isNotFound sees the flag right away.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false when nothing was recorded for filename. filename must not be null, because its
	 * length is read before any check.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		boolean notFound = false;

		if(filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if(preferences != null)
				notFound = preferences.getBoolean(PREF_NOT_FOUND_PREFIX + filename, false);
		}

		return notFound;
	}

	/**
	 * An empty or null path is ignored, and a null map removes the entry. The checks keep nulls
	 * out of ConcurrentHashMap, which rejects null keys and values.
	 */
	public static void putCacheMap(String filePath, AudioCacheMap cacheMap)
	{
		if (filePath != null && filePath.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(filePath, cacheMap);
				else
					cacheMaps.remove(filePath);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or when nothing is
	 * registered under filePath.
	 */
	public static AudioCacheMap getCacheMap(String filePath)
	{
		AudioCacheMap result = null;

		if (filePath != null && filePath.length() > 0 && cacheMaps != null)
			result = cacheMaps.get(filePath);

		return result;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or
	 * handed to FileDownloader. Returns false when cacheMap is null, the URI is empty or storage
	 * is unavailable. A cached file answers with ALREADY_IN_CACHE instead of a download.
	 */
	public boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean result = true;
		if(isDownloadPending(fromUri))
			return result;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// overwrite only skips this shortcut; the downloader is told OVERWRITE false in every
			// case.
			if (!overwrite && cacheMap.isFileCached(fromUri))
			{
				String filePath = cacheMap.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists())
				{
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Melrador.newalbum.extra.FROM_URI", fromUri);
					intent.putExtra("com.Melrador.newalbum.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(intent);
					return result;
				}
			}

			if(StorageHelper.isStorageAvailable())
			{
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

				File cacheDirectory = new File(cacheMap.getDirectory());
				cacheDirectory.mkdirs();

				// The new file name is stored before TO_PATH is read below, so the path points at
				// that file.
				String filename = cacheMap.createFileName(fromUri);
				cacheMap.setFileName(fromUri, filename);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.Melrador.newalbum.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.Melrador.newalbum.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				downloadIntent.putExtra("com.Melrador.newalbum.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.Melrador.newalbum.extra.AUTOPLAY", autoplay);
				// The current file name travels with the download so FileDownloaderReceiver can
				// tell whether the active file changed in the meantime.
				downloadIntent.putExtra("com.Melrador.newalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.Melrador.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					downloadIntent.putExtra("com.Melrador.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.Melrador.newalbum.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.Melrador.newalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The counter and foreground state are raised only here, where the download is
				// handed to FileDownloader, so the early returns leave nothing to undo.
				activeDownloads++;
				// Every queued download calls startForeground with the same id, so there is a
				// single notification that PROGRESS events then update.
				startForeground(R.id.audio_download_notification, notification);

				startService(downloadIntent);

				// Once the URI is marked pending, a repeated call returns early through
				// isDownloadPending.
				addPendingDownload(fromUri);
				return result;
			}
		}

		return false;
	}

	public boolean downloadFile(String fromPath)
	{
		return queueDownload(fromPath, false, false, null);
	}

	/**
	 * Returns true whenever the URI is marked cached, even when the path is empty or deletion
	 * later fails. The real outcome arrives as a DELETED or ERROR broadcast, and a file that is
	 * already gone is just unmarked without a broadcast.
	 */
	public boolean deleteCachedFile(final String fromPath)
	{
		boolean result = false;

		if (cacheMap != null && fromPath != null && fromPath.length() > 0 && StorageHelper.isStorageAvailable())
		{
			if(cacheMap.isFileCached(fromPath))
			{
				final String filePath = cacheMap.getFilePath(fromPath);
				if(filePath != null && filePath.length() > 0)
				{
					File file = new File(filePath);
					if(file.exists())
					{
						// The map is kept for the task, which may end after another file is active.
						final AudioCacheMap map = cacheMap;
						new DeleteFileTask(new DeleteFileTask.Listener()
						{
							@Override
							public void onDeleted(boolean result)
							{
								if (result)
								{
									map.setCached(fromPath, false);
									map.setStatus(fromPath, CacheItem.Status.READY);
									broadcastDeleted(fromPath, filePath);
								}
								else
								{
									broadcastError(fromPath, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
					}
					else
					{
						cacheMap.setCached(fromPath, false);
						cacheMap.setStatus(fromPath, CacheItem.Status.READY);
					}
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Given to each map this service creates or activates, so deletions a map performs itself are
	 * reported with the same DELETED and ERROR broadcasts as deleteCachedFile.
	 */
	private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onFileDeleted(final String fromPath, final String filePath, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(fromPath, filePath);
			else
				broadcastError(fromPath, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	@Override
	public void setItemProgress(String fromPath, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(fromPath, progress);
	}

	@Override
	public void setItemStatus(String fromPath, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(fromPath, status);
	}

	/**
	 * The merged flag is stored as the item's cached flag.
	 */
	@Override
	public void setItemMerged(String fromPath, boolean merged)
	{
		if (cacheMap != null)
			cacheMap.setCached(fromPath, merged);
	}

	/**
	 * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * broadcasts STATUS_CHANGE with the enum name and informs listener.
	 */
	private final AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener()
	{
		@Override
		public void onStatusChanged(String fromPath, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Melrador.newalbum.extra.STATUS", status.name());
			intent.putExtra("com.Melrador.newalbum.extra.FILE", fromPath);
			broadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(fromPath, status);
		}
	};

	/**
	 * With no active map an empty item is returned instead of null.
	 */
	public CacheItem getItem(String fromPath)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromPath);

		return CacheItem.empty();
	}

	public boolean hasItem(String fromPath)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(fromPath);

		return false;
	}

	public boolean isFileCached(String fromPath)
	{
		if (cacheMap != null)
			return cacheMap.isFileCached(fromPath);

		return false;
	}

	public String getFilePath(String fromPath)
	{
		if (cacheMap != null)
			return cacheMap.getFilePath(fromPath);

		return "";
	}

	/**
	 * Saves under currentFileName; when no file is current, the empty name makes startSaver do
	 * nothing.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Example: a change at time 1000 and a save completed at 900 give true. After SAVED at 1200 it
	 * is false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	final void broadcastSaved(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Melrador.newalbum.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	// the message is sent in the FILE extra
	final void broadcastErrorMessage(String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FILE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromPath, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FROM_URI", fromPath);
		intent.putExtra("com.Melrador.newalbum.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromPath, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FROM_URI", fromPath);
		intent.putExtra("com.Melrador.newalbum.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromPath, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Melrador.newalbum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Melrador.newalbum.extra.FROM_URI", fromPath);
		intent.putExtra("com.Melrador.newalbum.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set is created lazily because the receivers set it to null whenever it empties.
	 */
	private void addPendingDownload(String fromUri)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	boolean isDownloadPending(String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Builds once and returns the shared builder. Callers set content text and progress on it, so
	 * values from an earlier call remain unless replaced; queueDownload resets only the text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
