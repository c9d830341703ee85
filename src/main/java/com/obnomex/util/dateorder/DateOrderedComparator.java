/*
 * Orders DateOrdered items by getTime, ascending or descending as the first constructor flag says,
 * and breaks ties on equal times by getOrderIdx, ascending or descending as the second flag says.
 * It returns 0 only when both time and order index are equal. For example, with dates descending,
 * an item at time 200 gets -1 against one at time 100, so it sorts first; at equal times with
 * order ascending, index 3 sorts before index 5.
 */
package com.obnomex.util.dateorder;

import java.util.Comparator;

public class DateOrderedComparator implements Comparator<DateOrdered> {

	private boolean mDateAscendig;

	private boolean mOrderAscending;

	public DateOrderedComparator(boolean dateAscending, boolean orderAscending) {
		mDateAscendig = dateAscending;
		mOrderAscending = orderAscending;
	}

	/**
	 * The two branches differ only in how times compare; the tie-break on order index is the same
	 * in both, and equal indexes fall through to 0 at the end.
	 */
	@Override
	public int compare(DateOrdered po1, DateOrdered po2) {
		// ascending (normal compare values directly)
		if (mDateAscendig) {
			if (po1.getTime() < po2.getTime())
				return -1;
			else if (po1.getTime() > po2.getTime())
				return 1;
			else
				// same publication dates - order by order idx
				if (mOrderAscending) {
					if (po1.getOrderIdx() < po2.getOrderIdx())
						return -1;
					else if (po1.getOrderIdx() > po2.getOrderIdx())
						return 1;
				} else {
					if (po1.getOrderIdx() > po2.getOrderIdx())
						return -1;
					else if (po1.getOrderIdx() < po2.getOrderIdx())
						return 1;
				}
		}
		// descending
		else {
			if (po1.getTime() > po2.getTime())
				return -1;
			else if (po1.getTime() < po2.getTime())
				return 1;
			else
				// same publication dates - order by order idx
				if (mOrderAscending) {
					if (po1.getOrderIdx() < po2.getOrderIdx())
						return -1;
					else if (po1.getOrderIdx() > po2.getOrderIdx())
						return 1;
				} else {
					if (po1.getOrderIdx() > po2.getOrderIdx())
						return -1;
					else if (po1.getOrderIdx() < po2.getOrderIdx())
						return 1;
				}
		}
		return 0;
	}

}
