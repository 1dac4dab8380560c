/*
 * Base for the album-screen tests. setUp clears the local broadcast manager and Host, then
 * prepares album media and a bindable service before any activity exists. open then builds
 * Audio546618 through its full lifecycle and blocks until three tracks are on screen. The other
 * helpers read views by id, click buttons or list rows, or advance the main looper, and the acting
 * ones then call Host.pump, the same step Broadcasts.waitFor repeats.
 */
package com.Melrador.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The album screen as a user opens it, with the host's part done; base of the screen tests. */
abstract class AlbumScreen {
	Application app;
	ActivityController<Audio546618> controller;
	Audio546618 activity;

	@Before
	public void setUp() throws Exception {
		Broadcasts.reset();
		Host.reset();
		Host.albumMedia();
		Host.bindable();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		Broadcasts.reset();
	}

	Audio546618 open() {
		return open(null);
	}

	Audio546618 open(Intent launch) {
		controller = Robolectric.buildActivity(Audio546618.class, launch).setup();
		activity = controller.get();
		// Both an adapter with three items and at least one laid-out child are needed, because row
		// and tap read child views, not adapter items.
		Broadcasts.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3 && list().getChildCount() > 0, "three tracks");
		return activity;
	}

	RecyclerView list() {
		return (RecyclerView)activity.findViewById(R.id.recycler);
	}

	String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * index counts laid-out children. The result is title and state joined by a bar, such as
	 * "Evening Tone|Playing", or "Evening Tone|" when there is no state.
	 */
	String row(int index) {
		View row = list().getChildAt(index);
		return ((TextView)row.findViewById(R.id.track_row_title)).getText() + "|" + ((TextView)row.findViewById(R.id.track_row_state)).getText();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	void tap(int index) {
		list().getChildAt(index).performClick();
		Host.pump();
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.pump();
	}

	Menu menu() {
		return shadowOf(activity).getOptionsMenu();
	}

	boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
