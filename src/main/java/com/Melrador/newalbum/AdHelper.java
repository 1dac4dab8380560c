package com.Melrador.newalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ad and leaves the ad container
 * empty and hidden.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Forgets loaded ads; the stand-in has none. */
	public static void reset() {
	}

	/**
	 * Empties and hides the container so the layout keeps no space for an ad; a null container is
	 * ignored.
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}
}
