/*
 * Closes dialog 3 on the Podcast31150 screen it was given, then shows a long toast saying track
 * info could not be got.
 */
package com.selbenix.mp3;

import android.widget.Toast;

final class Podcast31150ErrorToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast31150ErrorToastRunnable(Podcast31150 podcast)
    {
        this.podcast = podcast;
    }

    private final Podcast31150 podcast;
}
