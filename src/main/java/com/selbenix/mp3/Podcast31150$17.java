package com.selbenix.mp3;

final class Podcast31150$17
    implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Here the view is refreshed right after clearing, before the new fields are set and
        // before showingTrackInfo becomes true.
        podcast.updateTrackInfoView();
        podcast.trackInfoTitle = item.title;
        // Used when no track info is available: only title and description come from the item.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast31150$17(Podcast31150 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    private final Podcast31150 podcast;
    private final AudioItem item;
}
