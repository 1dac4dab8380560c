/*
 * A track whose uri, title, description and type are fixed, plus album, genre and year, which can
 * change. equals compares the four fixed fields, while hashCode uses only the URI. The parcel form
 * is seven strings in a fixed order.
 */
package com.Melrador.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset path relative to the playlist's folder, or a remote URL.
 */
public class AudioItem implements Parcelable {

	/** Kind of track, named by the track types array. */
	public enum Type {
		AUDIO,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type fromName(String name) {
			// Null or empty means AUDIO. Other names are upper-cased in Locale.US, so
			// "live_stream" gives LIVE_STREAM and an unknown name throws IllegalArgumentException.
			return name == null || name.length() == 0 ? AUDIO : valueOf(name.toUpperCase(Locale.US));
		}
	}

	/**
	 * One shared instance with null strings and type AUDIO; its album, genre and year fields are
	 * shared too.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String album;
	public String genre;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return uri != null && !uri.contains(":") && !uri.startsWith("/");
	}

	public boolean isCacheable() {
		// Live streams are never cacheable, even when remote.
		return isRemote() && !type.isLiveStream();
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Two nulls count as the same; null and non-null do not.
		return a == null ? b == null : a.equals(b);
	}

	/** Trims the URI and drops a trailing slash. */
	public static String normalizeUri(String uri) {
		String result = uri.trim();
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem)other;
		return EqualsUtil.equal(uri, item.uri) && EqualsUtil.equal(title, item.title)
				&& EqualsUtil.equal(description, item.description) && type == item.type;
	}

	@Override
	public int hashCode() {
		// Items equal under equals have the same URI, so hashing the URI alone is consistent.
		// Album, genre and year take no part in either.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(genre);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads match the write order in
			// writeToParcel. Both orders must change together.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.genre = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
