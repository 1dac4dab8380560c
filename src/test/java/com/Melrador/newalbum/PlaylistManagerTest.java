/*
 * Drives the Audio546618_PlaylistManager service by delivering intents straight to onStartCommand.
 * It then checks the broadcasts it sends, the static current playlist and the manager's status.
 * seed() builds a playlist from the bundled resource folder. expand() installs that playlist as
 * current and sends EXPAND with the four string-array resource ids, a file name and the save flag.
 * setUp clears the current playlist, so each test starts without one.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions are named PREFIX + "action." + name. The extra keys use EXTRA, which, unlike PREFIX,
	 * has no "Audio546618." part.
	 */
	static final String PREFIX = "com.Melrador.newalbum.Audio546618.PlaylistManager.";
	static final String EXTRA = "com.Melrador.newalbum.PlaylistManager.extra.";
	static final String FILE = "Audio546618_playlist.json";
	private Application app;
	private Broadcasts broadcasts;
	private Audio546618_PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		app = RuntimeEnvironment.getApplication();
		broadcasts = Broadcasts.listen(app, Audio546618_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio546618_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audio546618_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio546618_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio546618_PlaylistManager.BROADCAST_ERROR);
		manager = Robolectric.buildService(Audio546618_PlaylistManager.class).create().get();
		Audio546618_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() throws Exception {
		Broadcasts.reset();
	}

	/**
	 * Takes extras as key/value pairs and picks the putExtra overload from the value's runtime
	 * type. For example, ("FILENAME", FILE, "MAX_AGE_MILLISECS", 10L) gives a String extra and a
	 * long extra. An odd count of arguments overruns the array, and a value of any other type
	 * fails the cast to String.
	 */
	private void send(String action, Object... extras) {
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio546618_PlaylistManager.class);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra(EXTRA + extras[i], (Integer)extras[i + 1]);
			} else if (extras[i + 1] instanceof Long) {
				intent.putExtra(EXTRA + extras[i], (Long)extras[i + 1]);
			} else if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(EXTRA + extras[i], (Boolean)extras[i + 1]);
			} else {
				intent.putExtra(EXTRA + extras[i], (String)extras[i + 1]);
			}
		}
		manager.onStartCommand(intent, 0, 1);
	}

	/**
	 * Builds an unexpanded playlist that only names the asset folder and marks its source as
	 * resources.
	 */
	private static Playlist seed() {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = "Audio546618/playlist_988719_850642_546618";
		builder.source = Playlist.Builder.Source.RESOURCES;
		return builder.build();
	}

	private void expand(boolean save) {
		Audio546618_PlaylistManager.setCurrentPlaylist(seed());
		send("EXPAND", "FILES_RES_ID", R.array.Audio546618_track_files, "TITLES_RES_ID", R.array.Audio546618_track_titles,
				"DESCRIPTIONS_RES_ID", R.array.Audio546618_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio546618_track_types,
				"FILENAME", FILE, "SAVE_AFTER_EXPANDING", save);
	}

	/**
	 * Waits for the given action and returns its STATUS extra, the name the tests compare against.
	 */
	private String status(String action) {
		return broadcasts.await(action).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandSavesAndLoadGivesTheSamePlaylist() {
		// Expanding with saving on must yield three items, with titles taken from the titles array
		// and uris taken from the files array. It must also write the file into the app's files
		// directory and leave the status at SAVED.
		expand(true);
		broadcasts.await(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		Playlist expanded = Audio546618_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Evening Tone", expanded.getItem(1).title);
		assertEquals("track3.wav", expanded.getItem(2).uri);
		broadcasts.await(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		assertEquals(PlaylistStatus.SAVED, Audio546618_PlaylistManager.getStatus(manager));
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		// Loading the saved file must give a new Playlist object whose items and folder equal the
		// expanded ones, with status FRESH.
		send("LOAD", "FILENAME", FILE);
		Intent loaded = broadcasts.await(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist current = Audio546618_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, current);
		assertEquals(expanded.items, current.items);
		assertEquals(expanded.folder, current.folder);
		assertEquals(PlaylistStatus.FRESH, Audio546618_PlaylistManager.getStatus(manager));
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		expand(true);
		broadcasts.await(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		// Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed next, so the
		// load must report STALE.
		Thread.sleep(20);
		send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", status(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

		broadcasts.received.clear();
		send("LOAD", "FILENAME", "absent.json");
		assertEquals("NOT_FOUND", status(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));

		// An empty file name is expected to fail as ERROR_LOADING on the error broadcast, not as
		// NOT_FOUND, and to leave the manager's status at the same value.
		send("LOAD", "FILENAME", "");
		assertEquals("ERROR_LOADING", status(Audio546618_PlaylistManager.BROADCAST_ERROR));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio546618_PlaylistManager.getStatus(manager));
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() {
		// No current playlist exists yet, so saving must fail. After a playlist is installed, a
		// SAVE without a file name must fail the same way.
		send("SAVE", "FILENAME", FILE);
		assertEquals("ERROR_SAVING", status(Audio546618_PlaylistManager.BROADCAST_ERROR));

		broadcasts.received.clear();
		Audio546618_PlaylistManager.setCurrentPlaylist(seed());
		send("SAVE");
		assertEquals("ERROR_SAVING", status(Audio546618_PlaylistManager.BROADCAST_ERROR));

		send("SAVE", "FILENAME", FILE);
		assertEquals(FILE, broadcasts.await(Audio546618_PlaylistManager.BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio546618_PlaylistManager.getStatus(manager));
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		// A single CANCEL sent before anything else is expected to stop both the later LOAD and
		// the later EXPAND on the same manager instance.
		send("CANCEL");
		send("LOAD", "FILENAME", FILE);
		assertEquals("CANCELLED_LOADING", status(Audio546618_PlaylistManager.BROADCAST_ERROR));

		broadcasts.received.clear();
		expand(false);
		assertEquals("CANCELLED_EXPANDING", status(Audio546618_PlaylistManager.BROADCAST_ERROR));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio546618_PlaylistManager.getStatus(manager));
	}
}
