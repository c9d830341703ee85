package com.obnomex.util.dateorder;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps one ALL node at index 0, then year and year+month nodes in descending date order, each
 * holding its items sorted newest first. The year and month/year lists are also kept descending,
 * without duplicates.
 */
public class DateOrderTree<T extends DateOrdered> {

	/** Calendar */
	private Calendar mCalendar;

	/** list of ordered nodes */
	private List<DateOrderTreeNode> mNodes;

	/** comparator for node items */
	private DateOrderedComparator mDateOrderedComp;

	/** list of years */
	private List<Integer> mYears;

	/** list of year+month combinations */
	private List<MonthYear> mMonthYears;

	/**
	 * ctor
	 */
	public DateOrderTree() {
		mCalendar = Calendar.getInstance();
		mNodes = new LinkedList<DateOrderTree<T>.DateOrderTreeNode>();
		// Newest time first; items with equal time are ordered by ascending order idx.
		mDateOrderedComp = new DateOrderedComparator(false, true);
		mYears = new ArrayList<Integer>();
		mMonthYears = new ArrayList<MonthYear>();
		// add "ALL" node at first position
		mNodes.add(new DateOrderTreeNode());
	}

	/**
	 * add missing nodes (force the tree entries to contain nodes for each
	 * month/year, event if there is no activity in that period)
	 * 
	 * @param year
	 *            start year
	 */
	private void forceAddMissingNodesFrom(int year) {
		// Walks from January of the given year up to, but not including, the current month. For
		// year Y with now in March of Y+1, that is 14 months.
		Calendar cur = new GregorianCalendar();
		// Day 1 keeps month stepping from overflowing short months.
		cur.set(year, 0, 1);
		Calendar last = new GregorianCalendar();
		while (cur.get(Calendar.YEAR) != last.get(Calendar.YEAR)
				|| cur.get(Calendar.MONTH) != last.get(Calendar.MONTH)) {
			getNode(cur.get(Calendar.YEAR), true);
			getNode(cur.get(Calendar.YEAR), cur.get(Calendar.MONTH), true);
			addYear(cur.get(Calendar.YEAR));
			addMonthYear(cur.get(Calendar.MONTH), cur.get(Calendar.YEAR));
			cur.add(Calendar.MONTH, 1);
		}
	}

	/**
	 * add node to the tree
	 * 
	 * @param e
	 *            element to add
	 */
	public void add(T e) {
		// Each item is stored three times: in the ALL node, its year node and its month node.
		mNodes.get(0).add(e);
		getNode(e.getYear(), true).add(e);
		getNode(e.getYear(), e.getMonth(), true).add(e);
		addYear(e.getYear());
		addMonthYear(e.getMonth(), e.getYear());
	}

	/**
	 * Inserts before the first entry that compares lower, keeping the list descending; an equal
	 * entry means the pair is already present.
	 */
	protected void addMonthYear(int month, int year) {
		MonthYear my = new MonthYear(month, year);
		for (int i = 0; i < mMonthYears.size(); i++) {
			int comp = mMonthYears.get(i).compareTo(my);
			if (comp < 0) {
				mMonthYears.add(i, my);
				return;
			} else if (comp == 0)
				return;
		}
		mMonthYears.add(my);
	}

	protected void addYear(int year) {
		for (int i = 0; i < mYears.size(); i++) {
			// Both sides unbox, so values are compared, not Integer identity.
			if (mYears.get(i) < year) {
				mYears.add(i, year);
				return;
			} else if (mYears.get(i) == year)
				return;
		}
		mYears.add(year);
	}

	/**
	 * get list of all PDFs
	 * 
	 * @return list of all PDFs
	 */
	public List<T> getAll() {
		if (getNodeAll() != null)
			return getNodeAll().getItems();
		return null;
	}

	/**
	 * get list of month/year combinations
	 * 
	 * @return list of month/year combinations
	 */
	public List<MonthYear> getMonthYears() {
		return mMonthYears;
	}

