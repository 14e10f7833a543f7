/*
 * Robolectric tests of AndromoActivity's up arrow and toolbar swatch, run through two small
 * subclasses: ListScreen, whose up target the test expects to be Podcast31149, and DetailScreen,
 * an episode screen that inflates its controls from a stub. Each test builds its screen with
 * setup() and then taps up.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A list screen as the podcast screens set one up. */
	public static class ListScreen extends AndromoActivity {
		@Override
		protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override
		protected String getActivityTypeForAnalytics() { return "Podcast"; }
		@Override
		protected String getActivityTitleForAnalytics() { return "list"; }
		@Override
		public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
		/**
		 * Up is shown only when this check passes; the first test makes it fail by removing
		 * Podcast31149 from the package manager.
		 */
		@Override
		protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Podcast31150_activity_title);
		}
	}

	/** An episode screen: its controls come from a stub that onCreate inflates. */
	public static class DetailScreen extends ListScreen {
		/**
		 * Kept by onToolbarSwatchReady so the second test can read the colours back.
		 */
		int swatch, textSwatch;

		@Override
		protected void setContentView() { setContentView(R.layout.audio_episode_main); }
		@Override
		protected boolean isDetailActivity() { return true; }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((ViewStub) findViewById(R.id.music_controls)).inflate();
		}

		/**
		 * Casts music_controls to LinearLayout, which only holds once onCreate has inflated the
		 * stub in its place; the second test expects this call to come after that.
		 */
		@Override
		protected void onToolbarSwatchReady(int swatch, int textSwatch) {
			this.swatch = swatch;
			this.textSwatch = textSwatch;
			((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(swatch);
		}
	}

	/**
	 * True when the action bar's display options have the DISPLAY_HOME_AS_UP bit set, that is,
	 * when the up arrow is shown.
	 */
	private static boolean showsUp(AndromoActivity activity) {
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void upArrowLeadsToTheHomeScreenOnlyWhereItIsDeclared() {
		ListScreen list = Robolectric.buildActivity(ListScreen.class).setup().get();
		assertEquals("Podcast 31150", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue(showsUp(list));
		// A menu item with android.R.id.home stands for a tap on the up arrow.
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(list).getNextStartedActivity();
		assertEquals("com.selbenix.mp3.Podcast31149", up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(list.isFinishing());

		// With the home screen no longer declared, a newly built list screen must show no up
		// arrow.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeActivity(new ComponentName(RuntimeEnvironment.getApplication(), "com.selbenix.mp3.Podcast31149"));
		ListScreen alone = Robolectric.buildActivity(ListScreen.class).setup().get();
		assertFalse("home screen not declared: no parent", showsUp(alone));
	}

	@Test
	public void detailScreenGoesBackAndGetsTheToolbarSwatchOnceItsViewsExist() {
		DetailScreen detail = Robolectric.buildActivity(DetailScreen.class).setup().get();
		assertTrue(showsUp(detail));
		assertEquals(ContextCompat.getColor(detail, R.color.primary), detail.swatch);
		// 0xDFFFFFFF is what ThemeUtils.getContrastColor gives for a colour of luminance at most
		// 0.179.
		assertEquals("light text on the dark primary colour", 0xDFFFFFFF, detail.textSwatch);

		detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// On the detail screen, up starts no activity; it only finishes the screen.
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertTrue(detail.isFinishing());
	}
}
