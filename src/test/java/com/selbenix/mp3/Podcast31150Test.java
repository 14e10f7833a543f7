package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Podcast31150 screens' jobs as a user reaches them, with AppHost playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31150Test {
	private static final String MANAGER = "com.selbenix.mp3.Podcast31150.PlaylistManager.action.";
	private AppHost host;

	@org.junit.Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@Test
	public void opensWithTheFeedsEpisodesListedAndLoadsTheSavedPlaylistOnTheNextStart() {
		ActivityController<Podcast31150> first = Robolectric.buildActivity(Podcast31150.class).setup();
		assertEquals("Podcast 31150", ((Toolbar) first.get().findViewById(R.id.toolbar)).getTitle().toString());
		View row = row(first.get(), 0);
		assertEquals("Episode 3", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Jan 20, 2025", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
		assertTrue(host.started.contains(MANAGER + "EXPAND"));
		host.until(() -> Podcast31150_PlaylistManager.readStatus(first.get()) == PlaylistManagerStatus.SAVED);
		first.pause().stop().destroy();

		host.started.clear();
		Podcast31150 second = Robolectric.buildActivity(Podcast31150.class).setup().get();
		assertEquals("Episode 1", ((TextView) row(second, 2).findViewById(R.id.title_text)).getText().toString());
		assertTrue(host.started.contains(MANAGER + "LOAD"));
		assertFalse(host.started.contains(MANAGER + "EXPAND"));
	}

	/** The list's row at position once the feed is listed. */
	private View row(Podcast31150 screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}
}
