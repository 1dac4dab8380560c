/*
 * Tests the background helpers and the ringtone service directly, with no activity involved. The
 * asset and URL tag tasks must pass four tag values to a listener, or four nulls when reading
 * fails. The Shoutcast task must parse a stream's status page into statistics, or give null.
 * SetRingtoneService must copy an asset track into each public sound folder and make it the
 * default. setUp names asset descriptors by their start offset so that metadata can be registered
 * for them.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
	static final String FOLDER = "Audio546618/playlist_988719_850642_546618";
	private Application app;
	private final List<String> tags = new ArrayList<>();
	/**
	 * Each callback appends exactly four values, so a non-empty list means the task has reported.
	 */
	private final TrackInfoTask.Listener listener = (title, artist, album, year) -> tags.addAll(Arrays.asList(title, artist, album, year));

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device's tag reader knows asset files by their place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() throws Exception {
		Broadcasts.reset();
	}

	/**
	 * Registers the four tags for one data source key. It is also used by the track actions tests
	 * to tag asset tracks.
	 */
	static void tag(String source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void assetAndUrlTagsReachTheListener() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/track2.wav");
		tag("asset@" + file.getStartOffset(), "Evening", "The Tones", "Sines", "2026");
		new AssetTrackInfoTask(listener).execute(file);
		Broadcasts.waitFor(() -> !tags.isEmpty(), "asset tags");
		assertEquals(Arrays.asList("Evening", "The Tones", "Sines", "2026"), tags);

		tags.clear();
		tag("http://127.0.0.1:9/remote.mp3", "Remote", "Far", "Away", "1999");
		new UrlTrackInfoTask(listener).execute("http://127.0.0.1:9/remote.mp3");
		Broadcasts.waitFor(() -> !tags.isEmpty(), "url tags");
		assertEquals(Arrays.asList("Remote", "Far", "Away", "1999"), tags);

		tags.clear();
		// A source whose reading throws must still reach the listener, with all four values null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:9/bad.mp3"), new IllegalArgumentException("unreadable"));
		new UrlTrackInfoTask(listener).execute("http://127.0.0.1:9/bad.mp3");
		Broadcasts.waitFor(() -> !tags.isEmpty(), "no tags");
		assertEquals(Arrays.asList(null, null, null, null), tags);
	}

	/**
	 * A separate done flag is needed because a null result is a valid outcome and cannot alone
	 * show that the callback ran.
	 */
	private ShoutcastStats stats(String uri) {
		AtomicReference<ShoutcastStats> result = new AtomicReference<>();
		List<Boolean> done = new ArrayList<>();
		new ShoutcastInfoTask(stats -> {
			result.set(stats);
			done.add(true);
		}).execute(uri);
		Broadcasts.waitFor(() -> !done.isEmpty(), "stats of " + uri);
		return result.get();
	}

	@Test
	public void streamStatsParsedFromTheServerPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Requests naming localhost as Host get a page without the comma-separated line, which
			// must yield null. Only "/7.html" answers 200, so a successful parse shows the task
			// fetched that page from the stream's server root.
			byte[] page = (exchange.getRequestHeaders().getFirst("Host").startsWith("localhost")
					? "<html><body>Server status</body></html>" : "<html><body>12,1,40,100,9,128,Tone, Live</body></html>").getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			ShoutcastStats stats = stats("http://127.0.0.1:" + port + "/stream");
			// The six numbers map, in order, to current listeners, status, peak, maximum, unique
			// listeners and bitrate. The song title keeps the comma that follows them: "Tone,
			// Live".
			assertEquals("12 1 40 100 9 128", stats.currentListeners + " " + stats.status + " " + stats.peakListeners + " "
					+ stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate);
			assertEquals("Tone, Live", stats.getSongTitle());
			assertNull(stats("http://localhost:" + port + "/stream"));
		} finally {
			server.stop(0);
		}
		// Once the server has stopped, the task must give null instead of failing.
		assertNull(stats("http://127.0.0.1:" + port + "/stream"));
	}

	/**
	 * Builds a SetRingtoneService request from an AudioItem, its asset folder and a
	 * RingtoneManager sound type.
	 */
	private Intent setAs(String uri, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.Melrador.newalbum.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Morning Tone", null, AudioItem.Type.AUDIO));
		intent.putExtra("com.Melrador.newalbum.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.Melrador.newalbum.SetRingtoneService.RINGTONE_TYPE", type);
		return intent;
	}

	@Test
	public void eachSoundTypeIsSetFromAnAssetTrack() throws Exception {
		byte[] audio;
		try (InputStream in = app.getAssets().open(FOLDER + "/track1.wav")) {
			audio = in.readAllBytes();
		}
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		// Each pass sets one type with its own start id. It expects a byte-exact copy in the
		// matching public folder, for example TYPE_ALARM into the alarms folder, and a non-null
		// default for that type.
		for (int i = 0; i < types.length; i++) {
			Broadcasts broadcasts = Broadcasts.listen(app, "com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET", "com.Melrador.newalbum.SetRingtoneService.ERROR");
			service.onStartCommand(setAs("track1.wav", types[i]), 0, i + 1);
			broadcasts.await("com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET");
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
			assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}

		Broadcasts broadcasts = Broadcasts.listen(app, "com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET", "com.Melrador.newalbum.SetRingtoneService.ERROR");
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		// A missing asset must produce ERROR and leave the alarm default exactly as it was.
		service.onStartCommand(setAs("absent.wav", RingtoneManager.TYPE_ALARM), 0, 9);
		broadcasts.await("com.Melrador.newalbum.SetRingtoneService.ERROR");
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
