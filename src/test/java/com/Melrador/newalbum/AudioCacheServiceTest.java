/*
 * Tests AudioCacheService against a real HTTP server on the loopback address that serves
 * FileDownloaderTest.AUDIO for every path. Requests go in as start intents built from the action
 * and extra prefixes, results come back as local broadcasts recorded by one listener, and
 * Host.pump runs before a test awaits a broadcast. The tests cover downloads and their status
 * order, foreground notification handling, deletion, saving and loading named cache files, merging
 * files, and downloads that finish after the cache file has changed.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every broadcast action; the listener and statuses append the suffix.
	 */
	static final String BROADCAST = "com.Melrador.newalbum.AudioCache.broadcast.";
	/**
	 * Prefix of every extra key the requests and broadcasts use.
	 */
	static final String EXTRA = "com.Melrador.newalbum.extra.";
	private HttpServer server;
	private Application app;
	private Broadcasts broadcasts;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		Host.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, which url reads back through
		// server.getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length equals the body, so the client reads exactly the AUDIO bytes.
			exchange.sendResponseHeaders(200, FileDownloaderTest.AUDIO.length);
			exchange.getResponseBody().write(FileDownloaderTest.AUDIO);
			exchange.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// One recorder for all eight actions keeps them in arrival order, which statuses relies
		// on.
		broadcasts = Broadcasts.listen(app, BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		Broadcasts.reset();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void send(String action, String extra, String value) {
		Intent intent = new Intent("com.Melrador.newalbum.AudioCache.action." + action, null, app, AudioCacheService.class);
		app.startService(intent.putExtra(EXTRA + extra, value));
		Host.pump();
	}

	private void download(String uri) {
		// Clearing first keeps await from returning a DOWNLOADED broadcast left over from an
		// earlier download.
		broadcasts.received.clear();
		send("DOWNLOAD", "FROM_URI", uri);
		broadcasts.await(BROADCAST + "DOWNLOADED");
	}

	private String statuses() {
		StringBuilder statuses = new StringBuilder();
		for (Intent intent : broadcasts.received) {
			if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
				statuses.append(intent.getStringExtra(EXTRA + "STATUS")).append(' ');
			}
		}
		// Joins the STATUS extras of STATUS_CHANGE broadcasts with single spaces, giving for
		// example "QUEUED DOWNLOADING DOWNLOADED".
		return statuses.toString().trim();
	}

	@Test
	public void downloadCachesTheFileAutoplaysAndEndsTheForeground() throws Exception {
		String uri = url("song.mp3");
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		Intent request = new Intent("com.Melrador.newalbum.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
		// onStartCommand is called directly and before any pump, so the foreground notification
		// can be seen while the download is still pending.
		cache.onStartCommand(request, 0, 1);
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		Host.pump();
		Intent done = broadcasts.await(BROADCAST + "DOWNLOADED");
		assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses());
		File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(cache.cacheMap.getDirectory(), file.getParent());
		assertArrayEquals(FileDownloaderTest.AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isFileCached(uri));
		// With AUTOPLAY set, the finished download sends the pending intent, which shows up among
		// Host.started as an ACTION_PLAY intent.
		assertTrue(Host.started.stream().anyMatch(started -> AudioService.ACTION_PLAY.equals(started.getAction())));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A second request for a cached URI reports ALREADY_IN_CACHE with the same path instead of
		// downloading again.
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(file.getPath(), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void failedDownloadAlsoEndsTheForeground() {
		server.removeContext("/");
		server.createContext("/", exchange -> {
			// A 500 with length -1 sends no body. The error's FILE extra carries the status code,
			// and the item ends in ERROR.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		send("DOWNLOAD", "FROM_URI", url("broken.mp3"));
		assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("500"));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(url("broken.mp3")).status);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void requestsThatDownloadNothingRaiseNoNotification() {
		// Neither an empty URI nor a request made while storage is removed shows a foreground
		// notification.
		send("DOWNLOAD", "FROM_URI", "");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		send("DOWNLOAD", "FROM_URI", url("nowhere.mp3"));
		assertNull(shadowOf(cache).getLastForegroundNotification());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String uri = url("once.mp3");
		download(uri);
		// The ALREADY_IN_CACHE path also ends the foreground.
		send("DOWNLOAD", "FROM_URI", uri);
		broadcasts.await(BROADCAST + "ALREADY_IN_CACHE");
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFileOrReportsWhyNot() {
		String uri = url("a.mp3");
		download(uri);
		File file = new File(cache.getFilePath(uri));
		send("DELETE", "FROM_URI", uri);
		assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isFileCached(uri));

		String other = url("b.mp3");
		download(other);
		File stuck = new File(cache.getFilePath(other));
		// Replacing the cached file with a non-empty directory makes the delete fail: the service
		// sends an ERROR built from unable_to_delete_file and keeps the entry cached.
		stuck.delete();
		new File(stuck, "inside").mkdirs();
		send("DELETE", "FROM_URI", other);
		assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
				broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(cache.isFileCached(other));
	}

	@Test
	public void savedCacheLoadsBackAndMissingFileIsAnError() {
		// Selecting a name that has no saved file reports an ERROR, after the pump, whose FILE
		// extra is empty.
		cache.selectCache("c.dat", false);
		Host.pump();
		assertEquals("", broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
		String uri = url("kept.mp3");
		download(uri);
		send("SAVE_CACHE", "FILENAME", "c.dat");
		assertEquals("c.dat", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Putting null drops the stored map, so the new service has to read c.dat from disk.
		// hasItem stays false until the pump lets that load finish.
		AudioCacheService.putCacheMap("c.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.selectCache("c.dat", false);
		assertFalse(fresh.hasItem(uri));
		Host.pump();
		broadcasts.await(BROADCAST + "LOADED");
		assertTrue(fresh.isFileCached(uri));
		assertEquals(cache.getFilePath(uri), fresh.getFilePath(uri));
	}

	@Test
	public void loadingAFileThatIsNotTheCurrentOneIsReportedAndCanBeRepeated() throws Exception {
		// Loading a file other than the current one broadcasts LOADED with its name but leaves
		// currentFileName empty.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("first", CacheItem.Status.DOWNLOADED);
		other.write(app, "other.dat");
		send("LOAD_CACHE", "FILENAME", "other.dat");
		assertEquals("other.dat", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("", cache.currentFileName);

		broadcasts.received.clear();
		// A second load of the same name rereads the file, so the entry added since then appears
		// in the map stored under other.dat.
		other.setStatus("second", CacheItem.Status.DOWNLOADED);
		other.write(app, "other.dat");
		send("LOAD_CACHE", "FILENAME", "other.dat");
		broadcasts.await(BROADCAST + "LOADED");
		assertTrue(AudioCacheService.getCacheMap("other.dat").hasItem("second"));
	}

	@Test
	public void mergingKeepsActiveEntriesAndFoldsInAnotherFile() throws Exception {
		cache.selectCache("main.dat", false);
		cache.setItemStatus("active", CacheItem.Status.DOWNLOADED);
		AudioCacheMap second = new AudioCacheMap(null);
		second.setStatus("second", CacheItem.Status.QUEUED);
		AudioCacheService.putCacheMap("second.dat", second);
		// Selecting with merge true keeps the entries of the current map and adds those of the
		// selected one.
		cache.selectCache("second.dat", true);
		assertTrue(cache.hasItem("active") && cache.hasItem("second"));

		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("old", CacheItem.Status.DOWNLOADED);
		old.write(app, "Audio546618_cache.dat");
		// AudioCacheLoader with MERGE_AND_DELETE folds the file into the live cache. The file is
		// then deleted and marked not found.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "Audio546618_cache.dat")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertEquals("Audio546618_cache.dat", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.hasItem("old") && cache.hasItem("active") && cache.hasItem("second"));
		Broadcasts.waitFor(() -> !app.getFileStreamPath("Audio546618_cache.dat").exists(), "merged file deleted");
		assertTrue(AudioCacheService.isNotFound(app, "Audio546618_cache.dat"));
	}

	@Test
	public void firstSharedFileKeepsWhatWasCachedBeforeIt() {
		String uri = url("early.mp3");
		download(uri);
		// Selecting the shared file with merge keeps an earlier download cached, both at once and
		// after the load reports an ERROR.
		cache.selectCache("audio_cache.dat", true);
		assertTrue(cache.isFileCached(uri));
		Host.pump();
		broadcasts.await(BROADCAST + "ERROR");
		assertTrue(cache.isFileCached(uri));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		cache.selectCache("old.dat", false);
		String uri = url("late.mp3");
		// The download is queued while old.dat is current, and new.dat is selected before it runs.
		cache.queueDownload(uri, false, false, null);
		cache.selectCache("new.dat", false);
		Host.pump();
		Intent done = broadcasts.await(BROADCAST + "DOWNLOADED");
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(cache.hasItem(uri));
		// The result is written to old.dat, and the current map has no entry for it.
		AudioCacheMap recorded = AudioCacheMap.read(app, "old.dat");
		assertTrue(recorded.isFileCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
