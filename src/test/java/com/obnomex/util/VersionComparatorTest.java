package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {

	/** compare(a, b) is 1 when a is older than b: ForcedUpdateCheck forces the update when compare(minVersion, appVersion) == -1 */
	@Test
	public void comparesPartByPartAsNumbersOlderFirstGivesOne() {
		// Parts compare as numbers, so 9 is below 10.
		assertEquals(1, VersionComparator.compare("3.1.9", "3.1.10"));
		assertEquals(-1, VersionComparator.compare("3.2", "3.1.10"));
		assertEquals(-1, VersionComparator.compare("4", "3.9.9"));
		// A missing part counts as 0.
		assertEquals(0, VersionComparator.compare("3.1", "3.1.0"));
		assertEquals(1, VersionComparator.compare("0", "3.1.10"));
	}
}
