package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/** ViewGroup laying out its children side by side, one screen wide each, snapping to a screen on drag/fling. */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private static final int SNAP_VELOCITY = 1000;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	protected Scroller mScroller;
	protected int mCurrentScreen;
	protected int mNextScreen = -1;
	protected boolean mFirstLayout = true;
	protected int mLastSeenLayoutWidth = -1;
	protected OnScreenSwitchListener mOnScreenSwitchListener;

	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private int mTouchSlop;
	private int mMaximumVelocity;

	public HorizontalPager(Context context) {
		super(context);
		init();
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setCurrentScreen(int currentScreen, boolean animate) {
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		if (animate) {
			// mCurrentScreen changes at once; computeScroll sets it again and notifies the
			// listener when the snap ends.
			snapToScreen(currentScreen);
		}
		else {
			// Without animation, no listener is notified.
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
		invalidate();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets the pager's own specs, so each is as wide as the pager.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		if (mFirstLayout) {
			// The first measure places the current screen without animation, since the width is
			// only known here.
			scrollTo(mCurrentScreen * width, 0);
			mFirstLayout = false;
		}
		else if (width != mLastSeenLayoutWidth) {
			// keep the current screen in place after a width change
			mNextScreen = Math.max(0, Math.min(getCurrentScreen(), count - 1));
			// A zero-length scroll jumps straight there, and mNextScreen lets computeScroll report
			// the screen.
			mScroller.startScroll(getScrollX(), 0, mNextScreen * width - getScrollX(), 0, 0);
		}
		mLastSeenLayoutWidth = width;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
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
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		// Once scrolling, every move is taken from the children.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during a running snap counts as scrolling, so the page can be caught.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// Resetting the last x after the slop is crossed keeps the page from jumping by the
			// slop.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				// Keeps the scroll between 0 and the right edge of the last child minus the pager
				// width.
				final int maxX = getChildCount() == 0 ? 0 : Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth());
				final int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
				scrollBy(newX - getScrollX(), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Pixels per second, capped at the system maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity means the finger moved right, so the pager goes to the
				// previous screen.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				}
				else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				}
				else {
					snapToDestination();
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps redrawing until the scroll finishes.
			postInvalidate();
		}
		else if (mNextScreen != -1) {
			// When a snap ends, the screen is committed and the listener is notified once.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			}
			mNextScreen = -1;
		}
	}

	protected void snapToDestination() {
		final int screenWidth = getWidth();
		// E.g. width 400 and scrollX 650 give (650 + 200) / 400 = 2; a zero width keeps the
		// current screen.
		snapToScreen(screenWidth > 0 ? (getScrollX() + screenWidth / 2) / screenWidth : mCurrentScreen);
	}

	protected void snapToScreen(int whichScreen) {
		snapToScreen(whichScreen, -1);
	}

	/** @param duration scroll time in ms, negative for a time relative to the distance */
	protected void snapToScreen(int whichScreen, int duration) {
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int newX = mNextScreen * getWidth() - getScrollX();
		if (duration < 0) {
			// E.g. a full-width distance takes 500 ms and half a width takes 250 ms.
			duration = getWidth() > 0 ? Math.abs(newX) * 500 / getWidth() : 0;
		}
		mScroller.startScroll(getScrollX(), 0, newX, 0, duration);
		invalidate();
	}
}
