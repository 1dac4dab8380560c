package com.Melrador.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags off the main thread and hands them to the listener there; tags that
 * cannot be read arrive as nulls.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	public interface Listener {
		void onTrackInfoReceived(String title, String artist, String album, String year);
	}

	/** The tags title, artist, album and year of the source the retriever was given. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		try {
			// Order is title, artist, album, year, which deliver relies on; an absent tag comes
			// back as null.
			return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
		} finally {
			try {
				// Released even when extraction throws; errors from release are swallowed so they
				// cannot hide the tags or the first exception.
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/** Delivers tags to a listener. */
	static void deliver(Listener listener, String[] tags) {
		if (tags == null) {
			// Missing tags become four nulls, so the listener always receives four arguments.
			tags = new String[4];
		}
		listener.onTrackInfoReceived(tags[0], tags[1], tags[2], tags[3]);
	}
}
