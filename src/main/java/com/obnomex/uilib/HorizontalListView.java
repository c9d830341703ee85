package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

/** Horizontally scrolling list of adapter views (items may differ in width). */
public class HorizontalListView extends AdapterView<ListAdapter> {

	protected ListAdapter mAdapter;
	protected int mScrollX;
	protected int mFirstPosition;
	protected int mPendingItem = -1;
	protected boolean mDataChanged;
	/**
	 * Measured widths by position; mItemWidthsSum must always equal their sum for the average
	 * estimate.
	 */
	protected SparseIntArray mItemWidths = new SparseIntArray();
	protected int mItemWidthsSum;
	protected LinkedList<View> mRecycled = new LinkedList<View>();
	/**
	 * Weak keys let views that were dropped elsewhere be collected; the type decides which
	 * recycled view may be reused.
	 */
	private WeakHashMap<View, Integer> mViewTypes = new WeakHashMap<View, Integer>();
	protected Scroller mScroller;
	protected GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Only invalidation forgets widths; a plain change keeps them for the same positions.
			clearItemWidths();
			onChanged();
		}
	};

	private Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging the finger left gives a positive distance, which scrolls the content
				// further right.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because content moves against the finger; the fling is
				// bounded to 0..max scroll.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect r = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(r);
					if (r.contains((int) e.getX(), (int) e.getY())) {
						int pos = mFirstPosition + i;
						// Children always cover consecutive positions starting at mFirstPosition.
						performItemClick(child, pos, mAdapter.getItemId(pos));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		removeAllViewsInLayout();
		mRecycled.clear();
		mViewTypes.clear();
		clearItemWidths();
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToItem(position);
	}

	/** Scrolls so that the item at the position is centered (as far as the list bounds allow). */
	public void scrollToItem(int position) {
		mScroller.forceFinished(true);
		mPendingItem = position;
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The gesture detector sees every event, even one a child already handled.
		return mGesture.onTouchEvent(ev) || handled;
	}

	protected int getItemWidth(int position) {
		int w = mItemWidths.get(position, -1);
		if (w >= 0) return w;
		// not measured yet: estimate by the average measured width
		return mItemWidths.size() == 0 ? 0 : mItemWidthsSum / mItemWidths.size();
	}

	protected void clearItemWidths() {
		mItemWidths.clear();
		mItemWidthsSum = 0;
	}

	protected int getItemOffset(int position) {
		int x = 0;
		// Linear in position, and unmeasured items use the estimate, so offsets shift as more
		// items are measured.
		for (int i = 0; i < position; i++) x += getItemWidth(i);
		return x;
	}

	protected int getMaxScrollX() {
		// Total width minus the view width, never negative.
		return mAdapter == null ? 0 : Math.max(0, getItemOffset(mAdapter.getCount()) - getWidth());
	}

	protected View obtainView(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		View child = mAdapter.getView(position, pollRecycled(type), this);
		mViewTypes.put(child, type);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		// Adds only the difference, so remeasuring a position does not count it twice.
		mItemWidthsSum += child.getMeasuredWidth() - mItemWidths.get(position, 0);
		mItemWidths.put(position, child.getMeasuredWidth());
		return child;
	}

	private View pollRecycled(int type) {
		// Views with a negative type are never reused.
		if (type < 0) return null;
		for (Iterator<View> it = mRecycled.iterator(); it.hasNext();) {
			View v = it.next();
			Integer t = mViewTypes.get(v);
			if (t != null && t == type) {
				it.remove();
				return v;
			}
		}
		return null;
	}

	protected void recycleAll() {
		for (int i = 0; i < getChildCount(); i++) mRecycled.offer(getChildAt(i));
		removeAllViewsInLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) return;

		final int count = mAdapter.getCount();
		if (mDataChanged) {
			// A data change drops all children, since their positions may no longer match.
			recycleAll();
			mDataChanged = false;
		}
		if (count == 0) return;
		if (mItemWidths.size() == 0) {
			// one measured item gives the estimate for the others
			obtainView(0, -1);
			recycleAll();
		}
		if (mPendingItem >= 0) {
			int pos = Math.min(mPendingItem, count - 1);
			// E.g. offset 300, item width 100 and view width 400 give 300 + 50 - 200 = 150.
			mScrollX = getItemOffset(pos) + getItemWidth(pos) / 2 - getWidth() / 2;
			mPendingItem = -1;
		}
		else if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
		}
		mScrollX = Math.max(0, Math.min(mScrollX, getMaxScrollX()));

		// first visible position and its x
		int first = 0;
		int x = -mScrollX;
		// Skips items lying fully left of the view, but never past the last item.
		while (first < count - 1 && x + getItemWidth(first) <= 0) {
			x += getItemWidth(first++);
		}

		// keep the children that stay visible, recycle the others
		int oldFirstX = x;
		// oldFirstX is where the current first child would start; if the old children no longer
		// overlap the view, all are recycled.
		for (int i = first; i < mFirstPosition; i++) oldFirstX += getItemWidth(i);
		if (getChildCount() > 0 && (first >= mFirstPosition + getChildCount() || oldFirstX >= getWidth())) {
			recycleAll();
		}
		// Children scrolled off to the left are recycled.
		while (getChildCount() > 0 && mFirstPosition < first) {
			mRecycled.offer(getChildAt(0));
			removeViewsInLayout(0, 1);
			mFirstPosition++;
		}
		if (getChildCount() == 0) mFirstPosition = first;
		// Positions newly visible on the left are added in front of the kept children.
		while (mFirstPosition > first) {
			obtainView(--mFirstPosition, 0);
		}

		int pos = first;
		int idx = 0;
		// Reuses the kept children in order and adds new ones on the right until the width is
		// filled.
		while (pos < count && x < getWidth()) {
			View child = idx < getChildCount() ? getChildAt(idx) : obtainView(pos, -1);
			int w = child.getMeasuredWidth();
			child.layout(x, 0, x + w, child.getMeasuredHeight());
			x += w;
			pos++;
			idx++;
		}
		// Children past the right edge are recycled.
		while (getChildCount() > idx) {
			mRecycled.offer(getChildAt(idx));
			removeViewsInLayout(idx, 1);
		}

		if (!mScroller.isFinished()) {
			// Lays out again on each frame while a fling is still running.
			post(mRequestLayout);
		}
	}
}
