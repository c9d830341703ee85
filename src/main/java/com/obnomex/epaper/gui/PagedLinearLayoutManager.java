package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.R;

/**
 * Layout manager that allows user to flip left and right
 * through pages of data.  The column width determines how many
 * columns fit on a page; each page holds a single row.  No scrolling in
 * vertical orientation.
 */
public class PagedLinearLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {
	private static final boolean DBG                  = false;
	private static final String  DBG_TAG              = "LayoutManager";
	
	// [horizontal] Cell positions
	private              int     cellBordersHorizontal[];
	private              int     cellBordersVertical[];
	
	private SparseArray<GridCell> cells;
	
	protected int mColumnWidth;
	
	private boolean forceClearOffsets;
	private       OnPageChangedListener mListener;
	private final Rect                  itemDecorationInsets = new Rect();
	
	protected int mPageWidth        = -1;
	protected int mColumnsCount     = Integer.MAX_VALUE;
	private   int mCurrentPage      = 0;
	private   int mTotalPages       = 0;
	protected boolean mColumnWidthChanged = true;
	protected int     mLayoutedWidth      = -1;
	protected Context mContext;
	
	
	/**
	 * Constructor for manually setting up the grid
	 *
	 * @param context     Current context, will be used to access resources.
	 * @param columnWidth The maximum width a column can have in pixels. New columns will be added
	 *                    on orientation changes or if you change the value dynamically.
	 */
	public PagedLinearLayoutManager(Context context, int columnWidth) {
		mContext = context;
		mColumnWidth = columnWidth;
		mColumnWidthChanged = true;
		requestLayout();
	}
	
