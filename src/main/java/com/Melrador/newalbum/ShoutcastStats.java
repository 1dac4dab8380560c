package com.Melrador.newalbum;

/**
 * A stream server's statistics: the line of its 7.html page, which reads
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class ShoutcastStats {
	/**
	 * One shared instance, so callers must not change its fields.
	 */
	private static final ShoutcastStats EMPTY = new ShoutcastStats();

	public int currentListeners;
	/** 0 when the stream is offline. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** Parses the page's text; null when it is not such a line. */
	static ShoutcastStats parse(String html) {
		// Tags are stripped, and the split stops at 7 fields so commas in the title stay in it:
		// "3,1,5,100,2,128,A, B" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means this is not such a line.
		if (fields.length != 7) {
			return null;
		}
		try {
			ShoutcastStats stats = new ShoutcastStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.songTitle = fields[6].trim();
			return stats;
		} catch (NumberFormatException e) {
			// A single field that is not a number makes the whole line null.
			return null;
		}
	}
}
