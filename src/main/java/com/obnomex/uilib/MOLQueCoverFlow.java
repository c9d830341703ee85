/*
 * Renders a controller's item views as a stack of bitmaps in simulated depth, with the selected
 * item at a front rectangle and later items shrinking and fading towards a back rectangle. A
 * single float offset, 100 units per item, drives the stack: onDraw turns it into the selected
 * index and into each item's scale, alpha and position. Touch goes through a GestureDetector:
 * drags move the offset directly, flings hand it to a Scroller that onDraw polls each frame, and a
 * release snaps it to the nearest item. onMeasure picks portrait or landscape, then onLayout calls
 * recalc, which reads attributes from the controller, builds the view cache and computes the
 * geometry. Nothing is drawn until a controller is set and recalc has run, and controller
 * callbacks are posted to the UI thread.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

/**
 * Gesture callbacks arrive through onTouchEvent, which feeds every event to mGest.
 */
public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener {
	protected final static String TAG = "QueCover";
	protected final static boolean DBG = false;

	/**
	 * Delay in milliseconds between animation frames while the Scroller is running.
	 */
	protected final static int MIN_FRAME_INTERVAL = 20;
	/**
	 * Offset distance between neighbouring items: item i rests at i * 100, so an offset of 250
	 * sits halfway between items 2 and 3.
	 */
	protected final static float Z_OFFS_PER_ITEM = 100;

	protected int mWidth, mHeight;

	protected ViewStore mViewStore;

	/**
	 * Set in onMeasure from the configuration orientation and read by recalc, onDraw and the
	 * gesture handlers.
	 */
	protected MODE mMode;
	/**
	 * Index of the front item, recomputed on each onDraw by rounding mZOffs to the nearest item.
	 */
	protected int mSelected = 0;

	protected int mItemWidthMeasureSpec;
	protected int mItemHeightMeasureSpec;

	protected GestureDetector mGest;
	/**
	 * True while mScroll, not the finger, drives mZOffs; stabilize and smoothScrollTo do nothing
	 * while it is set.
	 */
	protected boolean mIsAutoScroll;
	protected Scroller mScroll;
	/**
	 * Set by recalc to (count - 0.7) * 100, so with 5 items the stack can overscroll to 430, 0.3
	 * of an item past the last one.
	 */
	protected float mMaxOffs;
	/**
	 * Set by recalc to -40, allowing 0.4 of an item of overscroll before the first one.
	 */
	protected float mMinOffs;

	/**
	 * Passed as the parent to getView, and its bounds are the layout box for every cached item
	 * view.
	 */
	protected FrameLayout mItemParent = null;

	protected int mItemWidth;
	protected int mItemHeight;

	protected RectF mDrawRect = new RectF();
	protected Rect mDrawSrcRect = new Rect();
	protected Paint mPaint = new Paint();
	/**
	 * Current scroll position in offset units, always clamped to [mMinOffs, mMaxOffs] before
	 * drawing.
	 */
	protected float mZOffs = 0;

	/**
	 * Sign of the last reported move; reset to 0 when a selection finishes so the next drag
	 * reports again.
	 */
	protected float mMoveDelta = 0;

	/** position of the front view **/
	protected RectF mFrontRect = new RectF();

	/** position of the back view **/
	protected RectF mBackRect = new RectF();

	/**
	 * Number of items drawn behind the selected one, set by recalc to MAX_VISIBLE_ITEMS_COUNT - 1.
	 */
	protected int mFirstDrawnOffsetStatic;
	protected int mFirstDrawnOffsetTrans;

	/**
	 * Content area: view size minus padding given as fractions of width and height.
	 */
	protected RectF mBox = new RectF();
	Paint editPaint = new Paint();

    protected Matrix mFrontRectTranslateMatrix = new Matrix();
    protected Matrix mFrontRectReverseTranslateMatrix = new Matrix();

	/**
	 * Padding fractions of the view size; recalc may replace each with a controller attribute.
	 */
	protected float PADDING_PORT_LEFT = 0;
	protected float PADDING_PORT_TOP = 0;
	protected float PADDING_PORT_RIGHT = 0;
	protected float PADDING_PORT_BOTTOM = 0;

	protected float PADDING_LAND_LEFT = 0;
	protected float PADDING_LAND_TOP = 0;
	protected float PADDING_LAND_RIGHT = 0;
	protected float PADDING_LAND_BOTTOM = 0;

	/**
	 * Front item size as fractions of mBox width and height.
	 */
	protected float FRONT_SIZE_W_PORT = 1.f;
	protected float FRONT_SIZE_H_PORT = 0.94f;
	protected float FRONT_SIZE_W_LAND = 0.65f;
	protected float FRONT_SIZE_H_LAND = 1.f;

	/**
	 * Size of the farthest visible item relative to the front item.
	 */
	protected float BACK_SCALE_PORT = 0.56f;
	protected float BACK_SCALE_LAND = 0.4f;

	/**
	 * Opacity factor at the back position, multiplied by 255 for the paint alpha.
	 */
	protected float BACK_ALPHA = 0.8f;

	protected float SCROLL_SPEED_MULT = 0.5f;

	/**
	 * onMeasure resets this to 4 in portrait or 6 in landscape, and recalc then lets the
	 * controller override it.
	 */
	protected int MAX_VISIBLE_ITEMS_COUNT = 4;
	protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;

	public MOLQueCoverFlow(Context context) {
		this(context, null);
	}

	public MOLQueCoverFlow(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// In the layout editor preview no detector is created.
		mGest = (isInEditMode()) ? null : new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	/**
	 * Percentage of a pixel size, rounded: getPerc(200, 25) gives 50.
	 */
	protected static int getPerc(int px, float perc) {
		return Math.round( perc * px / 100 );
	}

	protected static int getPerc(int px, float perc, int maxPX) {
		return Math.round( perc * px / 100 );
	}

	/**
	 * Hit-tests depth first: nested groups are searched before direct children, with coordinates
	 * shifted into each child's space (a tap at 50,30 reaches a child at left 40, top 20 as
	 * 10,10). The first visible, clickable, enabled child whose bounds strictly contain the point
	 * gets performClick.
	 */
	public boolean checkClickableViews(ViewGroup vg, float x, float y){
		for (int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);
			if (child instanceof ViewGroup && checkClickableViews((ViewGroup)child, x - child.getLeft(), y - child.getTop()))
				return true;
		}

		for (int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);

			if ((child.getVisibility() == VISIBLE) && child.isClickable() && child.isEnabled() &&
				child.getLeft() < x &&
				child.getRight() > x &&
				child.getTop() < y &&
				child.getBottom() > y)
			{
				child.performClick();
				return true;
			}
		}

		return false;
	}

	protected ViewStore createViewStore(int maxSize){
		return new ViewStore(maxSize);
	}

	/**
	 * Clamps an offset to the overscroll range computed by recalc.
	 */
	protected float ensureOffsBounds(float offs){
		if (offs < mMinOffs) return mMinOffs;
		if (offs > mMaxOffs) return mMaxOffs;
		return offs;
	}


	/** notifies the controller only when the move direction changes */
	protected synchronized void fireMoveStarted(float delta){
		// Repeated moves in the same direction are dropped: deltas -3 then -2 report only once,
		// while a following +1 reports again.
		if (mMoveDelta < 0 && delta < 0)
			return;

		if (mMoveDelta > 0 && delta > 0)
			return;

		mMoveDelta = delta;
		// Posting runs the controller callback on the UI thread, outside this synchronized block.
		post(new MoveStartedRunnable(delta));
	}

	protected synchronized void fireOnSelectionChanded(int selected, boolean finished){
		// Clearing the stored direction makes the next drag report a move start whatever its sign.
		if (finished) mMoveDelta = 0;
		post(new SelectionChangedRunnable(selected, finished));
	}

	public QueCoverController getController(){
		return mCtrl;
	}

	/**
	 * Supplies item count, views and attributes; while it is null recalc does nothing and onDraw
	 * draws no items.
	 */
	protected QueCoverController mCtrl;

	protected int getSelected(){
		return mSelected;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Without a view store only the editor preview outlines of the box, back and front
		// rectangles are drawn.
		if (mViewStore == null) {
			if (isInEditMode()) {
				editPaint.setStyle(Paint.Style.STROKE);
				editPaint.setStrokeWidth(3f);
				editPaint.setColor(0xFF00FF00);
				canvas.drawRect(mBox, editPaint);

				editPaint.setStrokeWidth(2f);
				editPaint.setColor(0xFF0000FF);
				canvas.drawRect(mBackRect, editPaint);

				editPaint.setColor(0xFFFF0000);
				canvas.drawRect(mFrontRect, editPaint);
			}

			return;
		}

		// A frame is finished when the offset rests on a whole item, within 0.001.
		boolean finished = (Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f);

		if (mIsAutoScroll) {
			// While the Scroller runs, the next frame is scheduled and its current position
			// becomes the offset.
			if (mScroll.computeScrollOffset()) {
				postNextAnimRedraw();
			}

			mZOffs = mScroll.getCurrX();

			mZOffs = ensureOffsBounds(mZOffs);

			// When the Scroller stops, a resting offset reports the final selection; otherwise
			// stabilize starts a snap to the nearest item, such as after a fling that ends at 430.
			if (mScroll.isFinished()) {
				mIsAutoScroll = false;
				finished = Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f;

                if(finished) {
                    fireOnSelectionChanded(mSelected, finished);
                }else{
				    stabilize();
                }
			}
		}

        // Offset 260 gives normOffs 2.6, floor 2, fraction 0.6, so selected is 3; a fraction of
        // exactly 0.5 rounds down.
        final float zOffs = (mZOffs = ensureOffsBounds(mZOffs));
		final float normOffs = zOffs / Z_OFFS_PER_ITEM;
		final float normFloor = (float) Math.floor(normOffs);
		final float normFrac = normOffs - normFloor;
		int selected = (int) (normFloor + (normFrac > .5f ? 1 : 0));

        // Depth span from front to back: with 4 visible items it is 300.
        final float FADE_OFFS = (MAX_VISIBLE_ITEMS_COUNT - 1) * Z_OFFS_PER_ITEM;

		if (mSelected != selected)
			fireOnSelectionChanded(selected, finished);

            mSelected = selected;

        // Guards the index against negative offsets; -40 gives floor -1 and fraction 0.6, which
        // already rounds to 0.
        if (mSelected < 0) mSelected = 0;

		// Draw range ends MAX_VISIBLE_ITEMS_COUNT - 1 items behind the selection, capped at the
		// last item.
		int lastVisible = Math.min(mFirstDrawnOffsetStatic + selected, mCtrl.getItemCount() - 1);

        // draw from the back to the front so the front item ends up on top
        for (int i = lastVisible; i >= selected; i--) {
			// The cache is keyed on the selection so recycling drops the views farthest from it.
			View v = mViewStore.obtainView(mSelected, i);
			if (v == null) continue;

            // itemZOffs - zOffs is the item's depth: 0 at the front, FADE_OFFS at the back,
            // negative once it slides past the front.
            float itemZOffs = i * Z_OFFS_PER_ITEM;

            // Alpha falls linearly from 255 at depth 0 to BACK_ALPHA * 255 (204 by default) at the
            // back; negative depths extrapolate above 255.
            int alpha = Math.round(interpolation(itemZOffs - zOffs, FADE_OFFS, 255, BACK_ALPHA * 255));

            // With a full stack, the farthest item fades in from 0 as the fraction goes from 0.5
            // to 1; a front item already past the front fades out instead, so a fraction of 0.2
            // gives alpha 153.
            if (i == lastVisible && lastVisible - selected >= MAX_VISIBLE_ITEMS_COUNT - 1  && normFrac >= .5f) {
                alpha = Math.round((normFrac - 0.5f) * (BACK_ALPHA * 255) / 0.5f);
            }else if (i == selected && alpha > 255)
                alpha = Math.round( interpolation(normFrac, .5f, 255f, 0f) );

            mPaint.setAlpha(alpha);

			// Scale uses the same depth interpolation, from 1 at the front to the mode's back
			// scale.
			float scale = interpolation(itemZOffs - zOffs,
                    FADE_OFFS,
					1, (mMode == MODE.PORTRAIT) ? BACK_SCALE_PORT : BACK_SCALE_LAND);

			// The top-left corner moves linearly from the front rectangle's corner to the back
			// rectangle's corner.
			float left = interpolation(itemZOffs - zOffs,
                    FADE_OFFS,
					mFrontRect.left, mBackRect.left);

			float top = interpolation(itemZOffs - zOffs,
                    FADE_OFFS,
					mFrontRect.top, mBackRect.top);

			// Scaling the whole front rectangle also scales its offset, so offsetTo then replaces
			// the position and only the scaled size remains.
			mDrawRect.set(mFrontRect);
			mDrawRect.left *= scale;
			mDrawRect.top *= scale;
			mDrawRect.right *= scale;
			mDrawRect.bottom *= scale;
			mDrawRect.offsetTo(left, top);

			// The cache is rebuilt here after refreshView or recycling has destroyed it.
			if (v.getDrawingCache() == null || v.getDrawingCache().isRecycled()) v.buildDrawingCache();

			final Bitmap bitmap = v.getDrawingCache();
			mDrawSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

			canvas.drawBitmap(v.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes onTouchEvent consume ACTION_DOWN, so the view keeps receiving the
		// rest of the gesture.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only taps inside the front rectangle count; the tap is translated into item coordinates
		// so a clickable child inside the selected view gets it first.
		if (mFrontRect.contains(e.getX(), e.getY())) {
			if (mCtrl != null && mViewStore != null) {
				View selectedView = mViewStore.obtainView(mSelected, mSelected);
				if (selectedView instanceof ViewGroup && checkClickableViews(
						(ViewGroup) selectedView,
						e.getX() - mFrontRect.left,
						e.getY() - mFrontRect.top
					)) {
					return true;
				}
			}

			// Reached when no clickable child took the tap.
			if (mCtrl != null) mCtrl.onClickSelected();

			return true;
		}

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// A drag cancels any running fling so onDraw stops overwriting the offset from the
		// Scroller.
		mIsAutoScroll = false;

		float zOffs;
		if (mMode == MODE.PORTRAIT) {
			// GestureDetector distances are previous minus current, so dragging down by 20 gives
			// distanceY -20 and, with multiplier 0.5, adds 10 to the offset.
			zOffs = mZOffs - distanceY * SCROLL_SPEED_MULT;
			zOffs = ensureOffsBounds(zOffs);
			// Listeners are notified and a redraw is posted only when clamping leaves a real
			// change.
			if (mZOffs != zOffs) {
				float delta = zOffs - mZOffs;
				mZOffs = zOffs;
				fireMoveStarted(delta);
				postInvalidate();
			}
		} else {
			zOffs = mZOffs - distanceX * SCROLL_SPEED_MULT;
			zOffs = ensureOffsBounds(zOffs);
			if (mZOffs != zOffs) {
				float delta = zOffs - mZOffs;
				mZOffs = zOffs;
				fireMoveStarted(delta);
				postInvalidate();
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mMode == MODE.PORTRAIT) {
			int vel = Math.round(SCROLL_SPEED_MULT * velocityY);
			// Clamping the integer extremes yields the overscroll bounds, so the fling cannot run
			// past them.
			int min = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
			int max = Math.round(ensureOffsBounds(Integer.MAX_VALUE));

			int startY = Math.round(mZOffs);
			mScroll.fling(startY, 0, vel, 0, min, max, 0, 0);
		} else {
			int vel = Math.round(SCROLL_SPEED_MULT * velocityX);
			int min = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
			int max = Math.round(ensureOffsBounds(Integer.MAX_VALUE));

			int startX = Math.round(mZOffs);
			mScroll.fling(startX, 0, vel, 0, min, max, 0, 0);
		}

		// onDraw polls mScroll from here on and schedules frames until it finishes.
		mIsAutoScroll = true;
		postInvalidate();

		return true;
	}

	/**
	 * Pairs a cached view with the item position it currently shows.
	 */
	class CachedView {
		View view;
		int position;

		CachedView(View v, int p) {
			view = v;
			position = p;
		}
	}

	/**
	 * Fixed-capacity cache of laid-out item views with built drawing caches; recalc sizes it to
	 * min(2 * visible count, item count).
	 */
	class ViewStore {

		int capacity;
		protected LinkedList<CachedView> views = new LinkedList<CachedView>();

		ViewStore(int maxSize) {
			capacity = maxSize;
		}

		/**
		 * Returns a cached view for the position if present, otherwise creates one while under
		 * capacity, otherwise rebinds the cached view farthest from the selection (the first found
		 * on ties). Every new or rebound view is measured, laid out to mItemParent's bounds and
		 * given a fresh drawing cache.
		 */
		public synchronized View obtainView(int selected, int position) {
			for (CachedView v : views)
				if (v.position == position) {
					return v.view;
				}

			if (views.size() < capacity) {
				View v = mCtrl.getView(position, mMode, selected == position, null, mItemParent);
				v.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				v.layout(
					mItemParent.getLeft(),
					mItemParent.getTop(),
					mItemParent.getRight(),
					mItemParent.getBottom()
				);
				v.setDrawingCacheBackgroundColor(0);
				v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				v.buildDrawingCache();

				CachedView cv = new CachedView(v, position);
				views.add(cv);

				return v;
			} else {
				// recycle the cached view farthest from the selection
				CachedView toRecycle = null;
				for (CachedView v : views)
					if (toRecycle == null ||
						Math.abs(v.position - selected) >
						Math.abs(toRecycle.position - selected))
						toRecycle = v;

				// Only reachable with an empty list at capacity, such as a controller with zero
				// items.
				if (toRecycle == null) return null;

				toRecycle.view.destroyDrawingCache();


				// The old view is handed back as previous so the controller can rebind it.
				View v = mCtrl.getView(position, mMode, selected == position, toRecycle.view, mItemParent);
				toRecycle.view = v;

				v.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);

				v.layout(
					mItemParent.getLeft(),
					mItemParent.getTop(),
					mItemParent.getRight(),
					mItemParent.getBottom()
				);

				v.setDrawingCacheBackgroundColor(0);
				v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				v.buildDrawingCache();

				toRecycle.position = position;

				return v;
			}
		}

		/**
		 * Does nothing unless the position is cached. Destroying the drawing cache makes onDraw
		 * rebuild it; with regain the controller also rebinds the view and it is laid out again.
		 */
		public synchronized void refreshView(int position, boolean regain) {
			for (CachedView v : views)
				if (v.position == position) {
					v.view.destroyDrawingCache();
					if (regain) {
					    v.view = mCtrl.getView(position, mMode, mSelected == position, v.view, mItemParent);
					    v.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
					    v.view.layout(
						    mItemParent.getLeft(),
						    mItemParent.getTop(),
						    mItemParent.getRight(),
						    mItemParent.getBottom()
					    );
					}
					postInvalidate();
					return;
				}
		}
	}


	/**
	 * Scroller duration in milliseconds: 500 for one item or less, 1500 for longer distances.
	 */
	protected int getAutoScrollInterval(int dist){
		if (dist <= Z_OFFS_PER_ITEM)
			return 500; else return 1500;
	}

	protected void postNextAnimRedraw(){
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * Snaps the offset to the selected item; with selection 2 and offset 230 it animates -30 units
	 * over 500 ms.
	 */
	protected void stabilize(){
		if (mIsAutoScroll)
			return;

		int dest = (int) (mSelected * Z_OFFS_PER_ITEM);
		int cur = Math.round(mZOffs);
		int dy = dest - cur;

		if (dy == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
		} else {
			mScroll.startScroll(cur, 0, dy, 0, getAutoScrollInterval(dy));
			mIsAutoScroll = true;
			postInvalidate();
		}
	}

	/**
	 * Linear map where p = 0 gives p1 and p = size gives p2, extrapolating outside; p 150, size
	 * 300, p1 1, p2 0.56 gives 0.78.
	 */
	protected float interpolation(float p, float size, float p1, float p2) {
		return (p1 - p2) * (size - p) / size + p2;
	}

	/**
	 * Must run after onMeasure, because it uses the measured size and mode; it replaces the view
	 * store, so every cached view is rebuilt.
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
		MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);

		mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;
		mMinOffs = -Z_OFFS_PER_ITEM / 2.5f;

		mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));

		mFirstDrawnOffsetStatic = MAX_VISIBLE_ITEMS_COUNT - 1;
		mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;

		mItemParent = new FrameLayout(getContext());

		switch (mMode) {
			case PORTRAIT:
				mBox.left = mWidth * PADDING_PORT_LEFT;
				mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);
				mBox.top = mHeight * PADDING_PORT_TOP;
				mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;

				// Portrait: the front item is centred horizontally on the box bottom and the back
				// item on the box top.
				mFrontRect.offsetTo(
					mBox.left + (mBox.width() - mFrontRect.width()) / 2,
					mBox.bottom - mFrontRect.height());

				mBackRect.offsetTo(
					mBox.left + (mBox.width() - mBackRect.width()) / 2,
					mBox.top);

				break;
			case LANDSCAPE:
				mBox.left = mWidth * PADDING_LAND_LEFT;
				mBox.right = mWidth * (1 - PADDING_LAND_RIGHT);
				mBox.top = mHeight * PADDING_LAND_TOP;
				mBox.bottom = mHeight * (1 - PADDING_LAND_BOTTOM);

				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);

				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_LAND;
				mBackRect.top *= BACK_SCALE_LAND;
				mBackRect.right *= BACK_SCALE_LAND;
				mBackRect.bottom *= BACK_SCALE_LAND;

				// Landscape: the front item sits at the box's right edge and the back item at its
				// left, both centred vertically.
				mFrontRect.offsetTo(
					mBox.right - mFrontRect.width(),
					mBox.top + (mBox.height() - mFrontRect.height()) / 2);
				mBackRect.offsetTo(
					mBox.left,
					mBox.top + (mBox.height() - mBackRect.height()) / 2);

				break;
			default:
				throw new IllegalStateException();
		}


		// AT_MOST lets item views be smaller than the front size but not larger.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		mItemParent.measure(
			mItemWidthMeasureSpec,
			mItemHeightMeasureSpec
		);
		// The item parent is centred in this view at the front item size, and cached views copy
		// its bounds.
		final int left = (mWidth - mItemWidth) / 2;
		final int top = (mHeight - mItemHeight) / 2;
		mItemParent.layout(left, top, left + mItemWidth, top + mItemHeight);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		// MAX_VISIBLE_ITEMS_COUNT is reset here on every measure pass, before recalc applies any
		// controller override.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mMode = MODE.LANDSCAPE;
			MAX_VISIBLE_ITEMS_COUNT = 6;
		} else {
			mMode = MODE.PORTRAIT;
			MAX_VISIBLE_ITEMS_COUNT = 4;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// recalc runs when the bounds change or when no item parent exists yet.
		if (changed || mItemParent == null) {
			recalc();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so a fling on ACTION_UP sets mIsAutoScroll before stabilize,
		// which then leaves the fling alone.
		boolean retVal = mGest.onTouchEvent(event);

		if (event.getPointerCount() == 1) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					stabilize();
					break;
			}
		}

		return retVal;
	}

	public static enum MODE {
		PORTRAIT,
		LANDSCAPE
	}

	/**
	 * Keys passed to getFloatAttr and getIntAttr in recalc to override the layout and behaviour
	 * fields.
	 */
	public static enum ATTR {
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

		FLOAT_SCROLL_SPEED_MULT
	}

	/**
	 * Supplies items to the view; the base attribute getters return the supplied defaults, and the
	 * forwarding methods use mQueCoverFlow.
	 */
	public abstract static class QueCoverController {
		protected MOLQueCoverFlow mQueCoverFlow;

		public abstract int getItemCount();

		public abstract View
			getView(int position, MODE mode, boolean selected, View previous, ViewGroup parent);

		protected void onClickSelected() {

		}

		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}

		public void invalidateView(final int position) {
			// The refresh is posted so refreshView runs on the UI thread.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(position));
		}

		public void invalidateViewWithRegain(final int position) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateViewRunnable(position, true));
		}

		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}

		public void setSelected(int selected) {
			mQueCoverFlow.setSelected(selected);
		}

		public boolean smoothScrollTo(int selected) {
			return mQueCoverFlow.smoothScrollTo(selected);
		}

		public void onSelectionChanged(int selected, boolean finished){}

		public void onMoveStarted(float delta){}

		public float getFloatAttr(ATTR id, float defaultValue) {
			return defaultValue;
		}

		public int getIntAttr(ATTR id, int defaultValue) {
			return defaultValue;
		}
	}

	class MoveStartedRunnable implements Runnable {
		private float delta;

		public MoveStartedRunnable(float delta) {
			this.delta = delta;
		}

		@Override
		public void run() {
			// Any throwable from the controller callback is swallowed so it cannot escape the
			// posted task.
			try {
				mCtrl.onMoveStarted(delta);
			} catch (Throwable th) {
			}
		}
	}

	class SelectionChangedRunnable implements Runnable {
		private int selection;
		private boolean finished;

		public SelectionChangedRunnable(int selection, boolean finished) {
			this.selection = selection;
			this.finished = finished;
		}

		@Override
		public void run() {
			try {
				mCtrl.onSelectionChanged(selection, finished);
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Rejected during an auto scroll or for an index outside the item range; returns true only
	 * when an animation started, for example 180 units over 1500 ms from offset 120 to item 3.
	 */
	protected boolean smoothScrollTo(int dest){
		if (mIsAutoScroll || dest >= mCtrl.getItemCount() || dest < 0)
			return false;

		int cur = Math.round(mZOffs);
		int dy = (int) (dest * Z_OFFS_PER_ITEM) - cur;

		if (dy == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		} else {
			mScroll.startScroll(cur, 0, dy, 0, getAutoScrollInterval(dy));
			mIsAutoScroll = true;
			postInvalidate();
			return true;
		}
	}

	/**
	 * Jumps without animation; onDraw then finds mSelected already matching the offset, so no
	 * selection change is reported.
	 */
	protected void setSelected(int selected){
		mSelected = selected;
		mZOffs = mSelected * MOLQueCoverFlow.Z_OFFS_PER_ITEM;
		postInvalidate();
	}

	/**
	 * Posted by the controller to refresh one cached view, with regain false unless requested.
	 */
	class InvalidateViewRunnable implements Runnable{
		private int position;
		private boolean regain = false;

		public InvalidateViewRunnable(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			try {
				mViewStore.refreshView(position, regain);
			} catch (Throwable th) {
			}
		}

		public InvalidateViewRunnable(int position, boolean regain) {
			this.position = position;
			this.regain = regain;
		}
	}
}