	/**
	 * Constructor used when layout manager is set in XML by RecyclerView attribute
	 * "layoutManager". Reads the column width from the styled attributes.
	 */
	public PagedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
	                                int defStyleRes) {
		mContext = context;
		TypedArray styledAttributes =
				context.obtainStyledAttributes(attrs, R.styleable.PagedLinearLayoutManager, defStyleAttr, defStyleRes);
		// A missing attribute gives width 0, and calculateColumns never computes columns for it,
		// so layout is skipped.
		int columnWidth = styledAttributes.getDimensionPixelSize(R.styleable.PagedLinearLayoutManager_columnWidth, 0);
		styledAttributes.recycle();
		
		mColumnWidth = columnWidth;
		mColumnWidthChanged = true;
		requestLayout();
	}
	
	//region Calculation methods
	/**
	 * Calculate every column and row to speed up onLayoutChildren().
	 */
	private void calculateCellBorders() {
		// Horizontal Rects
		cellBordersHorizontal = new int[mColumnsCount];
		// Index 0 is the top of the content area and index 1 its bottom.
		cellBordersVertical = new int[2];
		
		int freeSpace = mPageWidth - getPaddingLeft() - getPaddingRight();
		freeSpace = freeSpace - (mColumnWidth * mColumnsCount);
		
		int step = 0;
		// Spread the leftover width evenly over the gaps between columns. For example, 1000 px
		// usable with three 300 px columns leaves 100 px, so the step is 50 px and columns start
		// at 0, 350 and 700. A single column gets no gap.
		if (mColumnsCount > 1) step = (int) Math.floor(freeSpace / (mColumnsCount - 1));
		
		int x = getPaddingLeft();
		for (int i = 0; i < mColumnsCount; i++) {
			cellBordersHorizontal[i] = x;
			x += mColumnWidth;
			x += step;
		}
		
		// Vertical Rects
		int maxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		
		cellBordersVertical[0] = getPaddingTop();
		cellBordersVertical[1] = cellBordersVertical[0] + maxHeight;
	}
	
	/**
	 * Sets the number of columns in the layout.
	 */
	protected void calculateColumns() {
		// Recount only when the column width or the measured width changed. With a zero or
		// negative width the previous count is kept, so it stays at Integer.MAX_VALUE until a real
		// width arrives.
		if (mColumnWidthChanged || mPageWidth != mLayoutedWidth) {
			if (mColumnWidth > 0 && mPageWidth > 0) {
				// Integer division already floors. For example, 1000 px usable / 300 px columns =
				// 3 columns. Too narrow a page still gets one column.
				int columns      = (int) Math.floor((mPageWidth - getPaddingRight() - getPaddingLeft()) / mColumnWidth);
				mColumnsCount = Math.max(1, columns);
				mColumnWidthChanged = false;
				mLayoutedWidth = mPageWidth;
			}
		}
	}
	
	/**
	 * Calculates the cell placement/order in the grid based on the number of columns in the grid. Sets the
	 * index and row number of each item. This information is used later to place the item
	 * in the right position.
	 *
	 * @param recycler The recycler that can be used to view a given item
	 * @param state    The current state of RecyclerView
	 */
	private void calculateCellPositions(RecyclerView.Recycler recycler, RecyclerView.State state) {
		final int itemCount = state.getItemCount();
		cells = new SparseArray<>(itemCount);
		int row    = 0;
		int column = 0;
		// Loop through all items and assign them to rows, columns
		for (int i = 0; i < itemCount; i++) {
			if (column >= mColumnsCount) {
				// A row index is also the page index, which is why layoutPage multiplies the row
				// by the page width.
				row++;
				column = 0;
			}
			
			cells.put(i, new GridCell(row, column));
			column++;
		}
	}
	
	private void clearData() {
		cells = null;
		forceClearOffsets = false;
	}
	
	//endregion
	
	//region Utility
	/**
	 * Gets the first (top left) item in a page.
	 *
	 * @param page Page to get first index in
	 * @return The index for the first item in a page
	 */
	public int getFirstPositionInPage(int page) {
		return mColumnsCount * page;
	}
	
	/**
	 * Gets the last item in a page.
	 *
	 * @param page  Page to get last index in
	 * @param state state of LayoutManager, passed by default
	 * @return The index for the last item in a page, capped at the last item
	 */
	private int getLastPositionInPage(int page, RecyclerView.State state) {
		int lastIndex = mColumnsCount * (page + 1) - 1;
		
		if (lastIndex > state.getItemCount() - 1) {
			lastIndex = state.getItemCount() - 1;
		}
		return lastIndex;
	}
	
	/**
	 * Gets the page the given item index lives on.
	 *
	 * @param position index to get page from
	 * @return Page that the item would live on
	 */
	public int getPageIndex(int position) {
		return (int) Math.floor((position / mColumnsCount));
	}
	
	/**
	 * Gets the total page count.
	 *
	 * @return The total possible page count.
	 */
	public int getTotalPages() {
		return mTotalPages;
	}
	
	/**
	 * Gets the current page being displayed.
	 *
	 * @return The current page position.
	 */
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	/**
	 * Gets the first item position of a page.
	 *
	 * @param position Page to get the first item position for
	 * @return The first item position of the page, or -1 if it is out of range
	 */
	public int findPositionForPage(int position) {
		int index = position * mColumnsCount;
		// Negative indexes and indexes past the item count give -1.
		if (index < 0 || index > getItemCount()) {
			index = -1;
		}
		return index;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		mColumnWidthChanged = true;
		requestLayout();
	}
	//endregion
	
	//region Layout
	
	/**
	 * Layout a children view at the specified index into the recycler at
	 * given offset.
	 *
	 * @param page     Page to layout.
	 * @param offset   How far over this page should start at.
	 * @param recycler Recycler instance to get views from.
	 * @param state    State instance for current predictions.
	 * @return 0 if any item of the page is removed or the page is invalid, otherwise the page width.
	 */
	private int layoutPage(int page, int offset, RecyclerView.Recycler recycler,
	                       RecyclerView.State state) { // Ignore invalid pages;
		boolean ignored = false;
		
		if (page < 0 || page >= mTotalPages) {
			return 0;
		}
		
		final int firstIndex = getFirstPositionInPage(page);
		final int lastIndex  = getLastPositionInPage(page, state);
		
		// Pages before the current one are inserted at the front, others appended
		int pageOffset = page < mCurrentPage ? 0 : getChildCount();
		// Loop through the view that compose this page
		for (int i = firstIndex; i <= lastIndex; i++) {
			View view = recycler.getViewForPosition(i);
			
			RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
			
			ignored |= layoutParams.isItemRemoved();
			GridCell cell = cells.get(i);
			
			// Add the view at this index before measuring it
			addView(view, pageOffset);
			
			// Needs to account for decorators and margins when measuring child
			final int widthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(mColumnWidth, View.MeasureSpec.EXACTLY, 0, layoutParams.width, false);
			// Width is forced to the column width; height may use at most the padded content
			// height.
			final int heightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(cellBordersVertical[1] - cellBordersVertical[0], View.MeasureSpec.AT_MOST, 0, layoutParams.height, false);
			
			measureChildWithDecorationsAndMargin(view, widthSpec, heightSpec);
			
			// Calculate the left position of the view from its page, the offset and its column border
			final int left = offset + (cells.get(i).row * mPageWidth) + cellBordersHorizontal[cell.column];
			final int top  = cellBordersVertical[0];
			
			layoutDecorated(view,
					left + layoutParams.leftMargin,
					top + layoutParams.topMargin,
					left + layoutParams.leftMargin + getDecoratedMeasuredWidth(view),
					top + layoutParams.topMargin + getDecoratedMeasuredHeight(view));
			pageOffset++;
		}
		// A page holding an item being removed reports zero width.
		return ignored ? 0 : mPageWidth;
	}
	
	/**
	 * Takes care of measuring child views and layout holding margins for decorators
	 * as specified.
	 *
	 * @param view            Child view to measure
	 * @param widthUsedSpec   Spec to use for measurement
	 * @param heightUsedSpec  Spec to use for measurement
	 */
	private void measureChildWithDecorationsAndMargin(View view, int widthUsedSpec, int heightUsedSpec) {
		calculateItemDecorationsForChild(view, itemDecorationInsets);
		final RecyclerView.LayoutParams lp =
				(RecyclerView.LayoutParams) view.getLayoutParams();
		widthUsedSpec = updateSpecWithExtra(widthUsedSpec, lp.leftMargin + itemDecorationInsets.left,
				lp.rightMargin + itemDecorationInsets.right);
		heightUsedSpec = updateSpecWithExtra(heightUsedSpec, lp.topMargin + itemDecorationInsets.top,
				lp.bottomMargin + itemDecorationInsets.bottom);
		view.measure(widthUsedSpec, heightUsedSpec);
	}
	
	/**
	 * Recycles a page. The page is mapped to its slot among the attached pages
	 * (previous, current, next) and the views in that slot are removed.
	 *
	 * @param page     Recycled page
	 * @param recycler Recycler for use in removeAndRecycleViewAt
	 * @param state    State for checking current position in data set
	 */
	private void recyclePage(int page, RecyclerView.Recycler recycler,
	                         RecyclerView.State state) {
		if (page < 0 || page >= mTotalPages) {
			return;
		}
		
		// Attached pages occupy child slots 0, 1 and 2 (previous, current, next). Here the page
		// number becomes its slot, and the slot selects child indexes slot*columns onward.
		if (page < mCurrentPage) {
			page = 0;
		} else if (page > mCurrentPage) {
			page = 2;
		}
		
		final int firstIndex = getFirstPositionInPage(page);
		final int lastIndex  = getFirstPositionInPage(page + 1) - 1;
		
		// Remove from the highest index down so removals don't shift indexes still to be visited.
		for (int i = lastIndex; i >= firstIndex; i--) {
			// A short last page leaves part of its slot empty.
			if (getChildAt(i) != null) {
				removeAndRecycleViewAt(i, recycler);
			}
		}
	}
	//endregion
	
	//region RecyclerView
	
	/**
	 * Resets the scroll flags for this instance.
	 */
	private void reset() {
		clearData();
		mCurrentPage = 0;
		// -1 never matches a computed page count, so the next layout reports the page count again.
		mTotalPages = -1;
		requestLayout();
	}
	
	//endregion
	
	//region LayoutManager overrides
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return true;
	}
	
	@Override
	public boolean canScrollVertically() {
		return false;
	}

	/**
	 * Shifts to the given adapter position. This is the same as doing a smooth
	 * scroll, scrolling by page instead of by position.
	 */
	@Override
	public void scrollToPosition(int position) {
		PageSmoothScroller pageScroller = new PageSmoothScroller(mContext);
		pageScroller.setTargetPosition(position);
		startSmoothScroll(pageScroller);
	}
	
	/**
	 * Animates a change to a new adapter position by delegating to
	 * scrollToPosition. The RecyclerView instance passed in is not used.
	 */
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView,
	                                   RecyclerView.State state,
	                                   int position) {
		scrollToPosition(position);
	}
	
	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public boolean canScrollHorizontally() {
		return true;
	}
	
	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
		return new RecyclerView.LayoutParams(context, attrs);
	}
	
	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return new RecyclerView.LayoutParams(lp);
	}
	
	/**
	 * Accepts any RecyclerView layout params.
	 */
	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
		// Every RecyclerView.LayoutParams passes, so generateLayoutParams is not needed to convert
		// them.
		return lp instanceof RecyclerView.LayoutParams;
	}
	
	/**
	 * Lays out all children
	 */
	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Don't do anything if the layout should be skipped for this state
		if (shouldSkipLayoutChildren(state)) {
			return;
		}

		mPageWidth = getWidth();
		
		calculateColumns();
		// Integer.MAX_VALUE means the columns were never computed, so there is no grid to lay out
		// yet.
		if (mColumnsCount == 0 || mColumnsCount == Integer.MAX_VALUE) return;
		
		int     leftOffset        = 0;
		// Listeners are told only on a real layout pass, unless the page count changed.
		boolean notifyPageCount   = !state.isPreLayout() && !state.isMeasuring();
		boolean notifyCurrentPage = notifyPageCount;
		
		// Each page is one row, so pages = ceil(items / columns). For example, 7 items in 3
		// columns make 3 pages.
		int pageCount = (int) Math.ceil(state.getItemCount() / (float) mColumnsCount);
		if (pageCount != mTotalPages) {
			mTotalPages = pageCount;
			notifyPageCount = true;
			notifyCurrentPage = true;
		}
		
		calculateCellBorders();
		
		calculateCellPositions(recycler, state);
		
		// Clear offsets if item count is 0
		if (state.getItemCount() == 0) {
			// With no items, everything is scrapped and the page returns to 0.
			detachAndScrapAttachedViews(recycler);
			mCurrentPage = 0;
			notifyCurrentPage = true;
		} else {
			if (forceClearOffsets) {
				// Put the current page exactly at the left padding, ignoring any partial scroll.
				leftOffset = -(mCurrentPage * mPageWidth);
				forceClearOffsets = false;
			} else if (getChildCount() != 0) {
				// Calculate offset by seeing where the current visible item is in relation
				// to the left of the container
				int anchorPosition = getFirstPositionInPage(mCurrentPage > 1 ? 1 : mCurrentPage);
				View anchorVisibleView = null;
				if (anchorPosition > -1) {
					anchorVisibleView = getChildAt(anchorPosition);
					
					if (anchorVisibleView != null) {
						// Subtract padding since decorated left/right includes it
						leftOffset = getDecoratedLeft(anchorVisibleView) - getPaddingLeft();
					}
				}
				// Turn the current page's offset into the offset of page 0, which layoutPage
				// expects.
				leftOffset = leftOffset - (mCurrentPage * mPageWidth);
			}
			
			// Detach all existing views from the layout.
			detachAndScrapAttachedViews(recycler);
			
			// Lay out the previous, current and next page
			for (int i = -1; i <= 1; i++) {
				layoutPage(mCurrentPage + i, leftOffset, recycler, state);
			}
		}

		if (mListener != null) {
			if (notifyPageCount) {
				mListener.onPageCountChanged(mTotalPages);
			}
			
			if (notifyCurrentPage) {
				mListener.onCurrentPageChanged(mCurrentPage);
			}
		}
	}

	protected boolean shouldSkipLayoutChildren(RecyclerView.State state) {
		return state.isMeasuring();
	}

	/**
	 * Scroll horizontally by the given offset, recycling offscreen pages and
	 * creating the ones that appear on screen.
	 *
	 * @param dx       Distance to scroll by in pixels. X increases as you move toward the
	 *                 right of the screen.
	 * @param recycler Recycler to use for fetching potentially cached views for a
	 *                 position
	 * @param state    Transient state of RecyclerView
	 *
	 */
	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler,
	                                RecyclerView.State state) {
		if (getChildCount() == 0 || dx == 0) {
			return 0;
		}
		
		// Take leftmost measurements from the top-left child
		View view = null;
		// the anchor child will not be at the front of the list
		int anchorPosition = getFirstPositionInPage(mCurrentPage > 1 ? 1 : mCurrentPage);
		
		int anchorOffset = 0;
		if (anchorPosition > -1) {
			view = getChildAt(anchorPosition);
			if (view != null) {
				// Subtract padding since decorated left/right includes it
				anchorOffset = getDecoratedLeft(view) - getPaddingLeft();
			}
		}
		final int anchorLeft       = anchorOffset;
		int rightVisiblePage = anchorOffset + mPageWidth;
		int delta            = dx;
		// Make sure this is relative to a page, not the anchor's offset
		anchorOffset -= mCurrentPage * mPageWidth;
		
		// Make sure delta doesn't move the views too far left
		if (dx < 0) {
			// Clamp so page 0 never moves right of the padding. For example, on page 2 with the
			// anchor at 0, the view can move back at most 2 page widths.
			delta = Math.max(dx, anchorOffset);
			
			// If the delta reveals more then half the page recycle and update
			if (anchorLeft - delta > mPageWidth / 2) {
				if (mCurrentPage > 0) {
					// Recycle before changing mCurrentPage, since recyclePage maps pages relative
					// to it. Lay out afterwards, since layoutPage picks the front or the back by
					// it.
					recyclePage(mCurrentPage + 1, recycler, state);
					mCurrentPage--;
					
					if (mListener != null) {
						mListener.onCurrentPageChanged(mCurrentPage);
					}
					
					layoutPage(mCurrentPage - 1, anchorOffset, recycler, state);
				}
			}
		} else {
			// maxX is the distance left until the last page's start reaches the padding.
			int maxX = anchorOffset + (Math.max(mTotalPages - 1, 0) * mPageWidth);
			if (maxX < 0) {
				maxX = 0;
			}
			
			delta = Math.min(dx, maxX);
			
			// If the delta reveals more then half the page recycle and update
			if (rightVisiblePage - delta < mPageWidth / 2) {
				if (mCurrentPage < mTotalPages - 1) {
					recyclePage(mCurrentPage - 1, recycler, state);
					mCurrentPage++;
					
					if (mListener != null) {
						mListener.onCurrentPageChanged(mCurrentPage);
					}
					
					layoutPage(mCurrentPage + 1, anchorOffset, recycler, state);
				}
			}
		}
		
		// Shift all visible views the delta amount
		offsetChildrenHorizontal(-delta);
		
		return delta;
	}
	
	/**
	 * Gets the attached view for a position, relative to the first attached page.
	 */
	@Override
	public View findViewByPosition(int position) {
		int pageOffset = 0;
		// the anchor child will not be at the front of the list
		pageOffset = mCurrentPage > 1 ? mCurrentPage - 1 : 0;
		// Subtract the items of pages before the first attached page. For example, with 3 columns
		// on page 4, position 10 maps to child 10 - 3*3 = 1.
		return getChildAt(position - (pageOffset * mColumnsCount));
	}
	
	/**
	 * Only supports horizontal movements at this time.
	 *
	 * @param targetPosition The position of the item which we want to scroll to
	 */
	@Override
	public PointF computeScrollVectorForPosition(int targetPosition) {
		PointF outVector = new PointF(0, 0);
		if (mColumnsCount > 0) {
			// This gives the index of the page that the position lives on
			int pageIndex = (int) Math.floor(targetPosition / (double) mColumnsCount);
			int currentPageIndex = getCurrentPage();
			if (pageIndex > currentPageIndex) {
				// left to right
				outVector.x = 1;
			} else if (pageIndex < currentPageIndex) {
				// right to left
				outVector.x = -1;
			}
		}
		
		return outVector;
	}
	
	/**
	 * Removes all views and resets the paging state.
	 *
	 * @param oldAdapter Previous adapter
	 * @param newAdapter New adapter
	 */
	@Override
	public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
		removeAllViews();
		reset();
	}
	
	@Override
	public void onItemsChanged(RecyclerView recyclerView) {
		super.onItemsChanged(recyclerView);
		
		removeAllViews();
		reset();
	}
	
	/**
	 * @return The horizontal dimension of the whole page
	 */
	@Override
	public int computeHorizontalScrollExtent(RecyclerView.State state) {
		return mPageWidth;
	}
	
	/**
	 * @return The current scroll position
	 */
	@Override
	public int computeHorizontalScrollOffset(RecyclerView.State state) {
		if (getChildCount() == 0) {
			return 0;
		}
		// the anchor child will not be at the front of the list
		int pageOffset = (mCurrentPage > 1 ? 1 : mCurrentPage);
		
		final View child = getChildAt(pageOffset * mColumnsCount);
		// This is the current page's start plus how far its first child has been dragged left from
		// the padding.
		return getPaddingLeft() + (mCurrentPage * mPageWidth) - (getDecoratedLeft(child) - getPaddingLeft());
	}
	
	/**
	 * @return The horizontal page container for all views
	 */
	@Override
	public int computeHorizontalScrollRange(RecyclerView.State state) {
		// The range spans all pages minus the horizontal padding.
		return (mPageWidth * mTotalPages) - getPaddingLeft() - getPaddingRight();
	}
	
	/**
	 * @return true
	 */
	@Override
	public boolean isAutoMeasureEnabled() {
		return true;
	}
	
	//region Static Classes
	/**
	 * Static class used to store the state of a given grid cell.
	 * The position that the cell exists in and the row in which it falls.
	 */
	protected static class GridCell {
		
		final int row, column;
		
		GridCell(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}
	
	/**
	 * Provide custom smooth scroll by subclassing from
	 * LinearSmoothScroller
	 */
	private class PageSmoothScroller extends LinearSmoothScroller {
		
		public PageSmoothScroller(Context context) {
			super(context);
		}
		
		@Override
		protected int getHorizontalSnapPreference() {
			// Snap to the start of the page
			return -1;
		}
		
		@Override public PointF computeScrollVectorForPosition(int targetPosition) {
			return PagedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}
		
		@Override
		public int calculateDxToMakeVisible(View view, int snap) {
			return super.calculateDxToMakeVisible(view, snap);
		}
	}
	//endregion
	
	//region Helper methods
	private int updateSpecWithExtra(int spec, int startInset, int endInset) {
		if (startInset == 0 && endInset == 0) {
			return spec;
		}
		int mode = View.MeasureSpec.getMode(spec);
		// An UNSPECIFIED spec has no meaningful size, so it is returned unchanged.
		if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
			return View.MeasureSpec.makeMeasureSpec(
					View.MeasureSpec.getSize(spec) - startInset - endInset, mode);
		}
		return spec;
	}
	
	//endregion
	
	//region Listener
	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Interface that allows for listeners to subscribe to and handle the scroll
	 * offset change event.
	 */
	public interface OnPageChangedListener {
		
		/**
		 * Implement this in your listener an update any displays
		 * that contain info about the current page.
		 *
		 * @param currentPage Current visible page.
		 */
		void onCurrentPageChanged(int currentPage);
		
		/**
		 * @param pageCount Number of pages change has occurred to.
		 */
		void onPageCountChanged(int pageCount);
	}
	//endregion
}
