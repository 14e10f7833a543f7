/*
 * When run, closes dialog 3 on the held podcast object and shows a long toast from a string
 * resource.
 */
package com.selbenix.mp3;

import android.widget.Toast;

/**
 * Dismisses the getting-track-info dialog (3) and shows the unable_to_get_track_info toast.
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
