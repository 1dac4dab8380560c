/*
 * Keeps one CacheItem per URI in a concurrent map. It reads and writes the map as a single JSON
 * object keyed by URI in a private app file, and places downloaded files in a fixed directory on
 * external storage. Getters never create items; every setter creates the item on first use. Only a
 * real change of status reaches statusListener.
 */
package com.Melrador.newalbum;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by URI; saved as JSON in app-private storage.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String fromPath, String filePath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public AudioCacheInterface.StatusListener statusListener;
	/**
	 * ConcurrentHashMap accepts no null keys, so setters given a null URI throw
	 * NullPointerException.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Folds the other map's entries into this one; the other map's win. */
	public void merge(AudioCacheMap other) {
		// The same CacheItem objects end up in both maps. A later change through either map shows
		// in the other.
		items.putAll(other.items);
	}

	public boolean hasItem(String uri) {
		// A null URI returns false instead of reaching the map.
		return uri != null && items.containsKey(uri);
	}

	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		// Unknown or null URIs get CacheItem.empty() instead of null, so callers need no null
		// check.
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	public void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = item(uri);
		// Setting the status it already has notifies no one.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public void setCached(String uri, boolean cached) {
		item(uri).kept = cached;
	}

	public boolean isFileCached(String uri) {
		CacheItem item = getItem(uri);
		// Both are needed: a kept item with no file name, or a named file not kept, is not cached.
		return item.kept && item.fileName != null;
	}

	/** Full path of the URI's file in the cache directory, or null when it has none. */
	public String getFilePath(String uri) {
		String fileName = getItem(uri).fileName;
		// Example: file name "a.mp3" gives the external storage root followed by
		// Android/data/com.Melrador.newalbum/files/audio_cache/a.mp3.
		return fileName != null ? new File(getDirectory(), fileName).getPath() : null;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Melrador.newalbum/files/audio_cache").getPath();
	}

	/** A file name for the URI that other URIs with the same last segment do not share. */
	public String createFileName(String uri) {
		// The hex hash of the whole URI prefixes the guessed name, so two URIs ending in
		// "song.mp3" get names such as "1a2b_song.mp3" and "3c4d_song.mp3". URIs with equal hash
		// codes still get the same name, and a null URI throws.
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	public void setFileName(String uri, String fileName) {
		item(uri).fileName = fileName;
	}

	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	/** Reads a cache file; a missing file throws FileNotFoundException. */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException for a missing file. It passes through
		// unchanged, so callers can tell it apart from other IOExceptions.
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		}
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			// The whole file is buffered, then decoded as UTF-8 before parsing.
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
				String uri = uris.next();
				JSONObject entry = json.getJSONObject(uri);
				CacheItem item = map.item(uri);
				// fileName may be absent. Status, kept and progress are required: a missing one,
				// or an unknown status name, fails the whole read.
				item.fileName = entry.optString("fileName", null);
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.kept = entry.getBoolean("kept");
				item.progress = entry.getInt("progress");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			// JSON errors and bad enum names both become IOException, so callers handle one type.
			throw new IOException("Bad cache file " + filename, e);
		}
	}

	public void write(Context context, String filename) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// JSONObject.put with a null fileName removes the key, and read turns the absent
				// key back into null.
				json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("status", item.status.name())
						.put("kept", item.kept).put("progress", item.progress));
			}
			// MODE_PRIVATE replaces any earlier content of the file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
