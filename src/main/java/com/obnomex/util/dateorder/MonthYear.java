package com.obnomex.util.dateorder;

/**
 * A month of a year, ordered by year, then month.
 */
public class MonthYear implements Comparable<MonthYear> {

	private final int mMonth;
	private final int mYear;

	public MonthYear(int month, int year) {
		mMonth = month;
		mYear = year;
	}

	@Override
	public int compareTo(MonthYear other) {
		// The year decides first, so month 12 of year 1 sorts before month 1 of year 2.
		if (mYear != other.mYear) return mYear < other.mYear ? -1 : 1;
		if (mMonth != other.mMonth) return mMonth < other.mMonth ? -1 : 1;
		return 0;
	}
}
