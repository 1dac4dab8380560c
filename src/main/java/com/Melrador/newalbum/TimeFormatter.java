package com.Melrador.newalbum;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int time) {
		// Negative times show as 0:00. For example, 65000 gives "1:05" and 3725000 gives
		// "1:02:05".
		int seconds = Math.max(time, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
