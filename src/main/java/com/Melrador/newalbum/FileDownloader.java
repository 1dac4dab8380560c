/*
 * Runs queued download requests one at a time on the IntentService worker thread, reporting start,
 * progress, completion, cancellation and errors as local broadcasts that carry the request
 * intent's extras. onHandleIntent reads the request extras, then downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to Downloader together with a ProgressReporter.
 * Cancel intents are acted on in onStartCommand on the main thread. That is why fromUri,
 * timestamp, cancelled and reporter are volatile: the worker writes them while the main thread
 * reads or sets them.
 */
package com.Melrador.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This is an IntentService that downloads files.
 */
public class FileDownloader extends IntentService {

	/** Intent actions & extras */
	public static final String EXTRA_FROM_URI = "com.Melrador.newalbum.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.Melrador.newalbum.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.Melrador.newalbum.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.Melrador.newalbum.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Melrador.newalbum.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.Melrador.newalbum.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.Melrador.newalbum.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.Melrador.newalbum.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.Melrador.newalbum.extra.ERROR_MESSAGE";

	public static final String ACTION_CANCEL = "com.Melrador.newalbum.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.Melrador.newalbum.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.Melrador.newalbum.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.Melrador.newalbum.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.Melrador.newalbum.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.Melrador.newalbum.FileDownloader.broadcast.ERROR";

	/** Broadcast manager */
	LocalBroadcastManager broadcastManager;

	/** URI of file that is currently downloading */
	private volatile String fromUri;

	/** Intent timestamp of the currently downloading file */
	private volatile long timestamp;

	/** Indicates whether set to cancelled */
	private volatile boolean cancelled;

	/** Current progress reporter, null when not downloading */
	volatile ProgressReporter reporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, before any intent is handled, because every broadcast method and the
		// progress reporter send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raises both flags so that a running download's next progress callback returns true and
		// onHandleIntent skips the success broadcast.
		cancelled = true;
		if (reporter != null) {
			reporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancelling is handled in onStartCommand; the queued cancel intent is no request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which onStartCommand treats as matching any cancel
		// request for this URI.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			// Invalid data. Notify.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			// Null here means an IOException, and downloadFile has already broadcast that error
			// itself.
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// This is checked before the file result, so a cancelled download broadcasts nothing
			// more even if a file came back.
			if (cancelled) {
				// onStartCommand has notified the cancellation. It is not considered successful.
			} else if (file != null) {
				// Success! Notify.
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
	}

	/** Downloads file. */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

		if (fromUri == null || toPath == null) {
			return null;
		}

		// See if toPath is a file or directory
		File file = new File(toPath);

		// If toPath names an existing directory, the file name is guessed from the URI and the
		// file goes inside it; otherwise toPath is used as the file path itself.
		if (file.isDirectory()) {
			// Find a filename
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// An existing file is returned without downloading and without a DOWNLOADING broadcast, so
		// onHandleIntent still reports it as downloaded.
		if (!overwrite && file.exists()) {
			// File already exists and we're not overwriting it
			return file;
		}

		// Acquire wifi lock
		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the Wi-Fi radio active so it does not drop out during a long
		// transfer.
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, the single release in the finally block fully undoes
				// the acquire.
				wifiLock.setReferenceCounted(false);
				// A failed acquire is only logged, and the download goes on without the lock.
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// Broadcast initial
			String absolutePath = file.getAbsolutePath();
			broadcastDownloading(fromUri, absolutePath, intent);

			// Download file
			reporter = new ProgressReporter(fromUri, new Intent(intent));
			// The reporter is stored in the field before the transfer starts so that
			// onStartCommand and onDestroy can flag it mid-download; it gets its own copy of the
			// request intent.
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, reporter);

			return file;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			// Released only when held, which also covers an acquire that failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		// Notify download start
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		// Notify finished
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcast error notification */
	private void broadcastError(String fromUri, String message, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcast cancellation notification */
	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null && requestIntent.getExtras() != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// Timestamps match when either one is 0 or the cancel is not older than the
					// current request; with a current timestamp of 1000, a cancel stamped 900 is
					// ignored, while one stamped 1000 or 1200 cancels.
					boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

					// A null URI cancels whatever is running and an empty one cancels nothing; any
					// other URI must equal the current one and the timestamps must match.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
						cancelled = true;
						if (reporter != null) {
							reporter.cancelled = true;
						}
						// Reports the URI of the running request, which is still null if no
						// request has been handled yet.
						broadcastCancelled(this.fromUri, intent);
						this.stopSelf();
					}
				}
			}
		}

		// The cancel intent is still handed to the superclass, so it also enters the work queue
		// behind the current download.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Reports download progress */
	private final class ProgressReporter implements Downloader.ProgressListener {
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until this is called, totalBytes stays 0, so the threshold falls back to its 2 MB
			// floor and progress broadcasts report a total of 0.
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getUpdateThreshold() {
			// Update threshold of 5%, at least 2 MB
			return Math.max((int)(totalBytes*0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				// Notify progress
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			// Returns the cancel flag that onStartCommand or onDestroy sets, so the caller sees a
			// cancellation on its next progress call; no progress broadcast is sent once the flag
			// is set.
			return cancelled;
		}
	}

}
