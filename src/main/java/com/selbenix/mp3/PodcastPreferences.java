/*
 * Hosts the preferences screen: it inflates a layout, places a PodcastPreferencesFragment in its
 * content container and turns the toolbar into an action bar whose up arrow closes the screen. It
 * also gives other code the stored default play mode and reports its start and stop to
 * ActivityTracker.
 */
package com.selbenix.mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace rather than add, so the container holds a single preferences fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	/**
	 * Reads DEFAULT_PLAY_MODE, the key of the fragment's list preference, from the default shared
	 * preferences and falls back to STREAM when it is unset; the stored string must be a PlayMode
	 * constant name for valueOf.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode retVal = PlayMode.STREAM;
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			retVal = PlayMode.valueOf(sharedPreferences.getString(
					"DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up button in Toolbar/ActionBar clicked; close this screen
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop, so the tracker sees this screen only while it is
		// started.
		ActivityTracker.activityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.activityStopped(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
