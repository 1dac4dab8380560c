package com.Melrador.newalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class Downloader {

	/** Receives the size and the progress of a download. */
	public interface ProgressListener {
		void setTotalBytes(long totalBytes);

		/** Number of bytes between two progress reports. */
		int getUpdateThreshold();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);
	}

	private Downloader() {
	}

	/**
	 * GETs fromUri into toFile. A content type in unacceptableMimeTypes, an HTTP error or a broken
	 * transfer throws IOException; a download stopped by the listener removes its partial file.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request, so the Accept header has to be set before this
			// call.
			int code = connection.getResponseCode();
			// Only 200 is accepted; other success codes, such as 206, throw as well.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
				// "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
					}
				}
			}
			if (listener != null) {
				// getContentLength gives -1 when the server sends no length, and the listener
				// receives that value unchanged.
				listener.setTotalBytes(connection.getContentLength());
			}
			File parent = toFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long total = 0;
				long lastReport = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					// A report is sent once at least the threshold has arrived since the last one;
					// with a threshold of 65536 and full 8192-byte reads, that is every eighth
					// read.
					if (listener != null && total - lastReport >= listener.getUpdateThreshold()) {
						lastReport = total;
						if (listener.onProgress(total)) {
							// The stream is closed before the file is deleted; the later close by
							// try-with-resources has no further effect.
							out.close();
							toFile.delete();
							return;
						}
					}
				}
				if (listener != null) {
					// The final total is always reported, even below the threshold; its return
					// value is ignored because nothing is left to stop.
					listener.onProgress(total);
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
