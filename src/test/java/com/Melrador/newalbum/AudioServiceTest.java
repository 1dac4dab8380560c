/*
 * Tests AudioService on its own: it is started with ACTION_START, given the three-track album
 * playlist, and every media source is reported as three seconds long. Commands go straight to
 * onStartCommand with a track index. idle advances the main looper's clock so preparation,
 * progress and track ends happen. A broadcast recorder turns STATE_CHANGED intents into a list of
 * state names.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Application app;
	private Broadcasts broadcasts;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		app = RuntimeEnvironment.getApplication();
		// The device's player: every track lasts three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		broadcasts = Broadcasts.listen(app, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
				AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR);
		Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1).get();
		playlist = album(app.getResources().getStringArray(R.array.Audio546618_track_files));
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() throws Exception {
		Broadcasts.reset();
	}

	/**
	 * Builds a playlist from the given files with the album's titles, descriptions and types taken
	 * from resources, so unplayable file names can be swapped in.
	 */
	static Playlist album(String[] files) {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = "Audio546618/playlist_988719_850642_546618";
		builder.setTracks(files, res.getStringArray(R.array.Audio546618_track_titles),
				res.getStringArray(R.array.Audio546618_track_descriptions), res.getStringArray(R.array.Audio546618_track_types));
		return builder.build();
	}

	private void send(String action, int track) {
		// Callers pass -1 for commands that name no track; idle(0) then runs what the command left
		// on the main looper.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, track), 0, 2);
		idle(0);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts.received) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	@Test
	public void playPauseResumeSeekAndStop() {
		// The binder holds this same service through serviceReference.
		assertSame(service, ((LocalBinder)service.onBind(new Intent(AudioService.ACTION_START))).serviceReference.get());
		send(AudioService.ACTION_PLAY, 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Evening Tone", broadcasts.find(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertTrue(broadcasts.find(AudioService.BROADCAST_TRACK_CHANGED) != null);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, playlist.state);
		assertEquals(3000, service.getDuration());
		idle(1000);
		// One second of playback gives position 1000.
		assertEquals(1000, service.getPosition());

		send(AudioService.ACTION_PAUSE, -1);
		// The clock moves 500 ms while paused, yet the position stays at 1000.
		idle(500);
		assertTrue(service.isPaused());
		assertEquals(1000, service.getPosition());
		send(AudioService.ACTION_PLAY, -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		assertEquals(1000, service.getPosition());

		service.seekTo(2000);
		idle(0);
		assertEquals(2000, broadcasts.find(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
		assertEquals(2000, service.getPosition());

		send(AudioService.ACTION_STOP, -1);
		assertTrue(service.isStopped());
		// After stop, the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowTheShuffleOrder() {
		send(AudioService.ACTION_PLAY, 0);
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(AudioService.ACTION_PREVIOUS, -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(AudioService.ACTION_PREVIOUS, -1);
		// With repeat off, previous at index 0 stays at 0.
		assertEquals("no wrap without ALL_TRACKS", 0, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With shuffle order [2, 0, 1], next from 2 goes to 0, then to 1, and previous steps back
		// to 0 in the same order.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		send(AudioService.ACTION_PLAY, 2);
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(1, playlist.getCurrentIndex());
		send(AudioService.ACTION_PREVIOUS, -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void finishedTrackAdvancesByRepeatMode() {
		send(AudioService.ACTION_PLAY, 1);
		// 3100 ms passes the end of a three-second track. With repeat off, track 1 is followed by
		// 2, and the end of track 2 stops the service.
		idle(3100);
		assertEquals("OFF plays on", 2, playlist.getCurrentIndex());
		idle(3100);
		assertTrue("OFF stops after the last", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Single repeat replays track 0; repeat all wraps from the last track back to 0.
		send(AudioService.ACTION_PLAY, 0);
		idle(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AudioService.ACTION_PLAY, 2);
		idle(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void unplayableTracksAreReportedSkippedAndStopPlayback() {
		playlist = album(new String[]{"lost.wav", "track2.wav", "gone.wav"});
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		// An unplayable track is reported with its file name in the error and skipped for the next
		// one, and the successful play leaves errorCount at 0.
		assertTrue(broadcasts.find(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("lost.wav"));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(0, service.errorCount);

		service.setPlaylist(album(new String[]{"lost.wav", "gone.wav"}));
		broadcasts.received.clear();
		// With both tracks unplayable, the count reaches 2 and the service stops, with Stopped as
		// the last state.
		send(AudioService.ACTION_PLAY, 0);
		assertEquals(2, service.errorCount);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states().get(states().size() - 1));
	}
}
