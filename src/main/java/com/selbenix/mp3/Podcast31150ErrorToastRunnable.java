package com.selbenix.mp3;

import android.widget.Toast;

final class Podcast31150ErrorToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast31150ErrorToastRunnable(Podcast31150 podcast)
    {
        this.podcast = podcast;
    }

    private final Podcast31150 podcast;
}
