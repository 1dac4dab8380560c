/*
 * Holds an album's tracks, the index of the current track and the shuffle, repeat and advance
 * settings, and moves through the tracks in play order. Builder assembles a playlist from four
 * parallel resource arrays, and PlaylistExpander fills such a Builder and carries its JSON blobs
 * over. PlaylistFile writes a playlist as UTF-8 JSON with a timestamp, and the file-reading
 * constructor turns that JSON back into tracks. next and previous both go through step, which
 * walks playOrder: the list order, or a shuffle order that is rebuilt whenever its length no
 * longer matches the track count. PlaylistFile and PlaylistExpander keep a volatile state, so a
 * cancellation set on one thread is seen by the thread doing the work.
 */
package com.Melrador.newalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The album's tracks, the current track and the play order.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceMode { AUTOMATIC }

	/** Why the current track changes: the user asked, or the last one ended. */
	public enum ChangeReason { MANUAL, AUTOMATIC }

	/** Id and asset folder of the tracks: the Builder's path. */
	public String id;
	public String path;
	public String folder;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public Builder.Source source;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of track indexes; playOrder rebuilds it when it is null or its size differs
	 * from size(), for example after tracks change.
	 */
	public List<Integer> shuffleOrder;
	public AudioService.State state = AudioService.State.Stopped;
	public JSONObject properties;
	public JSONObject metadata;
	public JSONObject settings;
	public JSONObject extras;
	/**
	 * -1 means no track is current; setCurrentIndex turns any out-of-range index into -1.
	 */
	private int currentIndex = -1;

	/**
	 * Used by Builder.build, which fills every field itself.
	 */
	Playlist() {
	}

	/** Builds the playlist that the file read. */
	public Playlist(PlaylistFile file, Context context) throws IOException {
		// Malformed JSON and unknown enum names are both rethrown as IOException, so callers
		// handle one failure type. The three mode keys, items and each track's type are required;
		// the other keys fall back to null.
		try {
			JSONObject json = file.json;
			id = json.optString("id", null);
			path = json.optString("path", null);
			folder = json.optString("folder", null);
			ownerClassName = json.optString("ownerClassName", null);
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
			// Optional because write leaves the key out when source is null.
			source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
			properties = json.optJSONObject("properties");
			metadata = json.optJSONObject("metadata");
			settings = json.optJSONObject("settings");
			extras = json.optJSONObject("extras");
			JSONArray tracks = json.getJSONArray("items");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
				item.album = track.optString("album", null);
				item.genre = track.optString("genre", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad playlist file", e);
		}
	}

	public int size() {
		// With null items every index fails isValidIndex, so getItem returns null instead of
		// throwing.
		return items == null ? 0 : items.size();
	}

	public boolean isSameAs(Playlist other) {
		// Matching is by id alone, so two playlists with the same id but different tracks count as
		// the same, and two null ids also match.
		return other != null && EqualsUtil.equal(id, other.id);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Makes a new random play order. */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The order tracks play in: the shuffle order when shuffling, else the list order. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Rebuilding on a size mismatch keeps every index in the order within the track list.
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// The sequential order is built fresh on each call, for example [0, 1, 2] for three
		// tracks.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track; a track that ended repeats with ONE_TRACK, and the end of the order
	 * wraps only with ALL_TRACKS. Returns false when there is no next track.
	 */
	public boolean next(ChangeReason reason) {
		if (size() == 0) {
			return false;
		}
		// With ONE_TRACK, a track that ended stays current and true is returned so it plays again;
		// a MANUAL next still steps to another track.
		if (reason == ChangeReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		return step(1);
	}

	/** Moves to the previous track; the start of the order wraps only with ALL_TRACKS. */
	public boolean previous() {
		return size() != 0 && step(-1);
	}

	private boolean step(int direction) {
		List<Integer> order = playOrder();
		// With no current track, the start sits just outside the order, so one step lands on its
		// first entry going forward or its last going back. Otherwise the position is where the
		// current index sits in the order, which differs from the index itself while shuffling.
		int position = currentIndex == -1 ? (direction > 0 ? -1 : order.size()) : order.indexOf(currentIndex);
		position += direction;
		if (position < 0 || position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// With 3 tracks, position 3 becomes (3 + 3) % 3 = 0 and position -1 becomes (-1 + 3) %
			// 3 = 2.
			position = (position + order.size()) % order.size();
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Playlists are shared with the playback service on the main thread only. */
	public static void validate() {
		// Throws IllegalStateException when called from any other thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are changed on the main thread only");
		}
	}

	/** Expanding may need the network, so a playlist is expandable only when it is connected. */
	public static boolean isExpandable(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as not connected.
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	/** Sets up a playlist field by field. */
	public static class Builder {
		public enum Source { RESOURCES }

		public String path;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public Source source;
		JSONObject properties;
		JSONObject metadata;
		JSONObject settings;
		JSONObject extras;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		/** Adds one track for each index of the four arrays. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The loop runs over the files array's length, so the other three arrays must be at
			// least that long or an ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			// id, path and folder all take the Builder's path, so isSameAs compares built
			// playlists by that path.
			playlist.id = path;
			playlist.path = path;
			playlist.folder = path;
			playlist.ownerClassName = ownerClassName;
			playlist.advanceMode = advanceMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.source = source;
			playlist.properties = properties;
			playlist.metadata = metadata;
			playlist.settings = settings;
			playlist.extras = extras;
			// The list is copied, so tracks the builder adds later do not reach this playlist.
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// A shuffling playlist gets its play order at build time.
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** A playlist saved as JSON text with the time it was written. */
	public static class PlaylistFile {
		public enum State { NEW, READING, WRITING, DONE, ERROR, CANCELLED }

		public volatile State state = State.NEW;
		public long timestamp;
		private final Playlist playlist;
		JSONObject json;

		/** For reading. */
		public PlaylistFile() {
			// A reader has no playlist; write needs one from the other constructor.
			playlist = null;
		}

		/** For writing the playlist. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Reads the file from app-private storage; a missing file throws FileNotFoundException. */
		public void read(Context context, String filename) throws IOException {
			// A cancellation that comes first is kept rather than overwritten with READING.
			if (state != State.CANCELLED) {
				state = State.READING;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int read;
				// Cancellation is checked after each read of up to 8192 bytes; a cancelled read
				// returns below with json unset and state still CANCELLED.
				while ((read = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, read);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without a timestamp counts as bad and ends in ERROR like any other
				// malformed JSON.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = State.ERROR;
				throw new IOException("Bad playlist file " + filename, e);
			}
			state = State.DONE;
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				// Each write stamps the current time, which read later restores into timestamp.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("path", playlist.path);
				json.put("folder", playlist.folder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("advanceMode", playlist.advanceMode.name());
				if (playlist.source != null) {
					json.put("source", playlist.source.name());
				}
				// A null blob removes the key instead of storing it, and the constructor's
				// optJSONObject reads a missing key back as null.
				json.put("properties", playlist.properties);
				json.put("metadata", playlist.metadata);
				json.put("settings", playlist.settings);
				json.put("extras", playlist.extras);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("genre", item.genre).put("year", item.year));
				}
				json.put("items", tracks);
				// The text is encoded as UTF-8, matching the decoding in read.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// JSON errors reach callers as IOException, like stream errors.
				throw new IOException(e);
			}
		}
	}

	/** Builds a playlist's tracks from the four resource arrays. */
	public static class PlaylistExpander {
		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		public volatile State state = State.PENDING;
		public JSONObject properties;
		public JSONObject metadata;
		public JSONObject settings;
		public JSONObject extras;
		private final String playlistId;
		private final Builder.Source source;

		public PlaylistExpander(String playlistId, Builder.Source source) {
			this.playlistId = playlistId;
			this.source = source;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// As in PlaylistFile.read, a cancellation made first is not overwritten.
			if (!isCancelled()) {
				state = State.RUNNING;
			}
			Builder builder = new Builder(null);
			builder.path = playlistId;
			builder.source = source;
			// The expander's blobs are handed over by reference, so later changes to those objects
			// show in the builder too.
			builder.properties = properties;
			builder.metadata = metadata;
			builder.settings = settings;
			builder.extras = extras;
			// Tracks are added whether or not the expander is cancelled; cancellation only decides
			// whether DONE is recorded.
			builder.setTracks(files, titles, descriptions, types);
			if (!isCancelled()) {
				state = State.DONE;
			}
			return builder;
		}
	}
}
