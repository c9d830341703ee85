package com.obnomex.util;

/**
 * Compares dotted version names ("3.1.10") part by part as numbers; missing parts count as 0.
 */
public class VersionComparator {

	/**
	 * @return 1 if version1 is older than version2, -1 if it is newer, 0 if they are equal
	 */
	public static int compare(String version1, String version2) {
		int[] v1 = Parse.integerArray(version1, "\\.", 0);
		int[] v2 = Parse.integerArray(version2, "\\.", 0);
		int parts = Math.max(v1.length, v2.length);
		for (int i = 0; i < parts; i++) {
			int p1 = i < v1.length ? v1[i] : 0;
			int p2 = i < v2.length ? v2[i] : 0;
			// This is the reverse of the Comparator sign: "3.1.9" against "3.1.10" gives 1, since
			// 9 < 10.
			if (p1 != p2) return p1 < p2 ? 1 : -1;
		}
		return 0;
	}
}
