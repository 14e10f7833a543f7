package com.selbenix.mp3;

/**
 * Shows dialog 2 with only the item's title and description, leaving all other track fields empty.
 * It releases the loader before filling the fields.
 */
final class Podcast31151TrackInfoRunnable implements Runnable {
  final Podcast31151 podcast;
  final AudioItem item;
  Podcast31151TrackInfoRunnable(Podcast31151 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void run() {
    podcast.removeDialog(3);

    podcast.stopTrackInfoTimer();

    podcast.releaseTrackInfoLoader();

    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
