package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilsTest {

	/**
	 * The pattern has no zone, so dates are parsed in the default zone and the days are local
	 * days.
	 */
	private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static Date d(String aDate) throws Exception {
		return F.parse(aDate);
	}

	/** the kiosk matches issues to days, the search filter limits its date pickers to whole days */
	@Test
	public void dayBoundaries() throws Exception {
		// The first and last millisecond of one day count as the same day.
		assertTrue(DateUtils.isSameDay(d("2026-03-29 00:00:00.000"), d("2026-03-29 23:59:59.999")));
		// One millisecond apart across midnight counts as different days.
		assertFalse(DateUtils.isSameDay(d("2026-03-28 23:59:59.999"), d("2026-03-29 00:00:00.000")));
		assertEquals(d("2026-03-29 00:00:00.000"), DateUtils.normalizeToDayStart(d("2026-03-29 13:45:10.500")));
		// The day end is the last millisecond of the day, not the next midnight.
		assertEquals(d("2026-03-29 23:59:59.999"), DateUtils.normalizeToDayEnd(d("2026-03-29 13:45:10.500")));
	}
}
