/*
 * Lets the user drag a foreground child sideways with ViewDragHelper to reveal an optional left or
 * right background view. View ids, reveal widths and swipe-out distances come from XML attributes,
 * and the views are looked up once inflation finishes. Touches go to the drag helper; on release
 * the foreground settles closed, open at the reveal width, or fully off-screen, animated through
 * computeScroll. Position changes toggle the background views, decide whether the parent may
 * intercept, and report a full swipe-out to the single listener.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

public class SwipeLayout extends FrameLayout {

    private View mForegroundView;
    private View mRightView;
    private View mLeftView;
    /**
     * Each id is -1 when its attribute is absent.
     */
    private int mRightViewId;
    private int mLeftViewId;
    private int mForegroundId;
    /**
     * Reveal widths give a partly open resting point; -1 means a release either closes the
     * foreground or throws it fully out.
     */
    private int mRightViewWidth;
    private int mLeftViewWidth;
    /**
     * Release distance beyond which the foreground goes fully off-screen; onLayout resolves -1 to
     * a real value.
     */
    private int mRightOut;
    private int mLeftOut;

    private OnSwipeOutListener mOnSwipeOutListener;

    public static final int ON_SWIPE_RIGHT = 0;
    public static final int ON_SWIPE_LEFT = 1;

    /**
     * Passed to requestDisallowInterceptTouchEvent on each touch event this layout handles.
     */
    private boolean mDisallowParentScroll;

    public ViewDragHelper mDragHelper;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
        mRightViewId = typedArray.getResourceId(R.styleable.SwipeLayout_swipe_rightView, -1);
        mLeftViewId = typedArray.getResourceId(R.styleable.SwipeLayout_swipe_leftView, -1);
        mForegroundId = typedArray.getResourceId(R.styleable.SwipeLayout_swipe_foregroundView, -1);
        mRightViewWidth = typedArray.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightViewWidth, -1);
        mLeftViewWidth = typedArray.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftViewWidth, -1);
        mRightOut = typedArray.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightOut, -1);
        mLeftOut = typedArray.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftOut, -1);

        mDragHelper = ViewDragHelper.create(SwipeLayout.this, 1f, new DragHelperCallback());

        typedArray.recycle();
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }


    public interface OnSwipeOutListener {
        public void onSwipeOut(int direction);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void addOnSwipeOutListener(OnSwipeOutListener onSwipeOutListener) {
        mOnSwipeOutListener = onSwipeOutListener;
    }


    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances the settle animation one step and schedules another frame until the helper
        // reports it done.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The foreground view must exist, because onLayout reads its width.
        mForegroundView = findViewById(mForegroundId);
        mRightView = findViewById(mRightViewId);
        mLeftView = findViewById(mLeftViewId);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A missing distance becomes half the foreground width, as does one shorter than the
        // reveal width, e.g. a 400px foreground, 120px reveal and 80px distance resolve to 200.
        if (mRightOut == -1 && mRightViewWidth == -1) {
            mRightOut = mForegroundView.getWidth() / 2;
        } else {
            if ((mRightOut != -1 && mRightViewWidth != -1)) {
                mRightOut = mRightOut < mRightViewWidth ? mForegroundView.getWidth() / 2 : mRightOut;
            } else {
                if (mRightOut == -1) {
                    mRightOut = mForegroundView.getWidth() / 2;
                }
            }
        }

        if (mLeftOut == -1 && mLeftViewWidth == -1) {
            mLeftOut = mForegroundView.getWidth() / 2;
        } else {
            if ((mLeftOut != -1 && mLeftViewWidth != -1)) {
                mLeftOut = mLeftOut < mLeftViewWidth ? mForegroundView.getWidth() / 2 : mLeftOut;
            } else {
                if (mLeftOut == -1) {
                    mLeftOut = mForegroundView.getWidth() / 2;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        requestDisallowInterceptTouchEvent(mDisallowParentScroll);
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the foreground view can be dragged.
            return child == mForegroundView;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Pins the view at 0 when it moves right past 0 with no left view, or sits at or left
            // of 0 with no right view; otherwise it follows the finger by dx from its current
            // left.
            if ((dx > 0 && mLeftView == null && left >= 0)
                    || (mRightView == null && left <= 0)) {
                return 0;
            }

            return child.getLeft() + dx;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (mOnSwipeOutListener != null) {
                // Fires only on exact edges: -width reports 0, the value of ON_SWIPE_RIGHT, and
                // +width reports 1, the value of ON_SWIPE_LEFT.
                if (left == -changedView.getWidth() || left == changedView.getWidth()) {
                    mOnSwipeOutListener.onSwipeOut(left == -changedView.getWidth() ? 0 : 1);
                }
            }

            // Once the foreground is more than 50px from rest, the parent is kept from
            // intercepting the gesture.
            mDisallowParentScroll = (Math.abs(left) > 50);

            if (mRightView != null) {
                // At exactly 0 the right view is shown and the left view is hidden.
                mRightView.setVisibility(left > 0 ? View.INVISIBLE : View.VISIBLE);
            }

            if (mLeftView != null) {
                mLeftView.setVisibility(left > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }


        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {

            int left = releasedChild.getLeft();

            // Velocities are not used; only the release position decides where the view settles.
            if (mLeftView != null && left > 0) {

                if (mLeftViewWidth == - 1) {

                    mDragHelper.settleCapturedViewAt(
                            // If half of the width of the element is swiped, then go all the way, if not, go back
                            left > releasedChild.getWidth() / 2 ? releasedChild.getWidth() : 0, 0);

                } else {
                    // E.g. 120px reveal width, 200px distance, 400px foreground: releasing at 90
                    // opens to 120, at 50 closes, at 250 goes to 400.
                    if (left <= mLeftOut) {
                        mDragHelper.settleCapturedViewAt(left > mLeftViewWidth / 2 ? mLeftViewWidth : 0, 0);
                    } else {
                        mDragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
                    }
                }

            } else if (mRightView != null && releasedChild.getLeft() < 0) {

                if (mRightViewWidth == -1) {
                    // Mirror of the left side with negative offsets: past half the width, or past
                    // -mRightOut, the view goes fully out to the left.
                    mDragHelper.settleCapturedViewAt(left > -(releasedChild.getWidth() / 2) ? 0 : -releasedChild.getWidth(), 0);
                } else {
                    if (left >= -mRightOut) {
                        mDragHelper.settleCapturedViewAt(left > -(mRightViewWidth / 2) ? 0 : -mRightViewWidth, 0);
                    } else {
                        mDragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
                    }
                }

            }

            invalidate();
        }
    }


}