	/**
	 * get node for the given year
	 * 
	 * @param year
	 *            year of the node
	 * @return date ordered tree node for the given year
	 */
	public DateOrderTreeNode getNode(int year) {
		return getNode(year, false);
	}

	/**
	 * get ALL node
	 * 
	 * @return ALL node (containing all elements)
	 */
	public DateOrderTreeNode getNodeAll() {
		// Relies on the ALL node staying first; its MAX_VALUE year and month sort it ahead of
		// every node inserted later.
		return mNodes.get(0);
	}

	/**
	 * get list of nodes (first node is ALL node)
	 * 
	 * @return nodes
	 */
	public List<DateOrderTreeNode> getOrderedItems() {
		// Live list; changes made by callers alter the tree.
		return mNodes;
	}

	/**
	 * get list of all years
	 * 
	 * @return list of all years (sorted descending)
	 */
	public List<Integer> getYears() {
		return mYears;
	}

	public void removeNode(DateOrderTreeNode node) {
		// Removes the first node equal by type, year and month, not only the same instance.
		mNodes.remove(node);
	}

	protected DateOrderTreeNode getNode(int year, boolean create) {
		for (int i = 0; i < mNodes.size(); i++) {
			DateOrderTreeNode n = mNodes.get(i);
			if (n.getType() == NODE_TYPE.YEAR && n.getYear() == year)
				return n;
		}
		if (create) {
			DateOrderTreeNode n = new DateOrderTreeNode(year);
			for (int i = 0; i < mNodes.size(); i++) {
				// Inserts before the first node that sorts after the new one. A new year node
				// lands ahead of its own month nodes, since their month is lower than MAX_VALUE.
				if (mNodes.get(i).compareTo(n) > 0) {
					mNodes.add(i, n);
					return n;
				}
			}
			mNodes.add(n);
			return n;
		}
		return null;
	}

	public enum NODE_TYPE {
		YEAR, YEAR_MONTH, ALL
	};

	/**
	 * nodes of the tree
	 */
	public class DateOrderTreeNode implements
			Comparable<DateOrderTreeNode> {

		/** ordered pdfs */
		protected List<T> mItems;

		/** year (if node is year or year+month) */
		protected int mYear;

		/** month (if node is year+month) */
		protected int mMonth;

		/** type */
		protected NODE_TYPE mType;

		/** date */
		protected Date mDate;

		public DateOrderTreeNode() {
			this.mItems = new LinkedList<T>();
			mType = NODE_TYPE.ALL;
			// MAX_VALUE sorts the ALL node ahead of all year nodes; this node has no date.
			mYear = Integer.MAX_VALUE;
			mMonth = Integer.MAX_VALUE;
		}

		public DateOrderTreeNode(int year) {
			this.mItems = new LinkedList<T>();
			mType = NODE_TYPE.YEAR;
			mYear = year;
			// A MAX_VALUE month places a year node before the month nodes of the same year.
			mMonth = Integer.MAX_VALUE;
			// Uses the tree's shared calendar; clear() drops the time fields, so the date is
			// midnight on January 1 in the default time zone.
			mCalendar.clear();
			mCalendar.set(year, 0, 1, 0, 0);
			mDate = new Date(mCalendar.getTimeInMillis());
		}

		public DateOrderTreeNode(int year, int month) {
			this.mItems = new LinkedList<T>();
			mType = NODE_TYPE.YEAR_MONTH;
			this.mYear = year;
			this.mMonth = month;
			mCalendar.clear();
			// Month is 0-based, as in Calendar.
			mCalendar.set(year, month, 1, 0, 0);
			mDate = new Date(mCalendar.getTimeInMillis());
		}

		protected void add(T e) {
			for (int i = 0; i < mItems.size(); i++) {
				// Inserts before the first item that sorts after e, so an equal item goes behind
				// those already present.
				if (mDateOrderedComp.compare(mItems.get(i), e) > 0) {
					mItems.add(i, e);
					return;
				}
			}
			mItems.add(e);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof DateOrderTree.DateOrderTreeNode) {
				return isSame((DateOrderTreeNode) o);
			} else
				return false;
		}

