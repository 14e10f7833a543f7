/*
 * Checks the date parser against the date forms feeds use, and the time and size formatting the
 * player shows. Each expected value is computed on its own through java.time rather than through
 * the parser under test. Forms that give a date without a time or zone are compared against local
 * midnight in the default zone.
 */
package com.selbenix.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedTextTest {

	/**
	 * Turns an ISO-8601 instant into epoch milliseconds, the same unit as Date.getTime(), so each
	 * expectation can be written as a readable instant.
	 */
	private static long at(String isoInstant) {
		return Instant.parse(isoInstant).toEpochMilli();
	}

	@Test
	public void feedDatesParseInTheirForms() {
		long t = at("2003-06-10T04:05:06Z");
		assertEquals(t, DateParser.parse("Tue, 10 Jun 2003 04:05:06 GMT").getTime());
		// A zone offset moves the wall clock and not the instant: 00:05:06 at -0400 is 00:05:06
		// plus four hours, which is 04:05:06 UTC, the same t.
		assertEquals(t, DateParser.parse("Tue, 10 Jun 2003 00:05:06 -0400").getTime());
		assertEquals(t, DateParser.parse(" Tue,  10 Jun 2003 04:05:06 UT ").getTime());
		assertEquals("no day name, zone name", t, DateParser.parse("10 Jun 2003 00:05:06 EDT").getTime());
		assertEquals("a wrong day name is ignored", t, DateParser.parse("Fri, 10 Jun 2003 04:05:06 +0000").getTime());
		// The seconds may be left out, so the expected instant has zero seconds.
		assertEquals(at("2003-06-10T04:05:00Z"), DateParser.parse("Tue, 10 Jun 2003 04:05 GMT").getTime());
		assertEquals(t, DateParser.parse("2003-06-10T04:05:06Z").getTime());
		// 06:05:06 at +02:00 is 04:05:06 UTC, and t has no milliseconds, so the fraction .123456
		// must not add any.
		assertEquals(t, DateParser.parse("2003-06-10T06:05:06.123456+02:00").getTime());
		long localDay = LocalDate.of(2003, 6, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals(localDay, DateParser.parse("2003-06-10").getTime());
		assertEquals(LocalDate.of(2003, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				DateParser.parse("2003").getTime());

		// Input that cannot be read gives null rather than an exception, and so does a calendar
		// date that does not exist.
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse("yesterday"));
		assertNull("trailing text is not a date", DateParser.parse("2003-06-10 soon"));
		assertNull("no 31st of June", DateParser.parse("31 Jun 2003 04:05:06 GMT"));
	}

	@Test
	public void timesAndSizesAreFormatted() {
		// Whole seconds are truncated, so 999 ms shows 0:00. An hour field appears only when it is
		// non-zero: 3723000 ms is 1 h 2 min 3 s, which shows as 1:02:03. A negative time shows as
		// 0:00.
		assertEquals("0:00", TimeFormat.formatMillis(999));
		assertEquals("1:01", TimeFormat.formatMillis(61000));
		assertEquals("1:02:03", TimeFormat.formatMillis(3723000));
		assertEquals("0:00", TimeFormat.formatMillis(-1));
		assertEquals("30:00", TimeFormat.formatSeconds(1800));

		// The progress text divides by 1,000,000: 1500000 bytes shows as 1.50 MB.
		assertEquals("Downloading 1.50 MB of 3.00 MB", TimeFormat.formatProgress(RuntimeEnvironment.getApplication(),
				1500000, 3000000, "Downloading %1$s of %2$s"));
		// Kilobytes divide by 1024 instead, and the result is truncated: 3000000 / 1024 = 2929.69,
		// which gives 2929.
		assertEquals(2929, TimeFormat.toKilobytes(3000000));
	}
}
