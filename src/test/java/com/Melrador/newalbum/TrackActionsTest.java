/*
 * Tests the album activity's per-track context menu through the screen helpers inherited from
 * AlbumScreen. contextMenu() builds a row's menu, and select() fakes a choice by its group and
 * item id, then lets Host.pump deliver any service starts it caused. The tests cover which actions
 * are offered, the track info dialog for assets, failed tags, live streams and cancellation,
 * setting ringtone sounds with their permission steps and refusals, sharing, and state kept across
 * rotation and pause. External storage is reported as mounted before each test, and any AsyncTask
 * executor override is removed afterwards.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest extends AlbumScreen {
	/**
	 * Collects AsyncTask work when the executor is overridden, so a test can run it by hand after
	 * cancelling.
	 */
	private final List<Runnable> backgroundWork = new ArrayList<>();

	@Before
	public void mounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void executor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private ContextMenu contextMenu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(index).createContextMenu(menu);
		return menu;
	}

	/**
	 * The group picks the action and the item id is the row index, as the "title/group/id" strings
	 * in the menu test show: "Track info/6/1" for row 1.
	 */
	private boolean select(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		boolean handled = activity.onContextItemSelected(item);
		Host.pump();
		return handled;
	}

	/**
	 * Returns "-" for a hidden view, so tests can assert that a field is absent without reading
	 * its stale text.
	 */
	private String dialogText(int id) {
		TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	/**
	 * Sets the write-settings app-op for this app's own uid, which decides whether the permission
	 * explanation appears.
	 */
	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String offered(int index) {
		ContextMenu menu = contextMenu(index);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle() + "/" + menu.getItem(i).getGroupId() + "/" + menu.getItem(i).getItemId());
		}
		return titles.toString();
	}

	@Test
	public void contextMenuOffersTheTrackActions() {
		open();
		// Row 1 offers five actions. Once the phone type is NONE, row 2 loses "Set as ringtone",
		// leaving four.
		assertEquals("[Track info/6/1, Set as ringtone/1/1, Set as notification sound/2/1, Set as alarm sound/3/1, Share/4/1]", offered(1));
		TelephonyManager telephony = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("[Track info/6/2, Set as notification sound/2/2, Set as alarm sound/3/2, Share/4/2]", offered(2));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		open();
		AssetFileDescriptor file = app.getAssets().openFd(TrackInfoAndRingtoneTest.FOLDER + "/track1.wav");
		// Registers tags for the asset track under a key built from its start offset, the form
		// asset descriptors are given in these tests.
		TrackInfoAndRingtoneTest.tag("asset@" + file.getStartOffset(), "Dawn", "The Tones", "", "2026");
		MenuItem info = contextMenu(0).getItem(0);
		select(info.getGroupId(), info.getItemId());
		Broadcasts.waitFor(() -> activity.showingTrackInfo, "the info dialog");
		assertEquals("Dawn", dialogText(R.id.title_text));
		assertEquals("The Tones", dialogText(R.id.artist_text));
		// An empty album tag must hide both the album text and its heading, while the description
		// comes from the playlist.
		assertEquals("-", dialogText(R.id.album_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
		assertEquals("2026", dialogText(R.id.year_text));
		assertEquals("A steady A at 440 Hz.", dialogText(R.id.description_text));
		assertEquals("-", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoFallsBackToTitleAndDescriptionAndCanBeCancelled() throws Exception {
		open();
		AssetFileDescriptor file = app.getAssets().openFd(TrackInfoAndRingtoneTest.FOLDER + "/track2.wav");
		// Making the tag reader throw for track2 forces the dialog to fall back to the playlist's
		// title and description, with no artist.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + file.getStartOffset()), new IllegalArgumentException("no tags"));
		select(6, 1);
		Broadcasts.waitFor(() -> activity.showingTrackInfo, "the info dialog");
		assertEquals("Evening Tone", dialogText(R.id.title_text));
		assertEquals("-", dialogText(R.id.artist_text));
		assertEquals("A steady E at 660 Hz.", dialogText(R.id.description_text));

		ShadowDialog.getLatestDialog().dismiss();
		activity.showingTrackInfo = false;
		// With the executor capturing the work, selecting track info shows only the progress
		// dialog. Cancelling it must clear pendingTask, and running the captured work afterwards
		// must not open the info dialog.
		ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
		select(6, 2);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		assertNotNull(activity.pendingTask);
		progress.cancel();
		Host.pump();
		assertNull(activity.pendingTask);
		backgroundWork.forEach(Runnable::run);
		Host.pump();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void liveStreamInfoShowsTheStreamStatistics() throws Exception {
		// The page holds a comma-separated status line. As the assertions show, it gives 7
		// listeners, 6 of them unique, a 96 kbps bitrate and the song "Live Song".
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>7,1,20,50,6,96,Live Song</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			open();
			((AudioListAdapter)list().getAdapter()).playlist.items.set(2, new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live",
					"Radio", "On air", AudioItem.Type.LIVE_STREAM));
			select(6, 2);
			Broadcasts.waitFor(() -> activity.showingTrackInfo, "the info dialog");
			String line = System.getProperty("line.separator");
			// For a live stream, the title combines the item's title and the current song,
			// separated by a blank line.
			assertEquals("Radio" + line + line + "Live Song", dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online" + line + "Listeners: 7 (6 unique)"));
			assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() {
		// With write-settings denied, choosing ringtone first shows an explanation. Its positive
		// button opens the system write-settings screen with request code 50.
		allowWriteSettings(false);
		open();
		select(1, 0);
		Dialog explanation = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
				((TextView)explanation.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog)explanation).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		allowWriteSettings(true);
		// Once the setting is allowed and the screen returns, storage permission must be requested
		// next, with request code 1. Granting it leads to the ringtone service setting the
		// default.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

		Broadcasts broadcasts = Broadcasts.listen(app, "com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		Host.pump();
		broadcasts.await("com.Melrador.newalbum.SetRingtoneService.RINGTONE_SET");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setAsSoundRefusals() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		((AudioListAdapter)list().getAdapter()).playlist.items.set(2, new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.Type.LIVE_STREAM));
		select(3, 2);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		TelephonyManager telephony = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// With storage removed, the notification choice must be refused by a toast, and no
		// ringtone service may have been started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.started.stream().noneMatch(intent -> intent.getComponent().getClassName().endsWith("SetRingtoneService")));

		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(2, 0);
		// A denial delivered for request code 2 must also end without starting the ringtone
		// service.
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		Host.pump();
		assertTrue(Host.started.stream().noneMatch(intent -> intent.getComponent().getClassName().endsWith("SetRingtoneService")));
	}

	@Test
	public void shareFromTheTrackMenu() {
		open();
		// Item 4 of row 2's menu is Share, and the sent text names that row's title.
		MenuItem share = contextMenu(2).getItem(4);
		assertTrue(select(share.getGroupId(), share.getItemId()));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Night Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rotationKeepsTrackInfoAndStatusAndPauseSavesPlayback() {
		open();
		// Two hundred lines of description make the dialog tall enough for its scroll view to keep
		// a 120-pixel offset.
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			longText.append("A steady E at 660 Hz.\n");
		}
		((AudioListAdapter)list().getAdapter()).playlist.items.set(1, new AudioItem("track2.wav", "Evening Tone", longText.toString(), AudioItem.Type.AUDIO));
		tap(1);
		select(6, 1);
		Broadcasts.waitFor(() -> activity.showingTrackInfo, "the info dialog");
		idle(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 120);
		// Recreating the activity must restore the open info dialog, its scroll position and the
		// status text of the track started by tap(1).
		controller.recreate();
		activity = controller.get();
		idle(100);
		assertTrue(activity.showingTrackInfo);
		assertEquals("Evening Tone", dialogText(R.id.title_text));
		assertEquals(120, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		Broadcasts.waitFor(() -> text(R.id.track_title).equals("Evening Tone"), "the status text");

		// Pausing stores the list position, the player state and the current track index in the
		// activity's preferences.
		controller.pause();
		SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals(0, saved.getInt("listIndex", -1));
		assertEquals("Playing", saved.getString("playerState", null));
		assertEquals(1, saved.getInt("currentTrack", -1));
	}
}
