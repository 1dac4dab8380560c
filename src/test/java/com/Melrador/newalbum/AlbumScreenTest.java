/*
 * Screen tests for Audio546618 that start from AlbumScreen.open and check what the user sees: row
 * text, the now-playing title and times, button visibility, menu items and toasts. Playback tests
 * tap a row, then drive the bound AudioService through buttons, menu items or the seek bar, and
 * read the service back through Host.service. idle advances the main looper's clock, so progress
 * and track ends happen without real waiting.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest extends AlbumScreen {

	@Test
	public void opensOnlineThroughThePlaylistManagerAndRefreshes() {
		open();
		assertEquals("New Album", activity.getSupportActionBar().getTitle());
		assertEquals("Morning Tone|", row(0));
		assertEquals("Night Tone|", row(2));
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		// The saved playlist is polled for, not checked at once, since it appears some time after
		// opening.
		Broadcasts.waitFor(() -> app.getFileStreamPath("Audio546618_playlist.json").exists(), "the saved playlist");

		assertNotNull(menu().findItem(R.id.refresh));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// While the refresh runs, its action view stays expanded; the collapse marks the end,
		// after which the playlist is saved and still holds three tracks.
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
		Broadcasts.waitFor(() -> !menu().findItem(R.id.refresh).isActionViewExpanded(), "the refresh to end");
		assertEquals(PlaylistStatus.SAVED, Audio546618_PlaylistManager.getStatus(activity));
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void opensOfflineFromTheArraysWithoutRefresh() {
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device offline: the list comes from the array resources,
		// no refresh item is offered and no playlist file is written.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		assertEquals("Evening Tone|", row(1));
		assertNull(menu().findItem(R.id.refresh));
		assertFalse(app.getFileStreamPath("Audio546618_playlist.json").exists());
	}

	@Test
	public void tapPlaysPauseResumesAndStopResets() {
		open();
		tap(1);
		assertEquals("Evening Tone", text(R.id.track_title));
		// The total time and the seek bar max come from the same duration: 3000 ms shows as 0:03.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
		assertEquals("Evening Tone|Playing", row(1));
		// Advancing the clock by one second moves the current time to 0:01.
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertEquals("Evening Tone|Paused", row(1));
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		click(R.id.play);
		assertEquals("Evening Tone|Playing", row(1));
		// Resuming keeps the position: it is still 0:01, not back to 0:00.
		assertEquals("0:01", text(R.id.time_current));

		shadowOf(activity).clickMenuItem(R.id.stop);
		Host.pump();
		assertTrue(Host.service(AudioService.class).isStopped());
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
		// Stop resets the time and leaves the row with an empty state.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("Evening Tone|", row(1));
	}

	@Test
	public void previousAndNextMoveTheServiceOrTheSelection() {
		open();
		// With nothing playing, next and previous move the playlist selection: from no current
		// track the first next selects index 0, the second selects 1, and previous goes back to 0.
		click(R.id.next);
		assertEquals(0, ((AudioListAdapter)list().getAdapter()).playlist.getCurrentIndex());
		click(R.id.next);
		assertEquals(1, ((AudioListAdapter)list().getAdapter()).playlist.getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, ((AudioListAdapter)list().getAdapter()).playlist.getCurrentIndex());

		tap(1);
		// Once a track plays, next and previous go to the service instead: from Evening Tone, next
		// plays Night Tone and previous returns to Evening Tone.
		click(R.id.next);
		assertEquals("Night Tone", text(R.id.track_title));
		assertEquals("Night Tone|Playing", row(2));
		click(R.id.prev);
		assertEquals("Evening Tone", Host.service(AudioService.class).getNowPlayingText());
	}

	@Test
	public void movingTheSeekBarSeeksTheService() {
		open();
		tap(0);
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		seekBar.setProgress(2000);
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.pump();
		assertEquals(2000, Host.service(AudioService.class).getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesToggleAreKeptAndHonoured() {
		open();
		// Each tap on the shuffle indicator toggles it, while the repeat indicator cycles through
		// single, all and off; each change is announced by a toast.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		// Modes chosen from the menu must survive destroying and reopening the activity.
		// onPrepareOptionsMenu is called so the submenu checks reflect the restored modes.
		controller.pause().stop().destroy();
		open();
		activity.onPrepareOptionsMenu(menu());
		assertTrue(menu().findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

		tap(2);
		// 3100 ms is just past a three-second track, so the track ends; with single repeat, row 2
		// plays again.
		idle(3100);
		assertEquals("one track repeats", "Night Tone|Playing", row(2));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		Playlist playing = Host.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		idle(3100);
		// Under shuffle with repeat all, the next track is the one after 2 in the shuffle order,
		// wrapping modulo 3. For order [1, 2, 0], indexOf(2) is 1, so element 2 gives index 0.
		assertEquals("the shuffle order goes on", playing.shuffleOrder.get((playing.shuffleOrder.indexOf(2) + 1) % 3).intValue(), playing.getCurrentIndex());
		assertTrue(Host.service(AudioService.class).isPlaying());
	}

	@Test
	public void tapOnAnotherTrackWhilePausedPlaysItAndPlayResumesIt() {
		open();
		tap(1);
		click(R.id.pause);
		// Tapping another row while paused plays that track at once and clears the old row's
		// state.
		tap(2);
		assertEquals("Night Tone", text(R.id.track_title));
		assertEquals("Night Tone|Playing", row(2));
		assertEquals("Evening Tone|", row(1));
		assertEquals("Night Tone", Host.service(AudioService.class).getCurrentItem().title);
		idle(1000);
		click(R.id.pause);
		click(R.id.play);
		assertEquals("Night Tone|Playing", row(2));
		// Pause then play resumes the new track at 0:01 rather than restarting it.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void autoPlayTrackFromTheLaunchPlaysOnceAndNotAgainAfterRotation() {
		// Offline the list is there when the service connects.
		shadowOf((ConnectivityManager)app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// AutoPlayTrack 2 selects the third track, Night Tone.
		open(new Intent(app, Audio546618.class).putExtra("AutoPlayTrack", 2));
		Broadcasts.waitFor(() -> Host.service(AudioService.class).isPlaying(), "the auto-played track");
		assertEquals("Night Tone", Host.service(AudioService.class).getNowPlayingText());
		idle(1000);
		// After recreation the service is still playing and its position stays at or past one
		// second, so the track was neither restarted nor auto-played again.
		controller.recreate();
		activity = controller.get();
		idle(0);
		assertTrue(Host.service(AudioService.class).isPlaying());
		assertTrue("playback goes on", Host.service(AudioService.class).getPosition() >= 1000);
	}

	@Test
	public void shareSendsTheCurrentTrack() {
		open();
		tap(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "w360dp-h260dp-mdpi")
	public void gotoCurrentTrackBringsItsRowIntoViewOrShowsItsToast() {
		open();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// Before any track is current, the menu item only shows a toast.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		tap(0);
		click(R.id.next);
		click(R.id.next);
		assertEquals("Night Tone", text(R.id.track_title));
		assertTrue("the third row is out of view", activity.layoutManager.findLastVisibleItemPosition() < 2);
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// idle(0) lets the main looper run the scroll before the visible range is checked.
		idle(0);
		assertTrue(activity.layoutManager.findFirstVisibleItemPosition() <= 2 && activity.layoutManager.findLastVisibleItemPosition() >= 2);
	}
}
