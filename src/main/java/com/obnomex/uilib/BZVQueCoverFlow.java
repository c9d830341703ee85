/*
 * Shows a stack of item views as scaled, faded bitmaps that slide along a single scroll offset,
 * mZOffs, with each item 100 units apart. A QueCoverController supplies the item count, the item
 * views and optional attribute overrides. setController forces a layout, and onLayout then calls
 * recalc, which computes the front and back rectangles and creates the ViewStore cache. Touches
 * pass through a GestureDetector: onScroll moves mZOffs directly, onFling starts the Scroller, and
 * lifting the finger calls stabilize to snap to the nearest item. onDraw advances the scroller,
 * picks the nearest item as selected and draws each visible item between the front and back
 * rectangles. Controller callbacks are posted to the UI thread, and any exception they throw is
 * swallowed.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener
{
	protected static final String	TAG								= "BZVQueCover";
	/**
	 * Delay in milliseconds between frames while the Scroller is running; see postNextAnimRedraw.
	 */
	protected static final int		MIN_FRAME_INTERVAL				= 20;
	/**
	 * Item i rests at offset i * 100, so an mZOffs of 250 lies halfway between items 2 and 3.
	 */
	protected static final float	Z_OFFS_PER_ITEM					= 100f;
	protected static final boolean	DBG								= false;
	/**
	 * Set by recalc to -40 and (count - 0.7) * 100; with 5 items the range is -40..430, which
	 * allows a little overscroll at both ends. Both stay 0 until recalc runs.
	 */
	protected float					mMinOffs, mMaxOffs;
	protected int					mWidth, mHeight;
	protected int					mSelected						= 0;
	protected GestureDetector		mGest;
	protected Scroller				mScroll;
	protected RectF					mDrawRect						= new RectF();
	protected Rect					mDrawSrcRect					= new Rect();
	protected Paint					mPaint							= new Paint();
	protected ViewStore				mViewStore;
	protected int					mItemWidthMeasureSpec, mItemHeightMeasureSpec;
	/**
	 * The static value is how many items behind the selected one are drawn:
	 * MAX_VISIBLE_ITEMS_COUNT - 1, which is 0 by default, so only the selected item is drawn.
	 */
	protected int					mFirstDrawnOffsetStatic, mFirstDrawnOffsetTrans;

	protected FrameLayout			mItemParent						= null;
	protected float					mZOffs							= 0f;
	/**
	 * Last reported movement direction; fireMoveStarted reports again only when the sign changes
	 * or after an aligned selection resets it to 0.
	 */
	protected float					mMoveDelta						= 0;
	/**
	 * True while the Scroller drives mZOffs; onScroll clears it, and stabilize and smoothScrollTo
	 * refuse to start while it is set.
	 */
	protected boolean				mIsAutoScroll;
	protected QueCoverController	mCtrl;
	protected MODE					mMode;

	/**
	 * Where the selected item is drawn at rest; mBackRect is the smaller rectangle for an item one
	 * full visible span behind, and mBox is the padded drawing area.
	 */
	protected RectF					mFrontRect						= new RectF();
	protected RectF					mBackRect						= new RectF();
	protected RectF					mBox							= new RectF();
	protected int					mItemWidth, mItemHeight;

	/**
	 * Paddings are fractions of the view width or height; 0.005 takes half a percent off the right
	 * edge.
	 */
	protected float					PADDING_PORT_LEFT				= 0, PADDING_PORT_TOP = 0, PADDING_PORT_RIGHT = 0.005f;

	protected float					PADDING_PORT_BOTTOM				= 0;

	protected float					PADDING_LAND_LEFT				= 0, PADDING_LAND_TOP = 0, PADDING_LAND_RIGHT = 0.005f;

	protected float					PADDING_LAND_BOTTOM				= 0;

	protected float					FRONT_SIZE_W_PORT				= 1f, FRONT_SIZE_H_PORT = 1f, FRONT_SIZE_W_LAND = 1f,
			FRONT_SIZE_H_LAND = 1f;

	protected float					BACK_SCALE_PORT					= 0.7f, BACK_SCALE_LAND = 0.7f;

	/**
	 * Alpha factor at the back rectangle: 255 * 0.9 = 229.5.
	 */
	protected float					BACK_ALPHA						= 0.9f;

	/**
	 * Drag and fling values are multiplied by this and then halved, so 0.5 turns 40 px of drag
	 * into 10 offset units.
	 */
	protected float					SCROLL_SPEED_MULT				= 0.5f;
	protected int					MAX_VISIBLE_ITEMS_COUNT			= 1;
	protected int					MAX_VISIBLE_NAV_ITEMS_COUNT		= 20;

	/**
	 * Returns perc percent of total, rounded: getPerc(200, 12.5f) = 25.
	 */
	protected static int getPerc(int total, float perc)
	{
		return Math.round(perc * (float) total / 100f);
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mGest = new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BZVQueCoverFlow(Context context)
	{
		this(context, null, 0);
	}

	/**
	 * Clamps an offset to [mMinOffs, mMaxOffs]; before recalc both bounds are 0, so every offset
	 * clamps to 0.
	 */
	protected float ensureOffsBounds(float z)
	{
		if (z < mMinOffs)
			return mMinOffs;
		if (z > mMaxOffs)
			return mMaxOffs;
		return z;
	}

	/**
	 * Consecutive deltas in the same direction report once: deltas 3, 5, -2 post onMoveStarted(3)
	 * and onMoveStarted(-2).
	 */
	protected synchronized void fireMoveStarted(float nextDelta)
	{
		if (mMoveDelta < 0 && nextDelta < 0) return;
		if (mMoveDelta > 0 && nextDelta > 0) return;
		mMoveDelta = nextDelta;
		post(new MoveStartedRunnable(nextDelta));
	}

	class MoveStartedRunnable implements Runnable
	{
		private float delta;

		public MoveStartedRunnable(float delta)
		{
			this.delta = delta;
		}

		@Override
		public void run()
		{
			try
			{
				// A throw from the controller, or a NullPointerException when no controller is
				// set, is caught and ignored.
				mCtrl.onMoveStarted(delta);
			}
			catch (Throwable e)
			{
			}
		}
	}

	protected synchronized void fireOnSelectionChanded(int newSelection, boolean aligned)
	{
		// An aligned selection clears the direction, so the next move in either direction is
		// reported again.
		if (aligned) mMoveDelta = 0;
		post(new SelectionChangedRunnable(newSelection, aligned));
	}

	class SelectionChangedRunnable implements Runnable
	{
		private int	index;
		private boolean aligned;

		public SelectionChangedRunnable(int i, boolean aligned)
		{
			this.index = i;
			this.aligned = aligned;
		}

		@Override
		public void run()
		{
			try
			{
				mCtrl.onSelectionChanged(index, aligned);
			}
			catch (Throwable e)
			{
			}
		}
	}

	public QueCoverController getController()
	{
		return mCtrl;
	}

	protected int getSelected()
	{
		return mSelected;
	}

	/**
	 * Linear ramp from high at t = 0 to low at t = total, extrapolated outside that range: t 50,
	 * total 100, high 255, low 229.5 gives 242.25. A negative t yields a value above high, which
	 * onDraw uses to spot the item moving past the front.
	 */
	protected float interpolation(float t, float total, float high, float low)
	{
		float dr = high - low;
		return (low + (total - t) * dr / total);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mViewStore == null)
		{
			// outline the layout boxes in the editor preview
			if (isInEditMode())
			{
				Paint ln = new Paint();
				ln.setStyle(Paint.Style.STROKE);
				ln.setStrokeWidth(3f);
				ln.setColor(Color.GREEN);
				canvas.drawRect(mBox, ln);
				ln.setStrokeWidth(2f);
				ln.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, ln);
				ln.setColor(Color.RED);
				canvas.drawRect(mFrontRect, ln);
			}
			return;
		}
		// Aligned means mZOffs sits on an exact item position, within 0.001.
		boolean aligned = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
		if (mIsAutoScroll)
		{
			// While the animation is still running, the next frame is scheduled 20 ms later.
			if (mScroll.computeScrollOffset())
				postNextAnimRedraw();
			mZOffs = ensureOffsBounds(mZOffs = mScroll.getCurrX());
			// Once the scroller stops, a resting position is reported as a selection; otherwise
			// stabilize animates to the nearest item.
			if (mScroll.isFinished())
			{
				mIsAutoScroll = false;
				aligned = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;
				if (aligned)
					fireOnSelectionChanded(mSelected, aligned);
				else
					stabilize();
			}
		}
		mZOffs = ensureOffsBounds(mZOffs);
		float center = mZOffs;
		// Rounds to the nearest item: 260 gives 2.6, so scrollRem is 0.6 and top is 3; 240 gives
		// top 2; -40 gives floor -1 with a remainder of 0.6, so top is 0. A remainder of exactly
		// 0.5 rounds down.
		float scrollPartial = center / Z_OFFS_PER_ITEM;
		float scrollRem = (float) (scrollPartial - Math.floor(scrollPartial));
		float fullItem = (float) Math.floor(scrollPartial) + (scrollRem > 0.5f ? 1 : 0);
		int top = (int) fullItem;
		// Offset span over which an item moves from the front rectangle to the back rectangle.
		float viewHalfScreen = Z_OFFS_PER_ITEM * MAX_VISIBLE_ITEMS_COUNT;
		if (mSelected != top) fireOnSelectionChanded(top, aligned);
		mSelected = top;
		if (mSelected < 0) mSelected = 0;
		// Deepest item to draw, capped at the last item index.
		int last = Math.min(mFirstDrawnOffsetStatic + top, mCtrl.getItemCount() - 1);
		// Drawing runs from back to front, so nearer items paint over farther ones.
		for (int i = last; i >= top; i--)
		{
			// Returns null only when the store has a capacity of 0.
			final View iv = mViewStore.obtainView(mSelected, i);
			if (iv == null) continue;
			float off = i * Z_OFFS_PER_ITEM;
			int alpha = Math.round(interpolation(off - center, viewHalfScreen, 255, 255 * BACK_ALPHA));
			// In the second half of a step, the deepest item fades in: with BACK_ALPHA 0.9 and
			// scrollRem 0.75, alpha = round(229.5 * 0.25 / 0.5) = 115.
			if (i == last && last - top >= MAX_VISIBLE_ITEMS_COUNT && scrollRem >= 0.5f)
				alpha = Math.round((255f * BACK_ALPHA * (scrollRem - 0.5f)) / 0.5f);
			else if (i == top && alpha > 255)
				alpha = Math.round(interpolation(scrollRem, 0.5f, 255, 0));
			mPaint.setAlpha(alpha);
			float nsc = interpolation(off - center, viewHalfScreen, 1f, mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			float nx = interpolation(off - center, viewHalfScreen, mFrontRect.left, mBackRect.left);
			float ny = interpolation(off - center, viewHalfScreen, mFrontRect.top, mBackRect.top);
			mDrawRect.set(mFrontRect);
			// Scaling all four edges scales the size; offsetTo then moves the rectangle to the
			// interpolated corner between the front and back positions.
			mDrawRect.left *= nsc;
			mDrawRect.top *= nsc;
			mDrawRect.right *= nsc;
			mDrawRect.bottom *= nsc;
			mDrawRect.offsetTo(nx, ny);
			// Rebuilds the bitmap when refreshView or the ViewStore has destroyed it.
			if (iv.getDrawingCache() == null || iv.getDrawingCache().isRecycled())
				iv.buildDrawingCache();
			Bitmap bmp = iv.getDrawingCache();
			// The whole bitmap is the source and is stretched into mDrawRect.
			mDrawSrcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
			canvas.drawBitmap(iv.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning true keeps the GestureDetector delivering the scroll and fling events that
		// follow.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Horizontal and vertical velocity combine into one axis: velocityX -2000 and velocityY 0
		// give dx = round(0.5 * 2000 / 2) = 500.
		int dx = Math.round(SCROLL_SPEED_MULT * (velocityY - velocityX) / 2f);
		// Clamping the extreme ints yields the current bounds as Scroller limits.
		int z1 = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
		int z2 = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
		mScroll.fling(Math.round(mZOffs), 0, dx, 0, z1, z2, 0, 0);
		mIsAutoScroll = true;
		postInvalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// setController nulls mItemParent, so the next layout recalculates even when the size is
		// unchanged.
		if (changed || mItemParent == null)
			recalc();
	}

	protected static int getPerc(int total, float perc, int tempFix)
	{
		return Math.round(perc * (float) total / 100f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// A wider-than-tall view is landscape; a square view counts as portrait.
		if (mWidth > mHeight)
			mMode = MODE.LANDSCAPE;
		else
			mMode = MODE.PORTRAIT;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		mIsAutoScroll = false;
		// distanceX is previous minus current x, so 40 px of leftward drag adds 10 units at the
		// default multiplier.
		float delta = SCROLL_SPEED_MULT * (distanceX - distanceY) / 2f;
		float dold = mZOffs;
		mZOffs = ensureOffsBounds(mZOffs += delta);
		// At a bound the clamp leaves mZOffs unchanged, so no notification or redraw is posted.
		if (dold != mZOffs)
		{
			fireMoveStarted(mZOffs - dold);
			postInvalidate();
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Only taps inside the front rectangle, where the selected item rests, count as clicks.
		if (mFrontRect.contains(e.getX(), e.getY()))
		{
			if (mCtrl != null)
				mCtrl.onClickSelected();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector sees every event first, so on ACTION_UP a fling has already set
		// mIsAutoScroll, and stabilize then returns early instead of overriding the fling.
		boolean m = mGest.onTouchEvent(event);
		if (event.getPointerCount() == 1)
		{
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)
			{
				stabilize();
			}
		}
		return m;
	}

	protected void postNextAnimRedraw()
	{
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * Attribute overrides are read only when a controller exists; the rectangles are computed from
	 * the current fields and mMode in every case.
	 */
	protected void recalc()
	{
		if (mCtrl != null)
		{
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
			MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);
			// With 5 items: (0.3 + 4) * 100 = 430.
			mMaxOffs = (0.3f + mCtrl.getItemCount() - 1) * Z_OFFS_PER_ITEM;
			mMinOffs = -40f;
			// The cache holds twice the visible count, but no more than the item count: 3 visible
			// and 10 items give 6 slots.
			mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));
			mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
			mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
		}
		// A detached FrameLayout passed to getView as the parent; its measured and laid-out frame
		// is copied onto each item view.
		mItemParent = new FrameLayout(getContext());
		switch (mMode)
		{
			case PORTRAIT:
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
				// Front anchored bottom-left; the back rectangle is right-aligned and lowered from
				// the top by 30% of the height difference: heights of 1000 and 700 place it 90
				// below mBox.top.
				mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top + (mFrontRect.height() - mBackRect.height()) * 0.3f);
				break;
			case LANDSCAPE:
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
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top + (mFrontRect.height() - mBackRect.height()) * 0.3f);
				break;
			case INVALID:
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
				// This mode centers both rectangles horizontally instead.
				mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
				break;
			default:
				throw new IllegalStateException();
		}
		// AT_MOST lets item views come out smaller than the front size.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		// The item frame is centered in this view.
		int left = (mWidth - mItemWidth) / 2;
		int top = (mHeight - mItemHeight) / 2;
		mItemParent.layout(left, top, left + mItemWidth, top + mItemHeight);
	}

	/**
	 * ctrl must be non-null; this also links the controller back to the view and jumps to item 0.
	 */
	public void setController(QueCoverController ctrl)
	{
		this.mCtrl = ctrl;
		ctrl.mQueCoverFlow = this;
		mItemParent = null;
		requestLayout();
		setSelected(0);
	}

	/**
	 * Jumps without animation; onDraw then clamps and corrects mSelected.
	 */
	protected void setSelected(int index)
	{
		mSelected = index;
		mZOffs = index * Z_OFFS_PER_ITEM;
		postInvalidate();
	}

	protected int getAutoScrollInterval(int offs)
	{
		// A distance of 100 units or less animates in 500 ms; a distance of 250 takes 1500 ms.
		return offs <= Z_OFFS_PER_ITEM ? 500 : 1500;
	}

	protected boolean smoothScrollTo(int index)
	{
		// Refused while an animation runs or when the index is outside 0..count-1.
		if (mIsAutoScroll || index >= mCtrl.getItemCount() || index < 0) return false;
		int startX = Math.round(mZOffs);
		int d = (int) (index * Z_OFFS_PER_ITEM) - startX;
		float dold = mZOffs;
		// Already at the target: snap to the selected item's position and report no scroll.
		if (d == 0)
		{
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		}
		else
		{
			mScroll.startScroll(startX, 0, d, 0, getAutoScrollInterval(d));
			mIsAutoScroll = true;
			fireMoveStarted(mZOffs - dold);
			postInvalidate();
			return true;
		}
	}

	/**
	 * Animates to the rest position of mSelected: mZOffs 260 with mSelected 3 gives d = 40 over
	 * 500 ms.
	 */
	protected void stabilize()
	{
		if (mIsAutoScroll) return;
		int destx = (int) (mSelected * Z_OFFS_PER_ITEM);
		int startX = Math.round(mZOffs);
		int d = destx - startX;
		if (d == 0)
		{
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
		}
		else
		{
			mScroll.startScroll(startX, 0, d, 0, getAutoScrollInterval(d));
			mIsAutoScroll = true;
			postInvalidate();
		}
	}

	/**
	 * Pairs an item view with the item index it currently shows.
	 */
	class CachedView
	{
		View	view;
		int		position;

		CachedView(View view, int position)
		{
			this.view = view;
			this.position = position;
		}
	}

	public enum MODE
	{
		PORTRAIT,LANDSCAPE,INVALID;
	}

	public static enum ATTR
	{
		FLOAT_PADDING_PORT_LEFT,
		FLOAT_PADDING_PORT_TOP,
		FLOAT_PADDING_PORT_RIGHT,
		FLOAT_PADDING_PORT_BOTTOM,
		FLOAT_PADDING_LAND_LEFT,
		FLOAT_PADDING_LAND_TOP,
		FLOAT_PADDING_LAND_RIGHT,
		FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT,
		FLOAT_FRONT_SIZE_H_PORT,
		FLOAT_FRONT_SIZE_W_LAND,
		FLOAT_FRONT_SIZE_H_LAND,
		FLOAT_BACK_SCALE_PORT,
		FLOAT_BACK_SCALE_LAND,
		FLOAT_BACK_ALPHA,
		INT_MAX_VISIBLE_ITEMS_COUNT,
		INT_MAX_VISIBLE_NAV_ITEMS_COUNT,
		FLOAT_SCROLL_SPEED_MULT;
	}

	/**
	 * Subclasses supply the item count and views; the attribute getters return their defaults
	 * unless overridden. The helper methods forward to the attached view, so they need
	 * setController to have run first.
	 */
	public static abstract class QueCoverController
	{
		protected BZVQueCoverFlow	mQueCoverFlow;

		abstract public View getView(int index, MODE mode, boolean selected, View convertView, ViewGroup parent);

		abstract public int getItemCount();

		public float getFloatAttr(ATTR attr, float defVal)
		{
			return defVal;
		}

		public int getIntAttr(ATTR attr, int defVal)
		{
			return defVal;
		}

		protected void onClickSelected()
		{
		}

		public void onSelectionChanged(int index, boolean fromAutoscroll)
		{
		}

		public void onMoveStarted(float delta)
		{
		}

		public int getSelected()
		{
			return mQueCoverFlow.getSelected();
		}

		public void invalidateView(int index)
		{
			// Posted to the UI thread; it drops the cached bitmap so the next draw rebuilds it.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(index));
		}

		public void invalidateViewWithRegain(int index)
		{
			// With regain, getView is asked again, with the old view passed as convertView.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(index, true));
		}

		public void invalidate()
		{
			mQueCoverFlow.postInvalidate();
		}

		public void setSelected(int index)
		{
			mQueCoverFlow.setSelected(index);
		}

		public boolean smoothScrollTo(int index)
		{
			return mQueCoverFlow.smoothScrollTo(index);
		}
	}

	class InvalidateViewRunnable implements Runnable
	{
		private int				position;
		private boolean			regain	= false;

		public InvalidateViewRunnable(int position)
		{
			this.position = position;
		}

		public InvalidateViewRunnable(int position, boolean regain)
		{
			this.position = position;
			this.regain = regain;
		}

		@Override
		public void run()
		{
			try
			{
				mViewStore.refreshView(position, regain);
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Fixed-capacity cache keyed by item index; a miss fills an empty slot until capacity is
	 * reached, then rebinds the entry farthest from the selection.
	 */
	class ViewStore
	{
		protected LinkedList<CachedView>	entries	= new LinkedList<CachedView>();
		protected int						capacity;

		ViewStore(int size)
		{
			this.capacity = size;
		}

		public synchronized View obtainView(int selected, int index)
		{
			CachedView ch = null;
			View convertView = null;
			for (CachedView v : entries)
				if (v.position == index) return v.view;
			if (entries.size() < capacity)
			{
				convertView = mCtrl.getView(index, mMode, selected == index, null, mItemParent);
				convertView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				convertView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				// A transparent cache background keeps item transparency in the drawn bitmap.
				convertView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				convertView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				convertView.buildDrawingCache();
				ch = new CachedView(convertView, index);
				entries.add(ch);
			}
			else
			{
				// reuse the cached view farthest from the selection
				int dist = 0;
				// The first entry is taken, then any strictly farther one; ties keep the earlier
				// entry. With selected 4 and entries at 2, 3 and 7, entry 7 is reused.
				for (CachedView v : entries)
					if (ch == null || Math.abs(v.position - selected) > dist)
					{
						ch = v;
						dist = Math.abs(v.position - selected);
					}
				if (ch == null) return null;
				// The old bitmap is freed before the view is rebound to the new index.
				ch.view.destroyDrawingCache();
				convertView = mCtrl.getView(index, mMode, selected == index, ch.view, mItemParent);
				ch.view = convertView;
				convertView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				convertView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				convertView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				convertView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				convertView.buildDrawingCache();
				ch.position = index;
			}
			return convertView;
		}

		/**
		 * Does nothing when the index is not cached; otherwise the bitmap is dropped and, with
		 * regain, the view is rebound and laid out again.
		 */
		public synchronized void refreshView(int index, boolean regain)
		{
			CachedView ch = null;
			for (CachedView v : entries)
				if (v.position == index)
				{
					ch = v;
					break;
				}
			if (ch != null)
			{
				ch.view.destroyDrawingCache();
				if (regain)
				{
					ch.view = mCtrl.getView(index, mMode, mSelected == index, ch.view, mItemParent);
					ch.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
					ch.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				}
				postInvalidate();
			}
		}
	}
}
