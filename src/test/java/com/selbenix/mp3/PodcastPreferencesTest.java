/*
 * Robolectric tests for the PodcastPreferences activity and the scrim-inset layouts. The first
 * test checks the toolbar title and reads the default play mode before and after the play-mode
 * list preference changes. It then checks that the up button finishes the activity. The second
 * test checks that a scrim layout only turns drawing on once insets are applied and it has an
 * insetForeground drawable.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void playModeIsPickedShownAndRead() {
		// The default is read through the application context before the activity is built, so it
		// only reflects the initial value.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences activity = controller.get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Preferences", toolbar.getTitle().toString());

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());

		// callChangeListener only asks the listener whether the change is allowed. setValue then
		// stores the value, which both the summary and getDefaultPlayMode read back.
		assertTrue(playMode.callChangeListener("DOWNLOAD"));
		playMode.setValue("DOWNLOAD");
		assertEquals("Download", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

		// A menu item with the home id is what the toolbar's up button delivers to
		// onOptionsItemSelected.
		MenuItem up = new RoboMenuItem(android.R.id.home);
		activity.onOptionsItemSelected(up);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scrimIsDrawnIntoInsetsOnlyOnceTheyArriveAndOnlyWithADrawable() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// The first child of the content frame is the layout the activity set as its content view.
		View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root instanceof ScrimInsetsLinearLayout);
		assertTrue(root.getFitsSystemWindows());

		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "@color/scrim").build();
		ScrimInsetsRelativeLayout withScrim = new ScrimInsetsRelativeLayout(activity, attrs);
		assertTrue("no insets yet", withScrim.willNotDraw());
		// Insets of 24 on top and 48 at the bottom give the scrim an area to paint.
		withScrim.fitSystemWindows(new Rect(0, 24, 0, 48));
		assertFalse(withScrim.willNotDraw());

		// With null attributes there is no insetForeground drawable, so drawing stays off even
		// after insets arrive.
		ScrimInsetsFrameLayout noScrim = new ScrimInsetsFrameLayout(activity, null);
		noScrim.fitSystemWindows(new Rect(0, 24, 0, 48));
		assertTrue("no drawable: nothing to draw", noScrim.willNotDraw());
	}
}
