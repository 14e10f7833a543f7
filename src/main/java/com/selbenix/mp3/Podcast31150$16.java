package com.selbenix.mp3;

final class Podcast31150$16 implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        // Clearing first keeps no values from a previously shown track.
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // With no track info the artist, album and year are shown blank rather than left unset.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // All fields are filled before binding, and showingTrackInfo is set before the view is
        // refreshed.
        podcast.bindTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoView();
        podcast.showDialog(2);
    }

    Podcast31150$16(Podcast31150 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    private final Podcast31150 podcast;
    private final AudioItem item;
}
