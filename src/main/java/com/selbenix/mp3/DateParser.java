package com.selbenix.mp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that feeds give: RSS pubDate (RFC 822, with or without the day name, seconds
 * or zone), ISO 8601 / RFC 3339 (Atom, iTunes), a plain date and a bare year.
 */
public final class DateParser {

	private static final String[] PATTERNS = {
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm Z",
			"d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm:ss",
			"d MMM yyyy",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mmZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy",
	};

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own set.
	 */
	private static final ThreadLocal<SimpleDateFormat[]> FORMATS = new ThreadLocal<SimpleDateFormat[]>() {
		@Override
		protected SimpleDateFormat[] initialValue() {
			SimpleDateFormat[] formats = new SimpleDateFormat[PATTERNS.length];
			for (int i = 0; i < PATTERNS.length; i++) {
				formats[i] = new SimpleDateFormat(PATTERNS[i], Locale.US);
				formats[i].setLenient(false);
			}
			return formats;
		}
	};

	private DateParser() {
	}

	/**
	 * The date the text names, or null when it is none of the known forms.
	 */
	public static Date parse(String text) {
		if (text == null) return null;
		String s = text.trim().replaceAll("\\s+", " ")
				// the day name adds nothing, and feeds often get it wrong
				.replaceFirst("^[A-Za-z]+, ?", "")
				// fractions of a second
				.replaceFirst("(:\\d\\d)\\.\\d+", "$1")
				// ISO zones "Z" and "+01:00" in the RFC 822 form the Z pattern reads everywhere
				.replaceFirst("(\\d)Z$", "$1+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2")
				.replaceFirst(" UT$", " GMT");
		for (SimpleDateFormat format : FORMATS.get()) {
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length()) return date;
		}
		return null;
	}
}
