package com.selbenix.mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative times read "0:00".
	 */
	public static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	/**
	 * A time in seconds, formatted as formatMillis does.
	 */
	public static String formatSeconds(int seconds) {
		if (seconds < 0) seconds = 0;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * The byte count as a size such as "1.5 MB", put into format's one %s.
	 */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Both counts as sizes, put into format's %1$s and %2$s.
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * Whole kilobytes, so that byte counts fit a ProgressBar's int range.
	 */
	public static int toKilobytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
