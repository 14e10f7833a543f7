package com.selbenix.mp3;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate calls the screen's setContentView() hook, then sets the
 * layout's Toolbar (R.id.toolbar) as the action bar, with the up arrow where the screen has a
 * parent. The analytics-name hooks are only for the screens to name themselves; no analytics
 * service is called.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * The navigation style in which a screen reaches its parent through the toolbar's up arrow.
	 */
	static final String NAVIGATION_MATERIAL = "material";

	protected Toolbar toolbar;

	/**
	 * Sets the screen's layout with setContentView(int).
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * The class names of the app's top screens; the first is the home screen, the parent of the
	 * others.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * A detail screen always has a parent: the screen that opened it, which the up arrow returns to.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True when this base colours the status bar from the toolbar swatch; false leaves the window
	 * colours to the screen.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean hasParent = isDetailActivity() || isParentReachable();
			actionBar.setDisplayHomeAsUpEnabled(hasParent);
			actionBar.setHomeButtonEnabled(hasParent);
		}
	}

	/**
	 * Runs after the screen's onCreate, so the swatch hook finds all of the screen's views. The
	 * swatch is the toolbar's own colour, with its contrast colour for text.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			int swatch = ((ColorDrawable) toolbar.getBackground()).getColor() | 0xFF000000;
			if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(swatch);
			}
			onToolbarSwatchReady(swatch, ThemeUtils.getContrastColor(swatch));
		}
	}

	/**
	 * Called once the toolbar's colours are known; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
	}

	/**
	 * Called when an ad may be loaded late. The ad stand-in (AdHelper) never calls it.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		// AppCompat passes the window title on to the support action bar.
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its items; show tells whether the
	 * menu is displayed.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean show) {
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			navigateUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A detail screen goes back to the screen that opened it; any other screen opens its parent,
	 * closing what was above it.
	 */
	private void navigateUp() {
		String parent = isDetailActivity() ? null : ParentChecker.getParentClassName(this);
		if (parent != null) {
			Intent intent = new Intent().setClassName(this, parent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Tells whether a screen's parent can be reached: in the material navigation style, the first
	 * of the screen's getParentClassNamesArray() is its parent when it is another screen declared
	 * in the manifest.
	 */
	public static class ParentChecker {

		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return NAVIGATION_MATERIAL.equals(navigationStyle) && getParentClassName(activity) != null;
		}

		static String getParentClassName(AndromoActivity activity) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames == null || classNames.length == 0) return null;
			String parent = classNames[0];
			if (parent == null || parent.equals(activity.getClass().getName())) return null;
			Intent intent = new Intent().setClassName(activity, parent);
			return activity.getPackageManager().resolveActivity(intent, 0) != null ? parent : null;
		}
	}
}
