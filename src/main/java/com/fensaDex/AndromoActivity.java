package com.fensaDex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate puts the screen's layout in place through the
 * setContentView() hook; the support action bar serves as the toolbar. Up navigation leads to the
 * first class of the screen's parent class names, unless the screen is that class itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the parent named by the screen's parent class names can be reached.
	 */
	public static class ParentNavigationHelper {
		public ParentNavigationHelper() {
		}

		public boolean isParentReachable(Activity activity, String style) {
			return parentClassName(activity) != null;
		}

		static String parentClassName(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames == null || classNames.length == 0 || classNames[0].equals(activity.getClass().getName())) {
				return null;
			}
			return classNames[0];
		}
	}

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the screen's layout; called by onCreate before it returns. */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar colour (the music controls' background) and the tint for icons and text; -1
	 * means none.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch comes from the theme once the screen has built its views: the primary colour,
		// and the toolbar theme's text colour as the tint.
		int accentColor = -1;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
		}
		onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), accentColor);
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	/** Runs once the screen is shown; the screens load their content ad here. */
	public void onDelayedAdLoad() {
	}

	void setToolbarTitle(int stringRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		}
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		String parent = ParentNavigationHelper.parentClassName(this);
		return parent != null ? new Intent().setClassName(this, parent) : super.getSupportParentActivityIntent();
	}

	/** The base part of menu creation; every screen passes false for the flag. */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}
}
