/*
 * Runs the FileDownloader service under Robolectric against a local HTTP server whose single
 * handler picks the reply from the request path. Paths ending in .html are typed text/html, paths
 * containing "missing" get a 404, and paths containing "slow" send LONG_AUDIO but stop after the
 * first 100 bytes until the release latch opens. Every other path gets AUDIO. Each test builds an
 * intent with request(), hands it to start(), then waits on the broadcasts recorded by the
 * listener registered in setUp.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * setUp fills this with each index cast to a byte, so the content depends on position. For
	 * example, index 300 holds 44 (300 minus 256), which lets the byte-by-byte comparison catch
	 * shifted or truncated copies.
	 */
	static final byte[] AUDIO = new byte[5000];
	/** More than the 2 MB between two progress reports, so a cancel stops it midway. */
	static final byte[] LONG_AUDIO = new byte[3000000];
	private HttpServer server;
	/**
	 * A single count, so one countDown lets every blocked slow handler go on. tearDown opens it
	 * too, so no handler thread stays parked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte)i;
		}
		// Port 0 lets the system pick a free port; url() reads the real port back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The .html check comes first, so a path matching both rules would be served as a
			// page.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : path.contains("slow") ? LONG_AUDIO : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			if (path.contains("missing")) {
				// With a length of -1, HttpServer sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				// The first 100 bytes are flushed ahead of the rest, so on the slow path the
				// client already has data, and has created its file, before the handler blocks.
				out.write(body, 0, 100);
				out.flush();
				if (path.contains("slow")) {
					try {
						release.await();
					} catch (InterruptedException ignored) {
					}
				}
				// Sends the rest from offset 100: 4900 bytes for AUDIO and 2,999,900 for
				// LONG_AUDIO, matching the Content-Length declared earlier.
				out.write(body, 100, body.length - 100);
			}
			exchange.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// The listener records all five downloader actions, so tests can check both which
		// broadcasts came and their order.
		broadcasts = Broadcasts.listen(app, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
	}

	@After
	public void tearDown() throws Exception {
		// Opening the latch before stopping lets a handler still waiting in await write its
		// remaining bytes and close its exchange. Counting down an already open latch has no
		// effect.
		release.countDown();
		server.stop(0);
		Broadcasts.reset();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * create() only runs onCreate, so the start command is delivered by calling onStartCommand
	 * directly, with start id 1.
	 */
	private FileDownloader start(Intent intent) {
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
		downloader.onStartCommand(intent, 0, 1);
		return downloader;
	}

	private Intent request(String uri, String toPath) {
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused);
		return intent;
	}

	@Test
	public void downloadsIntoNamedFileAndIntoFolder() throws Exception {
		File named = new File(app.getCacheDir(), "named.wav");
		start(request(url("song.wav"), named.getPath()));
		Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
		assertEquals(named.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(AUDIO, Files.readAllBytes(named.toPath()));
		// A 5000-byte body is expected to give exactly one PROGRESS broadcast, between DOWNLOADING
		// and DOWNLOADED. Its total must equal the length the server declared.
		assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", broadcasts.actions().toString());
		assertEquals(AUDIO.length, broadcasts.find(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

		broadcasts.received.clear();
		File folder = new File(app.getCacheDir(), "folder");
		folder.mkdirs();
		// The target is an existing folder, so the file is expected to take the last segment of
		// the URL path: "tune.wav" from "dir/tune.wav".
		start(request(url("dir/tune.wav"), folder.getPath()));
		done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
		assertEquals(new File(folder, "tune.wav").getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "tune.wav").toPath()));
	}

	@Test
	public void refusedTypesMissingFilesAndMissingParametersGiveErrors() {
		// The target file name ends in .wav, but the server's Content-Type is text/html. The error
		// message must name that type, and nothing may be reported as downloaded.
		start(request(url("page.html"), new File(app.getCacheDir(), "page.wav").getPath()));
		Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
		assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertNull(broadcasts.find(FileDownloader.BROADCAST_DOWNLOADED));

		broadcasts.received.clear();
		// A 404 reply must produce an error mentioning the status code and must leave no file
		// behind.
		start(request(url("missing.wav"), new File(app.getCacheDir(), "missing.wav").getPath()));
		assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		assertFalse(new File(app.getCacheDir(), "missing.wav").exists());

		broadcasts.received.clear();
		// A null target path is expected to produce exactly the app's invalid-parameters string.
		start(request(url("song.wav"), null));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelStopsTheRunningDownloadAndDropsItsPartialFile() throws Exception {
		String uri = url("slow.wav");
		File file = new File(app.getCacheDir(), "slow.wav");
		FileDownloader downloader = start(request(uri, file.getPath()));
		// Waiting for DOWNLOADING and then for the file to exist ensures the cancel arrives while
		// the handler is blocked after its first 100 bytes.
		broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
		Broadcasts.waitFor(file::exists, "the partial file");

		// The first cancel names a different URI, so the running download must go on and no
		// CANCELLED broadcast may appear.
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url("other.wav"));
		downloader.onStartCommand(cancel, 0, 2);
		Broadcasts.waitFor(() -> true, "idle");
		assertNull(broadcasts.find(FileDownloader.BROADCAST_CANCELLED));

		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		// A cancel naming the running URI must be answered with CANCELLED carrying that URI. Only
		// then is the server released, and the partial file must disappear rather than being
		// completed.
		downloader.onStartCommand(cancel, 0, 3);
		assertEquals(uri, broadcasts.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
		release.countDown();
		Broadcasts.waitFor(() -> !file.exists(), "the partial file to go");
		assertNull(broadcasts.find(FileDownloader.BROADCAST_DOWNLOADED));

		// The cancelled file has been removed, so a fresh download with overwrite off still runs
		// to completion. The expected file size is the full 3,000,000 bytes.
		start(request(uri, file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
		broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
		assertEquals(LONG_AUDIO.length, file.length());
		// Across this test exactly one CANCELLED broadcast is expected, even though two cancel
		// intents were delivered.
		assertEquals("cancelled once", 1, broadcasts.received.stream().filter(i -> FileDownloader.BROADCAST_CANCELLED.equals(i.getAction())).count());
		assertNull("the cancels queued behind the download are no requests", broadcasts.find(FileDownloader.BROADCAST_ERROR));

		// A cancel with no extras cancels whatever runs, here nothing.
		broadcasts.received.clear();
		Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
		assertNull(broadcasts.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
	}
}