		public String formatToString(String defaultText) {
			switch (mType) {
			case YEAR:
				return Integer.toString(mYear);
			case YEAR_MONTH:
				// Expects a 0-based Calendar month.
				return DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG);
			default:
				return defaultText;
			}
		}

		public Date getDate() {
			return mDate;
		}

		/**
		 * get list of pdfs
		 * 
		 * @return pdfs
		 */
		public List<T> getItems() {
			return mItems;
		}

		/**
		 * get month of the node. Only possible for NODE_TYPE yearmonth
		 * 
		 * @return month idx (0-based)
		 */
		public int getMonth() {
			return mMonth;
		}

		/**
		 * get type of the node
		 * 
		 * @return NODE_TYPE year, yearmonth or all
		 */
		public NODE_TYPE getType() {
			return mType;
		}

		/**
		 * get year of the node. Only possible for NODE_TYPE year or yearmonth
		 * 
		 * @return year
		 */
		public int getYear() {
			return mYear;
		}

		public boolean isSame(DateOrderTreeNode otherNode) {
			return mType == otherNode.mType && mYear == otherNode.mYear
					&& mMonth == otherNode.mMonth;
		}

		/**
		 * Compares nodes (reverse to create entries in descending date order)
		 */
		@Override
		public int compareTo(DateOrderTree<T>.DateOrderTreeNode other) {
			// Descending: a later year or month returns -1. Year node (Y, MAX_VALUE) against month
			// node (Y, 5) gives -1.
			if (mYear > other.mYear)
				return -1;
			else if (mYear < other.mYear)
				return 1;
			else if (mMonth > other.mMonth)
				return -1;
			else if (mMonth < other.mMonth)
				return 1;
			return 0;
		}

		public String formatToString(String defaultText,
				boolean yearWithNameTitles) {
			switch (mType) {
			case YEAR:
				return Integer.toString(mYear);
			case YEAR_MONTH:
				return DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG)
						+ (yearWithNameTitles ? " " + Integer.toString(mYear)
								: "");
			default:
				return defaultText;
			}
		}

		public String formatToString() {
			return formatToString("", false);
		}

	}

	/**
	 * ctor with initial list of ordered items
	 * 
	 * @param list
	 *            items
	 * 
	 */
	public DateOrderTree(List<T> list) {
		this();
		for (int i = 0; i < list.size(); i++)
			add(list.get(i));
	}

	/**
	 * ctor with initial items and filling nodes for each month/year from a
	 * given year to now
	 * 
	 * @param list
	 *            current items
	 * @param fromYear
	 *            year from which filling should start
	 */
	public DateOrderTree(List<T> list, int fromYear) {
		this();
		for (int i = 0; i < list.size(); i++)
			add(list.get(i));
		// Filling runs after the items are added, so existing nodes are reused.
		forceAddMissingNodesFrom(fromYear);
	}

	protected DateOrderTreeNode getNode(int year, int month, boolean create) {
		for (int i = 0; i < mNodes.size(); i++) {
			DateOrderTreeNode n = mNodes.get(i);
			if (n.getType() == NODE_TYPE.YEAR_MONTH && n.getYear() == year
					&& n.getMonth() == month)
				return n;
		}
		if (create) {
			DateOrderTreeNode n = new DateOrderTreeNode(year, month);
			for (int i = 0; i < mNodes.size(); i++) {
				if (mNodes.get(i).compareTo(n) > 0) {
					mNodes.add(i, n);
					return n;
				}
			}
			mNodes.add(n);
			return n;
		}
		return null;
	}

	public DateOrderTreeNode getNode(int year, int month) {
		return getNode(year, month, false);
	}

}
