package com.Melrador.newalbum;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and hands the toolbar's
 * colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether an activity has a parent to go up to. */
	public static class ParentHelper {
		/**
		 * The theme name is not consulted; only a parent activity declared for the activity in the
		 * manifest counts.
		 */
		public boolean isParentReachable(Activity activity, String themeName) {
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate has finished, so onToolbarSwatchReady
		// sees a fully built screen.
		int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		// With no toolbar theme attribute (0), the control colour is read from the activity's own
		// theme.
		Context toolbarContext = toolbarTheme != 0 ? ThemeUtils.getThemedContext(this, toolbarTheme) : this;
		onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), ThemeUtils.getControlColor(toolbarContext));
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	/** Creates the options menu after the screen has inflated its items. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when ads may load; the ad stand-in loads none. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colour (-1 for none) and the colour of controls drawn on it. */
	protected abstract void onToolbarSwatchReady(int swatch, int useColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract void setContentView();
}
