package com.Melrador.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources that the current theme gives.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	public static int getColorAttribute(Context context, int attrResId) {
		// Black when the theme does not set the attribute.
		return color(context, attrResId, Color.BLACK);
	}

	/** The resource an attribute names, 0 when the theme does not set it. */
	public static int getResourceAttribute(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		// true follows references, so an attribute that points at another attribute still
		// resolves.
		return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Colour of controls drawn on the themed background: its primary text colour. */
	public static int getControlColor(Context themedContext) {
		return color(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** Colour of controls that are off: the secondary text colour, or the active one at half strength. */
	public static int getInactiveColor(Context themedContext, int activeColor) {
		// The fallback halves the alpha and keeps the RGB: 0xFF336699 becomes 0x7F336699. Division
		// binds tighter than the shift.
		return color(themedContext, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | (Color.alpha(activeColor) / 2 << 24));
	}

	private static int color(Context context, int attrResId, int fallback) {
		// Resolved against the context's theme, so a themed context gives its own colours.
		TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycled in finally, so the array is returned even when getColor throws.
			values.recycle();
		}
	}
}
