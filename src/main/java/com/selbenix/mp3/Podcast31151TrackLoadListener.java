package com.selbenix.mp3;

/**
 * Ties a track-load callback to one AudioItem, so the loaded info is reported for the item the
 * load was started for.
 */
final class Podcast31151TrackLoadListener implements TrackInfoLoader3.TrackLoadListener {
  final Podcast31151 podcast;
  final AudioItem item;
  Podcast31151TrackLoadListener(Podcast31151 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void onLoaded(ShoutcastInfo xsInfo) {
    podcast.onTrackInfoLoaded(item, xsInfo);
  }

  /** Keeps the HTML of the last response for load statuses -3 and -1. */
  @Override public final void onLoadStatus(String html, int loadStatus) {
    if ((loadStatus == -3) || (loadStatus == -1)) {
      podcast.lastBadStatusHtml = html;
    }
  }
}
