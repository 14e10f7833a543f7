package com.selbenix.mp3;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The managers store the name in
 * their shared preferences and send it as the STATUS extra.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
