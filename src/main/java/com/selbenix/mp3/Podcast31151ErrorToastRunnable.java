package com.selbenix.mp3;

import android.widget.Toast;

/**
 * Only dismisses dialog 3 and shows a long toast. The timer and the loader are left as they are.
 */
final class Podcast31151ErrorToastRunnable implements Runnable {
  final Podcast31151 podcast;
  Podcast31151ErrorToastRunnable(Podcast31151 podcast) {
    this.podcast = podcast;
  }

  @Override public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
  }
}
