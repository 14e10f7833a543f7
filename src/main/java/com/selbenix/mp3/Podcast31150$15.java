package com.selbenix.mp3;

final class Podcast31150$15 implements ShoutcastInfoLoader.TrackLoadListener
{
    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        podcast.onTrackInfoLoaded(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message text as lastBadHtml; other errors are dropped.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    Podcast31150$15(Podcast31150 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    private final Podcast31150 podcast;
    private final AudioItem item;
}
