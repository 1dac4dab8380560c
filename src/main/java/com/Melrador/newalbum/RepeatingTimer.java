package com.Melrador.newalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running is set; callers post runnable on
 * handler to start it and remove it to stop.
 */
public class RepeatingTimer {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long interval = 500;
	public boolean running;
	public final Runnable runnable;

	public RepeatingTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				// Checked before each run, so clearing running ends the chain at the next pending
				// post.
				if (running) {
					task.run();
					// The 500 ms interval is counted from the end of the task.
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
