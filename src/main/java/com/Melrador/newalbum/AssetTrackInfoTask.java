/*
 * Reads the tags of one asset's byte range with MediaMetadataRetriever in doInBackground, then
 * passes them to the listener in onPostExecute through deliver. readTags and deliver come from
 * TrackInfoTask.
 */
package com.Melrador.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	public AssetTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// Only the first descriptor is used. The offset and length limit reading to this
			// asset's slice of the packed asset data.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The descriptor is closed on both success and failure, and errors while closing
				// are ignored.
				files[0].close();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}
