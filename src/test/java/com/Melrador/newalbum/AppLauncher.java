/*
 * Runs one scripted session and reports it instead of asserting. After the same host preparation
 * as the screen tests, it opens Audio546618 and prints the action bar, the rows and the player
 * line. It then taps the first row, advances the clock 1.5 seconds, prints again and draws the
 * whole window into a PNG. print and text read only views already laid out, so the printout
 * matches what is on screen.
 */
package com.Melrador.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user would, with Robolectric as the device: opens the album screen, taps
 * the first track, prints what the screen shows and saves target/screen.png.
 * Run: mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Broadcasts.reset();
		Host.reset();
		Host.albumMedia();
		Host.bindable();
		// setup takes the activity through create, start and resume, so its views exist.
		Audio546618 activity = Robolectric.buildActivity(Audio546618.class).setup().get();
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// Waits for any row rather than a given count, since only the first row is tapped.
		Broadcasts.waitFor(() -> list.getChildCount() > 0, "the track list");
		print(activity, "Opened");

		list.getChildAt(0).performClick();
		Host.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		print(activity, "Tapped the first track, 1.5 s later");

		View screen = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size, and native graphics mode lets draw produce
		// real pixels for the image.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory the test runs in.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	private static void print(Audio546618 activity, String when) {
		System.out.println("== " + when);
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// Loops over laid-out children only and numbers them from 1.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + (i + 1) + ". " + text(row, R.id.track_row_title) + "  " + text(row, R.id.track_row_state));
		}
		System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
				+ "  [" + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
				+ text(activity.getWindow().getDecorView(), R.id.time_total) + "]"
				+ (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  (pause button)" : "  (play button)"));
	}

	private static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
