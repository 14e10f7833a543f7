package com.selbenix.mp3;

/**
 * Fills the track info for one item and shows dialog 2. A null info leaves artist, album and year
 * empty, and the shoutcast field is always cleared.
 */
final class Podcast31151TrackInfoCallback implements TrackInfoCallback {
  final Podcast31151 podcast;
  final AudioItem item;
  Podcast31151TrackInfoCallback(Podcast31151 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void onTrackInfoReceived(TrackInfo info) {
    podcast.removeDialog(3);

    podcast.stopTrackInfoTimer();

    podcast.trackInfoTitle = item.title;
    if (info != null) {
      podcast.trackInfoArtist = info.artist;
      podcast.trackInfoAlbum = info.album;
      podcast.trackInfoYear = info.year;
    }
    else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // Views are updated before dialog 2 is shown, so it opens with the new values.
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.releaseTrackInfoLoader();
    podcast.showDialog(2);
  }
}
