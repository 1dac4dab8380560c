package com.Melrador.newalbum;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/** The string NAME_activity_title of the activity; the app's name for an unknown index. */
	public static String get(Context context, int activityIndex) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index out of range, or a name with no matching string resource, leaves id at 0, so
		// app_name is used.
		int id = activityIndex >= 0 && activityIndex < names.length ? context.getResources()
				.getIdentifier(names[activityIndex] + "_activity_title", "string", context.getPackageName()) : 0;
		return context.getString(id != 0 ? id : R.string.app_name);
	}
}
