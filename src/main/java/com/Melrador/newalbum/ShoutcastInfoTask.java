/*
 * Fetches a stream server's statistics page off the main thread and hands the parsed
 * ShoutcastStats, or null, to the listener on the main thread. doInBackground reads the whole page
 * body and lets ShoutcastStats.parse turn it into fields.
 */
package com.Melrador.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a stream server's 7.html and parses it into ShoutcastStats; null on failure.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastStats> {

	public interface Listener {
		void onStatsReceived(ShoutcastStats stats);
	}

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
			// Stream servers answer 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				return ShoutcastStats.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A network failure gives null, just as a page that parse rejects does.
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats) {
		listener.onStatsReceived(stats);
	}
}
