package com.selbenix.mp3;

/**
 * How an episode is played: streamed from the web, or downloaded first and played from the local
 * copy. The preference DEFAULT_PLAY_MODE stores one of these names.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
