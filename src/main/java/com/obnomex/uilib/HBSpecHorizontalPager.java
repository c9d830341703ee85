/*
 * Pages horizontally between children that may each be narrower than the pager. Child 0 is placed
 * flush against the right edge and the others follow to its right. The scroll position for screen
 * n is the sum of the widths of children 1 through n, which lines up the right edge of child n
 * with the right edge of the pager. Snapping stores a target in mNextScreen, and computeScroll
 * moves it into mCurrentScreen and notifies the listener once the scroller has finished. Both
 * measure specs must be EXACTLY.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {

	public HBSpecHorizontalPager(Context context) {
		super(context);
	}

	public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void computeScroll() {
		// While the scroller is running, each frame scrolls one step and posts another redraw.
		// When it has finished and a target is pending, the target is clamped and committed.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != -1) {
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			// callback
			if (mOnScreenSwitchListener != null) {
				// A listener that throws cannot stop mNextScreen from being reset to -1.
				try {
					mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
				}
				catch (Throwable t) {
					// do nothing
				}
			}
			mNextScreen = -1;
		}
	}

	/**
	 * Starts from the x of child 0 and adds the widths of children 1 through screen, stopping at
	 * the last child.
	 */
	protected int getScreenX(int screen) {
		int wX = getZeroScreenX();
		for (int i = 1; i <= screen &&  i < getChildCount(); ++i) {
			wX += getChildAt(i).getMeasuredWidth();
		}
		return wX;
	}

	/**
	 * Example: for a 480-pixel-wide pager whose child 0 is 200 and child 1 is 480 pixels wide,
	 * screen 0 scrolls to 0 and screen 1 scrolls to 480, which shows child 1 at 480..960.
	 */
	protected int getSnapScreenX(int screen) {
		int wX = 0;
		for (int i = 1; i <= screen && i < getChildCount(); ++i) {
			wX += getChildAt(i).getMeasuredWidth();
		}
		return wX;
	}

	protected int getZeroScreenX() {
		// For the example above, this is 480 - 200 = 280.
		if (getChildCount() < 1) return 0;
		else return getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		// In the layout editor, children are not laid out at all.
		if (isInEditMode()) return;
		childLeft = getZeroScreenX();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		}
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		}
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Measure children
		final int count = getChildCount();
		// AT_MOST lets each child be narrower than the pager, while every child gets the pager's
		// exact height spec.
		final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, heightMeasureSpec);
		}
		if (mFirstLayout) {
			// The zero-length scroll puts the scroller at the current scroll position.
			scrollTo(getSnapScreenX(mCurrentScreen), 0);
			mScroller.startScroll(getSnapScreenX(mCurrentScreen), 0, 0, 0);
		}
		else
		if (width != mLastSeenLayoutWidth) { // Width has changed
			final Display display = ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay();
			final int displayWidth = display.getWidth();
			// When the width changes, the pager snaps back to the current screen with zero
			// duration, so the next computeScroll commits the screen and notifies the listener.
			mNextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
			final int newX = getSnapScreenX(mNextScreen) - getScrollX();
			mScroller.startScroll(getScrollX(), 0, newX, 0, 0);
		}
		mLastSeenLayoutWidth = width;
	}

	@Override
	public void setCurrentScreen(int currentScreen, boolean animate) {
		// mCurrentScreen is clamped at once, even when the move itself is animated over 500 ms.
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		if (animate) {
			snapToScreen(currentScreen, 500);
		}
		else {
			scrollTo(getSnapScreenX(mCurrentScreen), 0);
		}
		invalidate();
	}

	@Override
	protected void snapToDestination() {
		final int screenWidth = getWidth();
		final int scrollX = getScrollX();
		int whichScreen = mCurrentScreen;
		int newX = getSnapScreenX(mCurrentScreen);
		int delta = scrollX - newX;
		// The pager moves to a neighbour only when dragged more than a quarter of its width past
		// the current snap. Example: width 480 gives a threshold of 120; on screen 1, whose snap
		// is 480, a scroll of 340 gives delta -140, which selects screen 0.
		if ((delta < 0) && (mCurrentScreen != 0) && (screenWidth / 4 < -delta)) {
			whichScreen--;
		}
		else
		if ((delta > 0) && (mCurrentScreen + 1 != getChildCount()) && (screenWidth / 4 < delta)) {
			whichScreen++;
		}
		snapToScreen(whichScreen);
	}

	@Override
	protected void snapToScreen(int whichScreen, int duration) {
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int newX = getSnapScreenX(mNextScreen) - getScrollX();
		if (duration < 0) {
			// A negative duration scales the time with distance at 500 ms per pager width, so 240
			// pixels in a 480-pixel pager takes 250 ms.
			mScroller.startScroll(getScrollX(), 0, newX, 0, (int) (((float) Math.abs(newX) / (float) getWidth()) * 500.0F));
		}
		else {
			mScroller.startScroll(getScrollX(), 0, newX, 0, duration);
		}
		invalidate();
	}

}
