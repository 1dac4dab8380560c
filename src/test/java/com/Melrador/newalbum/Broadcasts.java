package com.Melrador.newalbum;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: records local broadcasts and waits for work done on other threads. */
final class Broadcasts extends BroadcastReceiver {
	/**
	 * Written on the main thread while tests read it; copy-on-write iteration never throws
	 * ConcurrentModificationException.
	 */
	final List<Intent> received = new CopyOnWriteArrayList<>();

	static Broadcasts listen(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Broadcasts recorder = new Broadcasts();
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
		return recorder;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Waits until a broadcast with this action arrives and returns it. */
	Intent await(String action) {
		waitFor(() -> find(action) != null, action);
		return find(action);
	}

	/**
	 * Returns the first match only; clear received to see later ones.
	 */
	Intent find(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps the text after the last dot, e.g. "...broadcast.DOWNLOADED" gives
			// "DOWNLOADED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Runs the main looper and the started services until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition, String what) {
		// A ten-second wall-clock limit; the 10 ms sleeps give background threads time between
		// pumps.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Host.pump();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the loop goes on until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** LocalBroadcastManager keeps one instance per process; tests start each with a new one. */
	static void reset() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the private singleton cleared, the next getInstance builds a new manager with no
		// receivers.
		instance.set(null, null);
	}
}
