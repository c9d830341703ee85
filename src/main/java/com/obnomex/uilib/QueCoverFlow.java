/*
 * Renders a stack of item views, taken from an abstract controller, as scaled and faded bitmaps
 * that run from a large front rectangle toward a smaller back rectangle. One float offset, mZOffs,
 * at 100 units per item, drives everything: drags and flings change it through the GestureDetector
 * and the Scroller, and onDraw derives the selected index and each item's alpha, scale and
 * position from it. setController must run and then a layout pass must call recalc before anything
 * is drawn, because recalc builds the ViewStore, the rectangles and the measure specs. Controller
 * callbacks are posted to the view's queue, and anything they throw is discarded.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class QueCoverFlow extends View implements GestureDetector.OnGestureListener {
	protected static final boolean	DBG						= false;
	protected static final String	TAG						= "QueCover";
	/**
	 * Supplies the item count, the item views and attribute overrides, and receives callbacks; it
	 * is null until setController.
	 */
	protected QueCoverController	mCtrl;
	protected MODE					mMode;
	protected GestureDetector		mGest;
	protected Scroller				mScroll;
	/**
	 * True while mScroll drives mZOffs; onDraw polls the scroller only while this is set, and
	 * stabilize and smoothScrollTo start nothing while it is true.
	 */
	protected boolean				mIsAutoScroll;
	protected int					mWidth, mHeight;
	protected ViewStore				mViewStore;
	protected int					mSelected				= 0;
	/**
	 * Null means recalc must run on the next layout; setController clears it to force that.
	 */
	protected FrameLayout			mItemParent				= null;
	// 绘制辅助
	protected RectF					mDrawRect				= new RectF();
	protected Rect					mDrawSrcRect			= new Rect();
	protected Paint					mPaint					= new Paint();
	// offset 变量 (x or y轴)
	protected float					mZOffs					= 0;
	protected float					mMinOffs, mMaxOffs;
	/**
	 * Holds the last reported move delta; fireMoveStarted compares signs against it so a drag is
	 * reported only when it starts or reverses.
	 */
	protected float					mMoveDelta				= 0;
	// 供参考用矩形
	protected RectF					mFrontRect				= new RectF();
	/**
	 * Where the item MAX_VISIBLE_ITEMS_COUNT - 1 steps behind the selection is drawn, already
	 * scaled by the back scale.
	 */
	protected RectF					mBackRect				= new RectF();
	protected RectF					mBox					= new RectF();
	// 各种尺寸设定
	protected float					PADDING_PORT_LEFT		= 0.15f;
	protected float					PADDING_PORT_TOP		= 0.1f;
	protected float					PADDING_PORT_RIGHT		= 0.15f;
	protected float					PADDING_PORT_BOTTOM		= 0.12f;
	protected float					PADDING_LAND_LEFT		= 0.15f;
	protected float					PADDING_LAND_TOP		= 0.05f;
	protected float					PADDING_LAND_RIGHT		= 0.1f;
	protected float					PADDING_LAND_BOTTOM		= 0.05f;
	protected float					FRONT_SIZE_W_PORT		= 1.0f;
	protected float					FRONT_SIZE_H_PORT		= 0.8f;
	protected float					FRONT_SIZE_W_LAND		= 0.85f;
	protected float					FRONT_SIZE_H_LAND		= 0.9f;
	protected float					BACK_SCALE_PORT			= 0.6f;
	protected float					BACK_SCALE_LAND			= 0.4f;
	protected float					BACK_ALPHA				= 0.9f;
	protected float					SCROLL_SPEED_MULT		= 0.5f;
	/**
	 * Offset distance between neighbouring items; the selection, the scroll bounds and the
	 * animation targets are all multiples of it.
	 */
	protected static final float	Z_OFFS_PER_ITEM			= 100f;
	protected int					MAX_VISIBLE_ITEMS_COUNT	= 4;
	protected int					MAX_VISIBLE_NAV_ITEMS_COUNT	= 20;
	/**
	 * Milliseconds between redraws while a scroller animation runs.
	 */
	protected static final int		MIN_FRAME_INTERVAL		= 20;
	protected int					mItemWidth, mItemHeight;
	protected int					mItemWidthMeasureSpec, mItemHeightMeasureSpec;
	/**
	 * Static is how many items behind the selection are drawn, MAX_VISIBLE_ITEMS_COUNT - 1 (3 by
	 * default).
	 */
	protected int					mFirstDrawnOffsetTrans, mFirstDrawnOffsetStatic;

	public QueCoverFlow(Context context) {
		this(context, null);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public QueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public QueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// No gesture detector is created inside the layout editor preview.
		mGest = isInEditMode() ? null : new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	/**
	 * Takes perc percent of val, rounded, so getPerc(200, 15) = round(3000 / 100) = 30; the
	 * overload below ignores its third argument.
	 */
	protected static int getPerc(int val, float perc) {
		return Math.round(perc * val / 100f);
	}

	protected static int getPerc(int val, float perc, int unused) {
		return Math.round(perc * val / 100f);
	}

	protected ViewStore createViewStore(int count) {
		return new ViewStore(count);
	}

	/**
	 * Clamps into the scroll range; onFling passes Integer.MIN_VALUE and MAX_VALUE through it just
	 * to read the two bounds.
	 */
	protected float ensureOffsBounds(final float targetVal) {
		if (targetVal < mMinOffs) return mMinOffs;
		if (targetVal > mMaxOffs) return mMaxOffs;
		return targetVal;
	}

	/**
	 * Posts only when moving from rest or reversing direction: from 0, a delta of -3 posts and is
	 * stored, a later -5 returns early, and +2 posts again.
	 */
	protected synchronized void fireMoveStarted(float delta) {
		if (mMoveDelta < 0 && delta < 0) return;
		if (mMoveDelta > 0 && delta > 0) return;
		mMoveDelta = delta;
		post(new MoveStartedRunnable(delta));
	}

	/**
	 * 
	 * fireOnSelectionChanded
	 * @param selected selected
	 * @param isAlligned isAlligned
	 */
	protected synchronized void fireOnSelectionChanded(int selected, boolean isAlligned) {
		// An aligned stop resets the direction memory, so the next drag is reported even if it
		// goes the same way.
		if (isAlligned) mMoveDelta = 0;
		post(new SelectionChangedRunnable(selected, isAlligned));
	}

	/**
	 * 
	 * getController
	 * @return
	 */
	public QueCoverController getController() {
		return this.mCtrl;
	}

	protected int getSelected() {
		return mSelected;
	}

	/**
	 * Linear map that gives val0 at z_offs 0 and val1 at z_offs == offs_per_item, and extrapolates
	 * outside that range; e.g. z 150, span 300, 255 to 229.5 gives 12.75 + 229.5 = 242.25.
	 */
	protected float interpolation(float z_offs, float offs_per_item, float val0, float val1) {
		return (val0 - val1) * (offs_per_item - z_offs) / offs_per_item + val1;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before recalc there is nothing to draw; in the editor preview the box, back and front
		// guide rectangles are outlined instead.
		if (mViewStore == null) {
			if (isInEditMode()) {
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(0xff00ff00);
				canvas.drawRect(mBox, paint);
				paint.setStrokeWidth(2);
				paint.setColor(0xff0000ff);
				canvas.drawRect(mBackRect, paint);
				paint.setColor(0xffff0000);
				canvas.drawRect(mFrontRect, paint);
			}
			return;
		}
		boolean alligned = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;

		// computeScrollOffset advances the scroller, and while it is still running another frame
		// is scheduled; the scroller's X coordinate carries the offset.
		if (mIsAutoScroll) {
			// 惯性
			if (mScroll.computeScrollOffset()) {
				postNextAnimRedraw();
			}
			mZOffs = mScroll.getCurrX();
			mZOffs = ensureOffsBounds(mZOffs);
			// When the animation ends, either the offset landed on an item and the aligned
			// selection is reported, or stabilize snaps to the nearest item.
			if (mScroll.isFinished()) {
				mIsAutoScroll = false;
				alligned = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
				if (alligned) {
					fireOnSelectionChanded(mSelected, alligned);
				} else {
					stabilize();
				}
			}
		}
		mZOffs = ensureOffsBounds(mZOffs);

		// Rounds to the nearest item with ties going down: mZOffs 250 gives 2.5, floor 2, ratio
		// 0.5, selected 2; 251 gives selected 3; -40 gives floor -1, ratio 0.6, selected 0.
		float offs = mZOffs / Z_OFFS_PER_ITEM;
		float selectOffs = (float) Math.floor(offs);
		float ratio = offs - selectOffs;
		selectOffs += ratio > 0.5f ? 1 : 0;
		int selected = (int) selectOffs;
		// Offset distance from the front slot to the back slot: (4 - 1) * 100 = 300 by default.
		float backPaddingOffs = (MAX_VISIBLE_ITEMS_COUNT - 1) * Z_OFFS_PER_ITEM;

		if (mSelected != selected) {
			fireOnSelectionChanded(selected, alligned);
		}
		mSelected = selected;
		if (mSelected < 0) mSelected = 0;
		// Drawing runs from the farthest visible item down to the selected one, so nearer items
		// paint over farther ones; the range is capped at the last item.
		int firstDrawn = Math.min( mFirstDrawnOffsetStatic + selected, mCtrl.getItemCount() - 1);
		for (int i = firstDrawn; i >= selected; i--) {
			View view = mViewStore.obtainView(mSelected, i);
			if (view == null) continue;
			float z_offs = i * Z_OFFS_PER_ITEM;
			// Fades from 255 at the front to 255 * BACK_ALPHA at the back slot; an item 150 behind
			// gets about 242.
			int val = Math.round(interpolation(z_offs - mZOffs, backPaddingOffs, 255f, 255f * BACK_ALPHA));
			// The farthest item, entering a full window back, fades in over the second half of a
			// step: ratio 0.75 gives round(0.25 * 229.5 / 0.5) = 115.
			if (i == firstDrawn && firstDrawn - selected >= MAX_VISIBLE_ITEMS_COUNT - 1 && ratio >= 0.5f) {
				val = Math.round( (ratio - 0.5f) * (255f * BACK_ALPHA) / 0.5f);
			} else if (i == selected && val > 255) {
				val = Math.round(interpolation(ratio, 0.5f, 255f, 0));
			}
			mPaint.setAlpha(val);

			// Scale and top-left corner move with the same interpolation from the front rectangle
			// to the back one.
			float scale = interpolation(z_offs - mZOffs, backPaddingOffs, 1f, mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			float left = interpolation(z_offs - mZOffs, backPaddingOffs, mFrontRect.left, mBackRect.left);
			float top = interpolation(z_offs - mZOffs, backPaddingOffs, mFrontRect.top, mBackRect.top);
			// Scaling the front rectangle's coordinates only sets the size that is needed;
			// offsetTo then places it at the interpolated corner.
			mDrawRect.set(mFrontRect);
			mDrawRect.left *= scale;
			mDrawRect.top *= scale;
			mDrawRect.right *= scale;
			mDrawRect.bottom *= scale;
			mDrawRect.offsetTo(left, top);
			// Rebuilds the bitmap if it was destroyed, as refreshView does, or recycled.
			if (view.getDrawingCache() == null || view.getDrawingCache().isRecycled()) {
				view.buildDrawingCache();
			}
			Bitmap b = view.getDrawingCache();
			// The whole cache bitmap is stretched into the computed rectangle.
			mDrawSrcRect.set(0, 0, b.getWidth(), b.getHeight());
			canvas.drawBitmap(view.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming the down event lets the detector go on to deliver scroll and fling.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
		// Portrait flings on vertical velocity; landscape averages (velY - velX), so leftward or
		// downward flings both increase the offset. Only the scroller's X axis is used.
		if (mMode == MODE.PORTRAIT) {
			// fling
			int velYint = Math.round(SCROLL_SPEED_MULT * velY);
			int minY = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
			int maxY = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
			int zOffs = Math.round(mZOffs);
			mScroll.fling(zOffs, 0, velYint, 0, minY, maxY, 0, 0);
		} else {
			int deltaVel = Math.round(SCROLL_SPEED_MULT * (velY - velX) / 2f);
			int minY = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
			int maxY = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
			int zOffs = Math.round(mZOffs);
			mScroll.fling(zOffs, 0, deltaVel, 0, minY, maxY, 0, 0);
		}
		// onDraw picks up the animation from here and snaps or reports once it finishes.
		mIsAutoScroll = true;
		postInvalidate();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// 用户主动抠动时，不进行惯性移动
		mIsAutoScroll = false;
		if (mMode == MODE.PORTRAIT) {
			float z_offs = mZOffs;
			// distanceY is old minus new, so dragging downward makes it negative and moves later
			// items toward the front.
			mZOffs -= SCROLL_SPEED_MULT * distanceY;
			mZOffs = ensureOffsBounds(mZOffs);
			// Clamping can leave the offset unchanged at a bound; in that case no move is reported
			// and nothing is redrawn.
			if (mZOffs != z_offs) {
				fireMoveStarted(mZOffs - z_offs);
				postInvalidate();
			}
		} else {
			float z_offs = mZOffs;
			mZOffs += SCROLL_SPEED_MULT * (distanceX - distanceY) / 2f;
			mZOffs = ensureOffsBounds(mZOffs);
			if (mZOffs != z_offs) {
				fireMoveStarted(mZOffs - z_offs);
				postInvalidate();
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only taps inside the front rectangle count as clicks on the selected item.
		if (mFrontRect.contains(e.getX(), e.getY())) {
			if (mCtrl != null) mCtrl.onClickSelected();
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Recalc runs on size changes and on the first layout after setController, which clears
		// mItemParent.
		if (changed || mItemParent == null) {
			recalc();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// A square view counts as portrait.
		if (mWidth > mHeight) {
			mMode = MODE.LANDSCAPE;
		} else {
			mMode = MODE.PORTRAIT;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that a fling sets mIsAutoScroll before stabilize, which then
		// leaves the fling alone.
		boolean ret = mGest.onTouchEvent(event);
		if (event.getPointerCount() == 1) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					stabilize();
					break;
				case MotionEvent.ACTION_DOWN:
				default:
			}
		}
		return ret;
	}

	protected void postNextAnimRedraw() {
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * Re-reads controller overrides with the current values as defaults, then rebuilds the bounds,
	 * the view cache, the rectangles and the measure specs.
	 */
	protected void recalc() {
		if (mCtrl == null) return;
		PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
		PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
		PADDING_PORT_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
		PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
		PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
		PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
		PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
		PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
		FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
		FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
		FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
		FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
		BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
		BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
		BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);
		SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);
		MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
		MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT );
		// reset min&max zOffs
		mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;
		mMinOffs = -40f;
		// Replacing the store drops every cached view; capacity is twice the visible count (8 by
		// default) but never more than the item count.
		mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));
		mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
		mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
		mItemParent = new FrameLayout(getContext());
		switch (mMode) {
			case PORTRAIT:
				{
					// Example: 1000 x 1600 gives box 150..850 x 160..1408, item 700 x 998, front
					// at (150, 410), and a 420-wide back at (290, 160); both are centred
					// horizontally.
					mBox.left = mWidth * PADDING_PORT_LEFT;
					mBox.right = mWidth * (1f - PADDING_PORT_RIGHT);
					mBox.top = mHeight * PADDING_PORT_TOP;
					mBox.bottom = mHeight * (1f - PADDING_PORT_BOTTOM);
					mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
					mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);
					mFrontRect.set(0, 0, mItemWidth, mItemHeight);
					mBackRect.set(0, 0, mItemWidth, mItemHeight);
					mBackRect.left *= BACK_SCALE_PORT;
					mBackRect.top *= BACK_SCALE_PORT;
					mBackRect.right *= BACK_SCALE_PORT;
					mBackRect.bottom *= BACK_SCALE_PORT;
					mFrontRect.offsetTo( mBox.left + (mBox.width() - mFrontRect.width()) / 2, mBox.bottom - mFrontRect.height());
					mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
				}
			break;
			case LANDSCAPE:
				{
					// Landscape puts the front at the box's bottom-left and the back at its
					// top-right.
					mBox.left = mWidth * PADDING_LAND_LEFT;
					mBox.right = mWidth * (1f - PADDING_LAND_RIGHT);
					mBox.top = mHeight * PADDING_LAND_TOP;
					mBox.bottom = mHeight * (1f - PADDING_LAND_BOTTOM);
					mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
					mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);
					mFrontRect.set(0, 0, mItemWidth, mItemHeight);
					mBackRect.set(0, 0, mItemWidth, mItemHeight);
					mBackRect.left *= BACK_SCALE_LAND;
					mBackRect.top *= BACK_SCALE_LAND;
					mBackRect.right *= BACK_SCALE_LAND;
					mBackRect.bottom *= BACK_SCALE_LAND;
					mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
					mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);
				}
			break;
			default:
				throw new IllegalStateException();
		} // end switch
		// Item views may be at most the front size; every cached view is measured with these
		// specs.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		// relayout
		int left = (mWidth - mItemWidth) / 2, top = (mHeight - mItemHeight) / 2;
		mItemParent.layout(left, top, left + mItemWidth, top + mItemHeight);
	}

	/**
	 * 
	 * setController
	 * @param ctrl ctrl
	 */
	public void setController(QueCoverController ctrl) {
		// Links the controller back to this view and forces a recalc on the next layout; ctrl must
		// not be null.
		this.mCtrl = ctrl;
		mCtrl.mQueCoverFlow = this;
		mItemParent = null;
		requestLayout();
		setSelected(0);
	}

	/**
	 * Jumps to an item with no animation.
	 */
	protected void setSelected(int selected) {
		mSelected = selected;
		mZOffs = mSelected * Z_OFFS_PER_ITEM;
		postInvalidate();
	}

	/**
	 * 
	 * smoothScrollTo
	 * @param targetIdx targetIdx
	 * @return true: scrollTo, false: out of bound or not moving
	 */
	protected boolean smoothScrollTo(int targetIdx) {
		// Refuses while an animation runs or when the index is out of range; a zero distance just
		// snaps exactly onto the current selection.
		if (mIsAutoScroll || targetIdx >= mCtrl.getItemCount() || targetIdx < 0) { return false; }
		int zOffs = Math.round(mZOffs);
		int delta = (int) (targetIdx * Z_OFFS_PER_ITEM) - zOffs;
		if (delta == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		}
		mScroll.startScroll(zOffs, 0, delta, 0, getAutoScrollInterval(delta));
		mIsAutoScroll = true;
		postInvalidate();
		return true;
	}

	protected int getAutoScrollInterval(int delta) {
		// A delta of 100 gets 500 ms and 300 gets 1500 ms.
		return delta <= Z_OFFS_PER_ITEM ? 500 : 1500;
	}

	/**
	 * 
	 * stabilize
	 */
	protected void stabilize() {
		if (mIsAutoScroll) return;
		int targetOffs = (int) (mSelected * Z_OFFS_PER_ITEM);
		int zOffs = Math.round(mZOffs);
		int delta = targetOffs - zOffs;
		if (delta == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return;
		}
		mScroll.startScroll(zOffs, 0, delta, 0, getAutoScrollInterval(delta));
		mIsAutoScroll = true;
		postInvalidate();
	}

	/**
	 * Subclasses must provide getItemCount and getView; the other hooks do nothing by default, and
	 * the forwarding methods need setController to have linked mQueCoverFlow.
	 */
	static abstract public class QueCoverController {
		protected QueCoverFlow	mQueCoverFlow;

		/*
		 * default do nothing 
		 */
		protected void onClickSelected() {

		}

		/**
		 * 
		 * onSelectionChanged
		 * @param selected selected
		 * @param isAlligned isAlligned
		 */
		public void onSelectionChanged(int selected, boolean isAlligned) {

		}

		/**
		 * 
		 * getFloatAttr
		 * @param attribute attribute
		 * @return
		 */
		public float getFloatAttr(ATTR attribute, float defValue) {
			// Returning the default keeps the view's built-in value for that attribute.
			return defValue;
		}
		/**
		 * 
		 * getIntAttr
		 * @param attribute attribute
		 * @return
		 */
		public int getIntAttr(ATTR attribute, int defValue) {
			return defValue;
		}

		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}

		/**
		 * @return the number of Items in QueCoverFlow
		 */
		abstract public int getItemCount();

		/**
		 * 
		 * getView
		 * @param position position
		 * @param mode one of MODE
		 * @param selected selected
		 * @param oldView oldView
		 * @param parent parent
		 * @return
		 */
		abstract public View getView(int position, MODE mode, boolean selected, View oldView, ViewGroup parent);

		/**
		 * 
		 * invalidate
		 */
		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}
		/**
		 * 
		 * invalidateView no regain default
		 * @param idx idx
		 */
		public void invalidateView(int idx) {
			// Posted to the view's queue; it destroys the cached bitmap so that the same view is
			// redrawn into a fresh one. The regain variant also asks getView again.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(idx));
		}
		/**
		 * 
		 * invalidateView regain
		 * @param idx idx
		 */
		public void invalidateViewWithRegain(int idx) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(idx, true));
		}

		/**
		 * 
		 * setSelected
		 * @param mSelected mSelected
		 */
		public void setSelected(int mSelected) {
			mQueCoverFlow.setSelected(mSelected);
		}

		/**
		 * scroll to pos-th item
		 * @param pos pos
		 * @return true if success
		 */
		public boolean smoothScrollTo(int pos) {
			return mQueCoverFlow.smoothScrollTo(pos);
		}

		public void onMoveStarted(float delta) {
		}
	}

	/**
	 * portrait / landscape
	 */
	public static enum MODE {
		PORTRAIT, LANDSCAPE
	}

	/**
	 * Delivers a selection change to the controller on the view's thread, dropping anything it
	 * throws.
	 */
	class SelectionChangedRunnable implements Runnable {
		private int		mSelected;
		private boolean	mIsAlligned;

		/**
		 * 
		 * Constructor
		 * @param mSelected mSelected
		 * @param isAlligned isAlligned
		 */
		public SelectionChangedRunnable(int mSelected, boolean isAlligned) {
			super();
			this.mSelected = mSelected;
			this.mIsAlligned = isAlligned;
		}

		@Override
		public void run() {
			try {
				mCtrl.onSelectionChanged(mSelected, mIsAlligned);
			} catch (Throwable t) {
			}
		}
	}

	class MoveStartedRunnable implements Runnable {
		private float	mDelta;

		public MoveStartedRunnable(float delta) {
			mDelta = delta;
		}

		@Override
		public void run() {
			try {
				mCtrl.onMoveStarted(mDelta);
			} catch (Throwable t) {
			}
		}
	}

	class InvalidateViewRunnable implements Runnable {
		private int		pos;
		private boolean	regain	= false;

		public InvalidateViewRunnable(int idx) {
			super();
			this.pos = idx;
		}

		/**
		 * 
		 * Constructor
		 * @param idx idx
		 * @param regain regain
		 */
		public InvalidateViewRunnable(int idx, boolean regain) {
			this.pos = idx;
			this.regain = regain;
		}

		@Override
		public void run() {
			try {
				mViewStore.refreshView(pos, regain);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Bounded cache of item views keyed by item index, each with a built drawing cache.
	 */
	class ViewStore {
		protected LinkedList<CachedView>	views	= new LinkedList<CachedView>();
		protected int						capacity;

		ViewStore(int capacity) {
			this.capacity = capacity;
		}

		/**
		 * 
		 * obtainView
		 * @param selected selected
		 * @param idx idx
		 * @return
		 */
		public synchronized View obtainView(int selected, int idx) {
			// A miss while under capacity builds a new view. When full, the entry farthest from
			// the selection is evicted and its view is passed to getView for reuse; e.g. with 0..7
			// cached and selection 5, a request for 9 evicts 0.
			BUILD: {
				for (CachedView cache : views) {
					if (cache.idx == idx) {
						return cache.view;
					}
				}
				if (views.size() < capacity) {
					View ret = mCtrl.getView(idx, mMode, selected == idx, null, mItemParent);
					ret.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
					ret.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
					ret.setDrawingCacheBackgroundColor(0);
					ret.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
					ret.buildDrawingCache();
					views.add(new CachedView(ret, idx));
					return ret;
				} else {
					CachedView del = null;
					for (CachedView cache : views) {
						if (del == null) del = cache;
						else if (Math.abs(cache.idx - selected) > Math.abs(del.idx - selected)) del = cache;
					}
					// Only reached with capacity zero, as when there are no items, so nothing is
					// drawn.
					if (del == null) return null;
					del.view.destroyDrawingCache();
					View ret = mCtrl.getView(idx, mMode, selected == idx, del.view, mItemParent);
					del.view = ret;
					ret.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
					ret.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
					ret.setDrawingCacheBackgroundColor(0);
					ret.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
					ret.buildDrawingCache();
					del.idx = idx;
					return ret;
				}
			}
		}

		/**
		 * 
		 * refreshView
		 * @param idx idx
		 * @param regain true useCtrl
		 */
		public synchronized void refreshView(int idx, boolean regain) {
			// Only cached indices are affected; any other index is ignored.
			BUILD: {
				for (CachedView cache : views) {
					if (cache.idx == idx) {
						cache.view.destroyDrawingCache();
						if (regain) {
							cache.view = mCtrl.getView(idx, mMode, mSelected == idx, cache.view, mItemParent);
							cache.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
							cache.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
						}
						postInvalidate();
						return;
					}
				}
			}
		}

	}

	/**
	 * Mutable pair; eviction rewrites both fields in place.
	 */
	static class CachedView {
		View	view;
		int		idx;

		CachedView(View view, int idx) {
			super();
			this.view = view;
			this.idx = idx;
		}
	}
	/**
	 * Keys passed to the controller's getFloatAttr and getIntAttr during recalc.
	 */
	public static enum ATTR {
		FLOAT_PADDING_PORT_LEFT, FLOAT_PADDING_PORT_TOP, FLOAT_PADDING_PORT_RIGHT, FLOAT_PADDING_PORT_BOTTOM, FLOAT_PADDING_LAND_LEFT, FLOAT_PADDING_LAND_TOP, FLOAT_PADDING_LAND_RIGHT, FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT, FLOAT_FRONT_SIZE_H_PORT, FLOAT_FRONT_SIZE_W_LAND, FLOAT_FRONT_SIZE_H_LAND, FLOAT_BACK_SCALE_PORT, FLOAT_BACK_SCALE_LAND, FLOAT_BACK_ALPHA,
		INT_MAX_VISIBLE_ITEMS_COUNT, INT_MAX_VISIBLE_NAV_ITEMS_COUNT, FLOAT_SCROLL_SPEED_MULT
	}
}
