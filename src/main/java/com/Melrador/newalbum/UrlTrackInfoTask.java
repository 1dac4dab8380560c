/*
 * Reads a remote track's tags in the background, then on the main thread passes them with the
 * listener to deliver; only the first URL is used.
 */
package com.Melrador.newalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
	private final Listener listener;

	public UrlTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Any RuntimeException from setDataSource or readTags yields null, which onPostExecute
			// still delivers.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}
