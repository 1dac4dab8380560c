package com.Melrador.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onDeleted(boolean result);
	}

	private final Listener listener;

	public DeleteFileTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// &= still runs delete for every path after one fails, so the result is true only if
			// every file went.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is optional; with null the result is dropped.
		if (listener != null) {
			listener.onDeleted(result);
		}
	}
}
