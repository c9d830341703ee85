/*
 * Displays one page view of a PDF, supplied through a PdfViewDelegate, and lets the user pan,
 * fling, pinch-zoom and double-tap-zoom it. It also handles taps on rich-media galleries and
 * crosswords, and runs a rectangle or lasso cut mode that exports the selected area as a bitmap.
 * Touches go through onTouchEvent to the gesture and scale detector callbacks. These change the
 * page's on-screen rectangle mRect and the zoom pair (committed mZoom times transient mScale),
 * then post an invalidate. onDraw then refits the layout when the size changed, advances the fling
 * and zoom animations, and draws the page, galleries and cut overlays. The cut-mode option views
 * and icon bitmaps are static, so every instance shares them; the view that is the current page
 * attaches itself as their click listener. onDraw does nothing until setDelegate has supplied a
 * delegate.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.CrosswordUIHelper;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public final class PdfView extends FrameLayout implements GestureDetector.OnGestureListener, 
GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, PdfTileListener, View.OnClickListener, PdfPPDService.PPDListener {

	private final static String TAG = "PdfView";

	/**
	 * Fraction of the canvas width or height, measured from a bound edge, inside which a double
	 * tap snaps its zoom focus onto that edge.
	 */
	private final static float DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT = 0.2f;
	/**
	 * Delay in milliseconds between re-posted frames while an animation, drag or bouncing icon
	 * keeps the view redrawing.
	 */
	private final static int MIN_FRAME_INTERVAL = 10;

	/**
	 * A fling keeps only its dominant axis when that axis is more than this many times faster than
	 * the other.
	 */
	private final static float FLING_DIRECTION_SPEED_FACTOR = 3f;
	/**
	 * Duration of the double-tap zoom animation in milliseconds, used as the divisor in
	 * getAutoZoomAnimTimeFrac.
	 */
	private final static float AUTO_ZOOM_ANIM_TIME_MS = 600;

	private final static boolean DBG = false;

	private final static boolean DBG_TOUCH = false;
	private final static String TAG_TOUCH = "PdfViewTouch";

	/**
	 * Records which canvas edges the page rectangle was pinned to by the last
	 * applyCanvasBoundsToRect call. onScroll reads it to hand horizontal drags back to the parent,
	 * and onDoubleTap reads it to snap the zoom focus.
	 */
	class BoundHits {
		boolean boundLeft = false;
		boolean boundTop = false;
		boolean boundRight = false;
		boolean boundBottom = false;

		void reset() {
			boundLeft = false;
			boundTop = false;
			boundRight = false;
			boundBottom = false;
		}

		@Override
		public String toString() {
			return "BoundHits [left=" + boundLeft + ", top=" + boundTop + ", right=" + boundRight
					+ ", bottom=" + boundBottom + "]";
		}
	}


	///Pdf-CUT
	public static final int MODE_VIEW = 0;		//normal page preview
	public static final int MODE_CUT_RECT = 1;	//rect cut mode
	public static final int MODE_CUT_FREE = 2;	//lasso mode activated


	/**
	 * The cut-mode paints and path are static, so all instances share them. The dimming paint is
	 * half-transparent black, which makes a region drawn twice with it visibly darker.
	 */
	private static Paint mCutRegionMarkPaint;
	private static Path mCutRegionMarkPath = new Path();
	private static Paint mCutFreePathPaint = new Paint();
	private static Paint mCutRectPaint;

	static {
		// The lasso is drawn as an open yellow stroke while the finger is still moving.
		mCutFreePathPaint.setStyle(Style.STROKE);
		mCutFreePathPaint.setStrokeWidth(4);
		mCutFreePathPaint.setColor(Color.YELLOW);

		mCutRegionMarkPaint = new Paint();
		mCutRegionMarkPaint.setColor(Color.BLACK);
		mCutRegionMarkPaint.setStyle(Style.FILL);
		mCutRegionMarkPaint.setAlpha(128);

		mCutRectPaint = new Paint();
		mCutRectPaint.setStyle(Style.STROKE);
		mCutRectPaint.setStrokeWidth(2);
		mCutRectPaint.setColor(Color.GRAY);
	}

	/**
	 * Pixels per 160 dpi, taken from the display's horizontal dpi; 320 dpi gives 2. The scroll
	 * dead zone and the per-event scroll cap scale with it.
	 */
	private float mDensity = 1.0f;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;

	/**
	 * Size of the scroll dead zone in pixels, 10 × density. The two accumulators below collect
	 * movement against it, one per axis.
	 */
	private float mScrollFilterVal;
	private float mScrollFilterDx = 0;
	private float mScrollFilterDy = 0;
	/**
	 * Drives fling animation; onDraw polls it each frame while mAutoScrollInProgress is set.
	 */
	private Scroller mScroll;

	private PdfViewDelegate mDelegate = null;
	/**
	 * On-screen position and size of the page at the current zoom, in canvas pixels. Drawing
	 * translates by its top-left, and tap coordinates are made page-relative by subtracting it.
	 */
	private RectF mRect = new RectF();
	/**
	 * When a reset finds the page wider than the canvas, true aligns it at the kept left offset,
	 * false aligns its right edge with the canvas right.
	 */
	private boolean mResetToLeft = true;
	private BoundHits mBoundHits = new BoundHits();


	/**
	 * The page's fit rectangle at zoom 1, copied from the page model in resetIfNeeded. applyScale
	 * and onScale rebuild mRect by multiplying it by the current zoom.
	 */
	private RectF mFitRect = new RectF();
	/**
	 * Canvas bounds as (0, 0, measured width, measured height). resetIfNeeded compares it with the
	 * measured size to detect a size change; setShouldReset empties it to force a refit.
	 */
	private Rect mCanvasRect = new Rect();

	private int mMode = MODE_VIEW;
	private boolean mViewScaleInProgress = false;
	private boolean mViewScrollInProgress = false;
	private boolean mAutoScrollInProgress = false;
	private boolean mAutoZoomInProgress = false;
	/**
	 * Number of upcoming MODE_VIEW scroll events to discard; onScaleEnd sets it to 1 so lifting
	 * the fingers after a pinch does not jerk the page.
	 */
	private int mOnScrollEventIgnoreCount = 0;
	/**
	 * Focus positions of the previous and current scale events; onScale pans the page by their
	 * difference. A value of 0 is treated as "not yet set".
	 */
	private float mScalePrevFx = 0;
	private float mScalePrevFy = 0;
	private float mScaleFx = 0;
	private float mScaleFy = 0;

	/**
	 * mZoom is the committed zoom. mScale is a transient multiplier used during a pinch or zoom
	 * animation, folded into mZoom and reset to 1 when that ends; the effective zoom is their
	 * product.
	 */
	private float mZoom = 1;
	private float mScale = 1;
	private float mAutoZoomFpx;
	private float mAutoZoomFpy;
	private float mAutoZoomTargetZoomFactor = 1;	//target zoom factor 
	private long mAutoZoomAnimStart = 0;			//System.currentTimeMillis() when auto zoom started
	private Interpolator mAutoZoomInterpolator;

	private long mLastDrawTime = 0;

	/**
	 * Largest distance, 40 × density pixels, a single view-mode scroll event may move the page on
	 * each axis.
	 */
	private float MAX_SINGLE_SCROLL_EVENT_DISTANCE;

	private boolean mScaleEventTracked = false;
	/**
	 * Pointer count of the previous touch event. When a one-finger release follows an event with
	 * two pointers, it counts as a two-finger tap.
	 */
	private int mLastTouchDownPointerCount = 0;
	/**
	 * Set after a real pinch so the release that ends it is not taken as a two-finger tap; the
	 * next one-finger release clears it.
	 */
	private boolean mSkipOne2FingerTap = false;

	///Gallery / Rich Media / Crosswords
	private CrosswordUIHelper mCrosswordsUIManager;

	/**
	 * Gallery overlays currently on this view. Popups are kept at the front of the list and a
	 * fullscreen gallery at the end, so drawing order and the back-to-front event handlers treat
	 * the fullscreen one as topmost.
	 */
	ArrayList<GalleryRect> activeGalleryRects = new ArrayList<GalleryRect>();


	///PDF-Cut
	private RectF mCutBouncingIconRect;	//cancel cut mode icon
	/**
	 * It starts empty, so contains() is false for every touch until drawBouncingCutIcon first
	 * sizes it.
	 */
	private RectF mCutBouncingIconRectTouchRect = new RectF(-1, -1, -1, -1);	//clickable area of the X
	private static Bitmap mCutRectIconBitmap;
	private static Bitmap mCutRectCornerBitmap;
	private static Bitmap mCutFreeIconBitmap;
	private Rect mTmpRect = new Rect();

	private Rect mCutIconRect = new Rect();

	/**
	 * The lasso in screen coordinates. onScroll extends it, onAllTouchReleased closes it, and its
	 * bounds then become mCurrCutRect.
	 */
	private Path mCurrCutPath = new Path();
	private RectF mCurrCutRect;

	/**
	 * True once a rect-mode drag began outside all four corner handles; the whole rectangle then
	 * moves and corner checks are skipped until the touch is released.
	 */
	private boolean mCutRectIsScrolling = false;
	private RectF mCurrCutRectTL;		//tl corner
	private RectF mCurrCutRectTR;		//tr corner
	private RectF mCurrCutRectBL;		//bl corner
	private RectF mCurrCutRectBR;		//br corner
	private RectF mCurrCutRectScrollingCorner;	//which corner is currently being resized
	private boolean mCurrCutPathClosed = false;
	/**
	 * Drops the static reference to the cut options view group, so the next setupCutOptBtns looks
	 * the views up again.
	 */
	public static void resetStatics() {
		mCutFinalOpts = null;
	}

	/**
	 * Zoom reached by a double tap. resetIfNeeded recomputes it from the page for a configured
	 * page width in pixels, and optionally refines it through the tile manager.
	 */
	private float DOUBLE_TAP_ZOOM_FACTOR = 2.0f;

	/**
	 * Upper bound on the effective zoom during a pinch, recomputed per page in resetIfNeeded from
	 * MAX_ZOOM_WIDTH_PX.
	 */
	private float MAX_ZOOM_FACTOR = 3.0f;

	private float MAX_ZOOM_WIDTH_PX;

	private float DOUBLE_TAP_ZOOM_WIDTH_PX;

	/**
	 * Read from a resource in the constructor; when set, resetIfNeeded asks the tile manager for
	 * the double-tap zoom factor.
	 */
	private boolean mDoubleTapOptimalZoomEnabled = false;

	/**
	 * In portrait, true keeps the fit-to-width layout even if the page is then taller than the
	 * canvas.
	 */
	private boolean mPortraitFitWidthOnly = false;

	private boolean mOverlayToggleEnabled = true;

	/**
	 * Effective zoom: committed zoom times the transient scale, floored at 1 so the page is never
	 * drawn smaller than its fit size. For example, mZoom 2 with mScale 0.4 gives 0.8, which is
	 * raised to 1.
	 */
	private float getCurrScaledZoom() {
		float zoom = this.mZoom * this.mScale;
		if (zoom < 1) zoom = 1;		//safety
		return zoom;
	}

	public PdfTileManager getTilaManager() {
		return this.mDelegate.getTileManager();
	}

	/**
	 * Dead-zone filter for horizontal scroll deltas. Movement is summed, and 0 is returned while
	 * the sum stays within ±mScrollFilterVal. Once it breaks out, the sum is clamped at the limit,
	 * so later movement the same way passes through unchanged, while a reversal must travel twice
	 * the limit before it passes. With a limit of 20, deltas 8, 8, 8 return 0, 0, 8, and the sum
	 * is then held at 20.
	 */
	protected float getFilteredDx(float dx) {
		this.mScrollFilterDx+=dx;
		float absVal = this.mScrollFilterDx;
		if (absVal<0) absVal=-absVal;
		if (absVal<this.mScrollFilterVal) {
			dx = 0;
		} else {
			if (this.mScrollFilterDx>=this.mScrollFilterVal) {
				this.mScrollFilterDx = this.mScrollFilterVal;
			} else if (this.mScrollFilterDx <= -this.mScrollFilterVal) {
				this.mScrollFilterDx = -this.mScrollFilterVal;
			}
		}
		return dx;
	}

	/**
	 * Same dead-zone filter as getFilteredDx, with its own accumulator for the vertical axis.
	 */
	protected float getFilteredDy(float dy) {
		this.mScrollFilterDy+=dy;
		float absVal = this.mScrollFilterDy;
		if (absVal<0) absVal=-absVal;
		if (absVal<this.mScrollFilterVal) {
			dy = 0;
		} else {
			if (this.mScrollFilterDy>=this.mScrollFilterVal) {
				this.mScrollFilterDy = this.mScrollFilterVal;
			} else if (this.mScrollFilterDy <= -this.mScrollFilterVal) {
				this.mScrollFilterDy = -this.mScrollFilterVal;
			}
		}
		return dy;
	}
	/**
	 * Runs when the last finger lifts: it returns touch interception to the parent, clears the
	 * drag and pinch flags and notifies galleries. In cut mode it shows the options panel. In
	 * lasso mode it also closes a non-empty path and takes its bounds as the cut rectangle.
	 */
	protected void onAllTouchReleased() {
		this.getParent().requestDisallowInterceptTouchEvent(false); //OK

		this.mViewScaleInProgress = false;
		this.mViewScrollInProgress = false;

		richMediaHandleAllTouchReleased();

		///PDF-Cut
		if (this.mMode==MODE_CUT_RECT) {
			this.mCutRectIsScrolling = false;
			this.mCurrCutRectScrollingCorner = null;

			if (mCutFinalOpts != null) {
				mCutFinalOpts.setVisibility(View.VISIBLE);
			}
		} else if (this.mMode==MODE_CUT_FREE) {
			// An empty path means the finger never moved in lasso mode, so there is nothing to
			// close and the options stay hidden.
			if (!this.mCurrCutPath.isEmpty()) {
				this.mCurrCutPath.close();
				this.mCurrCutRect = new RectF();
				this.mCurrCutPath.computeBounds(this.mCurrCutRect, true);
				this.mCurrCutPathClosed = true;
				if (mCutFinalOpts != null) {
					mCutFinalOpts.setVisibility(View.VISIBLE);
				}
			}
		}
		this.postInvalidate();
	}

	/**
	 * Keeps the rectangle within the canvas and records which edges it is pinned to. A rectangle
	 * no wider than the canvas is centred horizontally. A wider one has its edge snapped back when
	 * that edge has moved inside the canvas (1 pixel tolerance). On canvas 0..1000, a rectangle at
	 * 20..1520 is shifted by -20 to 0..1520 and marked boundLeft. The vertical axis follows the
	 * same rules.
	 */
	protected void applyCanvasBoundsToRect(RectF rect, BoundHits bounds) {
		bounds.reset();
		if (rect.width()<=mCanvasRect.width()) {
			int offset = mCanvasRect.centerX()-(int)Math.floor(rect.centerX()); 
			rect.offset(offset, 0);
			// When centring, the flags depend on the shift just applied. An already centred
			// rectangle (shift 0) is marked bound on both sides, while a shift of +50 marks only
			// the right side.
			bounds.boundLeft = offset<=1;
			bounds.boundRight = offset>=-1;
		} else {
			if (rect.left >= mCanvasRect.left-1) {
				rect.offset(mCanvasRect.left-rect.left, 0);
				bounds.boundLeft = true;
			}
			if (rect.right <= mCanvasRect.right+1) {
				rect.offset(mCanvasRect.right-rect.right, 0);
				bounds.boundRight = true;
			}
		}
		if (rect.height()<=mCanvasRect.height()) {
			int offset = mCanvasRect.centerY()-(int)Math.floor(rect.centerY()); 
			rect.offset( 0, offset );
			bounds.boundTop = offset<=1;
			bounds.boundBottom = offset>=-1;
		} else {
			if (rect.top >= mCanvasRect.top-1) {
				rect.offset( 0, mCanvasRect.top-rect.top);
				bounds.boundTop = true;
			}
			if (rect.bottom <= mCanvasRect.bottom+1) {
				rect.offset( 0, mCanvasRect.bottom-rect.bottom);
				bounds.boundBottom = true;
			}
		}

	}

	public PdfView(Context context) {
		this(context, null);
	}

	public PdfView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Outside layout edit mode it sets up density-based thresholds, the gesture and scale
	 * detectors, the fling scroller, the zoom limits from integer resources and the crossword
	 * helper.
	 */
	public PdfView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.mDoubleTapOptimalZoomEnabled = false;
		// In the layout editor, none of the resource or activity lookups below are run; onDraw
		// draws a placeholder instead.
		if (isInEditMode()) {
			return;
		}

		// Both operands are the horizontal dpi, so this equals xdpi / 160.
		this.mDensity = (getResources().getDisplayMetrics().xdpi+getResources().getDisplayMetrics().xdpi)/2.0f/160.0f;
		this.mScrollFilterVal = 10.0f * this.mDensity;
		// Set up touch handling
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);

		// Disable drawing cache
		setDrawingCacheEnabled(false);

		mScroll = new Scroller(this.getContext());

		MAX_SINGLE_SCROLL_EVENT_DISTANCE = (40.0f) * mDensity;
		// The integer resources are multiplied by the horizontal dpi to give pixel widths;
		// resetIfNeeded turns them into zoom factors per page.
		MAX_ZOOM_WIDTH_PX = getResources().getInteger(R.integer.pdfMaxZoomPageWidth)*getResources().getDisplayMetrics().xdpi;
		DOUBLE_TAP_ZOOM_WIDTH_PX = getResources().getInteger(R.integer.pdfDoubleTapZoomPageWidth)*getResources().getDisplayMetrics().xdpi;
		this.mAutoZoomInterpolator = new DecelerateInterpolator( 2.0f );
		this.mDoubleTapOptimalZoomEnabled = getResources().getInteger(R.integer.pdfOptimalDoubleTapZoom)>0;

		// If the activity lookup or its getter throws, the setting falls back to the resource
		// default.
		try {
			this.mPortraitFitWidthOnly = PdfReaderActivity.get().getPdfPortraitFitWidthOnly();
		} catch (Throwable t) {
			this.mPortraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		}

		this.mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

		// Registers for the service's broadcasts only when the activity reports PPD mode;
		// ppdPagePdfReady is the callback.
		if (PdfReaderActivity.get()!=null && PdfReaderActivity.get().isPPDMode()) {
			PdfPPDService.registerPPDBroadcastReciever(context, PdfReaderActivity.get().getPdfFile(), this);
		}
		this.mCrosswordsUIManager = new CrosswordUIHelper(this);
	}

	/**
	 * Handles a confirmed two-finger tap. The activity can consume it first; in view mode the tap
	 * toggles the overlay when overlay toggling is enabled. It always reports the tap as handled.
	 */
	public boolean on2FingerTapConfirmed() {
		Log.i(TAG_TOUCH, "on2FingerTapConfirmed()");
		if (PdfReaderActivity.get().pdfView2FingerTapOverride(this)) return true;

		if (this.mMode!=MODE_VIEW) return true;
		if (this.mOverlayToggleEnabled) {
			if (this.mDelegate.isOverlayShown()) {
				this.mDelegate.hideOverlay();
			} else {
				this.mDelegate.showOverlay();
			}
		}
		return true;
	}

	/**
	 * Sends events to the gesture detector only while no pinch is running; otherwise, or if that
	 * detector did not handle the event, they go to the scale detector. A handled one-finger up,
	 * cancel or outside event ends the gesture. Unhandled events fall through to FrameLayout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// the scale detector only gets the event when the gesture detector did not handle it
		boolean handled = (!mScaleGestureDetector.isInProgress() && mGestureDetector.onTouchEvent(event))
				|| mScaleGestureDetector.onTouchEvent(event);

		if (handled) {

			if (event.getPointerCount()==1) {
				switch (event.getActionMasked()) {
				case android.view.MotionEvent.ACTION_CANCEL:
				case android.view.MotionEvent.ACTION_OUTSIDE:
				case android.view.MotionEvent.ACTION_UP: {
					this.onAllTouchReleased();

					// The pointer-up of a second finger still reports two pointers, so a final
					// release directly after it means two fingers touched and lifted without a
					// pinch. Any other release clears the pinch suppression flag.
					if (this.mLastTouchDownPointerCount==2 && !this.mSkipOne2FingerTap) {
						this.on2FingerTapConfirmed();
					} else {
						this.mSkipOne2FingerTap = false;
					}
					break;
				}

				}
			}

			// Updated for every event, handled or not, so the tap test above only looks at the
			// event just before the release.
			this.mLastTouchDownPointerCount = event.getPointerCount();
			return true;
		}
		this.mLastTouchDownPointerCount = event.getPointerCount();
		return super.onTouchEvent(event);
	}

	/**
	 * Draws the cut-mode icon near the top-right corner, pulsing in size, and lazily sizes the tap
	 * area used to cancel or reset the cut. Both icon bitmaps are decoded once and kept in static
	 * fields.
	 */
	private void drawBouncingCutIcon(Canvas canvas, boolean rectMode) {
		if (mCutRectIconBitmap==null) mCutRectIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pdf_rectcut_rr);
		if (mCutFreeIconBitmap==null) mCutFreeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pdf_freecut_rr);

		if (this.mCutBouncingIconRect==null) {
			// The icon rectangle is centred on the origin, so the translate below positions its
			// centre. The tap area is the canvas's top-right square, 3.4 half-widths on a side.
			int sz = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeCancelRectWidth)>>1;
			this.mCutBouncingIconRect = new RectF(-sz, -sz, sz, sz);

			this.mCutBouncingIconRectTouchRect = new RectF(
					canvas.getWidth()-mCutBouncingIconRect.right*3.4f, 
					0,
					canvas.getWidth(),
					mCutBouncingIconRect.right*3.4f);
		}

		canvas.save();
		canvas.translate(canvas.getWidth()-mCutBouncingIconRect.width()*0.8f, mCutBouncingIconRect.height()*0.8f);

		//animate scale 1.0 - 1.2
		float scale = 1f+(System.currentTimeMillis()%1000)*0.2f/1000.0f;
		// The scale is a sawtooth over each second: at 500 ms past the second it is 1.1, then it
		// drops back to 1.0.
		canvas.scale(scale, scale);
		Bitmap bitmap = rectMode?mCutRectIconBitmap:mCutFreeIconBitmap;
		mCutIconRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, mCutIconRect, mCutBouncingIconRect, null);

		canvas.restore();

		// Re-posting a redraw each frame keeps the pulse running for as long as cut mode draws the
		// icon.
		this.postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * Draws the rectangle cut overlay: everything outside the rectangle is dimmed, then the
	 * outline and the four corner bitmaps are drawn. The first call also creates the default
	 * rectangle and its corner handle rectangles.
	 */
	private void drawCutRect(Canvas canvas) {
		if (this.mCurrCutRect==null) {
			// The default cut rectangle is a square half the canvas width wide, centred on the
			// canvas. On 1080×1920 it spans 270..810 horizontally and 690..1230 vertically.
			int width = canvas.getWidth()>>1;
			this.mCurrCutRect = new RectF(0, 0, width, width);
			int offset = width>>1;
			this.mCurrCutRect.offsetTo(
					offset, 
					(canvas.getHeight()>>1)-offset);

			// Each handle is a square centred on its corner, with the configured corner width as
			// its side; onScroll hit-tests the drag start against these squares.
			int cornerRectSz = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth)>>1;

			this.mCurrCutRectTL = new RectF(
					this.mCurrCutRect.left-cornerRectSz, 
					this.mCurrCutRect.top-cornerRectSz, 
					this.mCurrCutRect.left+cornerRectSz, 
					this.mCurrCutRect.top+cornerRectSz);

			this.mCurrCutRectTR = new RectF(
					this.mCurrCutRect.right-cornerRectSz, 
					this.mCurrCutRect.top-cornerRectSz, 
					this.mCurrCutRect.right+cornerRectSz, 
					this.mCurrCutRect.top+cornerRectSz);

			this.mCurrCutRectBL = new RectF(
					this.mCurrCutRect.left-cornerRectSz, 
					this.mCurrCutRect.bottom-cornerRectSz, 
					this.mCurrCutRect.left+cornerRectSz, 
					this.mCurrCutRect.bottom+cornerRectSz);

			this.mCurrCutRectBR = new RectF(
					this.mCurrCutRect.right-cornerRectSz, 
					this.mCurrCutRect.bottom-cornerRectSz, 
					this.mCurrCutRect.right+cornerRectSz, 
					this.mCurrCutRect.bottom+cornerRectSz);
		}

		if (mCutRectCornerBitmap==null) {
			mCutRectCornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_cut_rect_corner);
		} 

		///Draw rect
		canvas.save();
		canvas.clipRect(this.mCanvasRect);
		this.mTmpRect.set(
				(int)this.mCurrCutRect.left, 
				(int)this.mCurrCutRect.top, 
				(int)this.mCurrCutRect.right, 
				(int)this.mCurrCutRect.bottom );
		// Coordinates are truncated to integers because the stripe fill takes a Rect.
		this.fillCanvasExcludinggRect(canvas, this.mTmpRect, mCutRegionMarkPaint);
		canvas.drawRect(this.mCurrCutRect, mCutRectPaint);


		///Draw corners
		int offX = mCutRectCornerBitmap.getWidth()>>1;
		int offY = mCutRectCornerBitmap.getHeight()>>1;

		canvas.drawBitmap(
				mCutRectCornerBitmap, 
				this.mCurrCutRect.left-offX,
				this.mCurrCutRect.top-offY, 
				null);
		canvas.drawBitmap(
				mCutRectCornerBitmap, 
				this.mCurrCutRect.right-offX,
				this.mCurrCutRect.top-offY,  
				null);
		canvas.drawBitmap(
				mCutRectCornerBitmap, 
				this.mCurrCutRect.right-offX,
				this.mCurrCutRect.bottom-offY, 
				null);
		canvas.drawBitmap(
				mCutRectCornerBitmap, 
				this.mCurrCutRect.left-offX,
				this.mCurrCutRect.bottom-offY, 
				null);
		canvas.restore();


	}

	/**
	 * The left and right stripes cover only the rectangle's vertical span, so no two stripes
	 * overlap; an overlap would darken that area twice with the translucent paint.
	 */
	private void fillCanvasExcludinggRect(Canvas canvas, Rect rect, Paint paint) {
		canvas.save();

		//top, bottom, left, right stripes around the rect
		canvas.drawRect(0, 0, canvas.getWidth(), rect.top, paint);
		canvas.drawRect(0, rect.bottom, canvas.getWidth(), canvas.getHeight(), paint);
		canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
		canvas.drawRect(rect.right, rect.top, canvas.getWidth(), rect.bottom, paint);
		canvas.restore();
	}


	/**
	 * The order matters. Layout is refitted first, then the zoom and fling animations update
	 * mRect. The page and popups are drawn in page coordinates under a translate, then fullscreen
	 * galleries and cut overlays in screen coordinates. Each running animation re-posts a redraw
	 * after MIN_FRAME_INTERVAL.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode()) {
			Paint paint = new Paint();
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.RED);
			RectF r = new RectF(canvas.getClipBounds());
			canvas.drawRect(r, paint);
			canvas.drawLine(0, 0, r.right, r.bottom, paint);
			canvas.drawLine(r.right, 0, 0, r.bottom, paint);
			paint.setColor(Color.YELLOW);
			canvas.drawText(PdfView.class.getName(), r.left+10, r.centerY(), paint);
			return;
		}

		// Nothing can be laid out or drawn until setDelegate supplies the page and tile manager.
		if (this.mDelegate==null) return;

		// draw fullscreen gallery image over everything
		if( mDelegate.isCurrentPage() && GalleryRect.getCurrActiveFullscreenGallery() != null ) {
			// addActiveGalleryRect ignores duplicates, so calling it on every frame just keeps the
			// global fullscreen gallery on the current page's view.
			this.addActiveGalleryRect( GalleryRect.getCurrActiveFullscreenGallery() );
			this.postInvalidateDelayed(1000);
		}

		// The option buttons are static and shared, so the view showing the current page takes
		// over as their listener on each draw.
		if (this.mDelegate.isCurrentPage()) {
			if (mCutFinalCopyShareBtn!=null) mCutFinalCopyShareBtn.setOnClickListener(this);
			if (mCutFinalToBookmarksBtn!=null) mCutFinalToBookmarksBtn.setOnClickListener(this);
			if (mCutFinalCloseBtn!=null) mCutFinalCloseBtn.setOnClickListener(this);
		}


		this.resetIfNeeded(canvas);

		// Animates the transient scale from 1 to target/mZoom. With mZoom 1, target 2 and the
		// decelerate factor 2, half the time (interp 0.5) gives 1 − 0.5⁴ = 0.9375 and scale
		// 1.9375. At interp 1 the scale is folded into mZoom and the animation stops.
		if (this.mAutoZoomInProgress) {
			float startScale = 1;
			float endScale = this.mAutoZoomTargetZoomFactor / this.mZoom;
			float interp = getAutoZoomAnimTimeFrac();
			float scale = startScale + (endScale-startScale) * this.mAutoZoomInterpolator.getInterpolation( interp );
			this.applyScale(scale, this.mAutoZoomFpx, this.mAutoZoomFpy);
			if (interp == 1) {
				this.mZoom = getCurrScaledZoom();
				this.mScale = 1;
				this.mAutoZoomInProgress = false;
			}
			this.postInvalidateDelayed(MIN_FRAME_INTERVAL);
		}

		// Fling frame: the scroller position becomes the page's top-left, and the bounds pass may
		// pull it back inside the canvas.
		if(this.mAutoScrollInProgress) {
			// handle fling animation
			mScroll.computeScrollOffset();
			this.mRect.offsetTo( mScroll.getCurrX(), mScroll.getCurrY() );
			applyCanvasBoundsToRect(this.mRect, this.mBoundHits);
			if( mScroll.isFinished() ) {
				this.mAutoScrollInProgress = false;
			}
			this.postInvalidateDelayed(MIN_FRAME_INTERVAL);
		}

		///
		this.mCrosswordsUIManager.setupCurrentScroll(
				this.mRect.left,
				this.mRect.top
				);

		///
		PdfViewPage pdfPage = this.mDelegate.getPage();
		this.mDelegate.getTileManager();
		
		// The second argument is true only when no pinch or zoom animation is running and no
		// transient scale is applied.
		pdfPage.setZoom(this.getCurrScaledZoom(), 	
				!this.mViewScaleInProgress && !this.mAutoZoomInProgress &&  this.mScale==1);

		canvas.save(); //save canvas
		canvas.translate(this.mRect.left, this.mRect.top);

		// The last argument tells the page whether any drag, pinch, fling or zoom animation is
		// running.
		pdfPage.draw(
				canvas, 
				this, 
				this.mDelegate.isCurrentPage(),
				this.mViewScrollInProgress || this.mViewScaleInProgress || this.mAutoScrollInProgress || this.mAutoZoomInProgress);

		// then draw gallery rects below the top most
		boolean galleryCurrAnim = false;
		// Popup galleries are drawn while the canvas is still translated, so they move with the
		// page.
		for (GalleryRect grect : activeGalleryRects) {
			if (!grect.isFullscreen()) {
				if (grect.draw(canvas, this)) galleryCurrAnim = true;
			}
		}

		// After restoring, fullscreen galleries and cut overlays are drawn in screen coordinates.
		canvas.restore(); //restore canvas before drawing overlay

		for (GalleryRect grect : activeGalleryRects) {
			if (grect.isFullscreen()) {
				if (grect.draw(canvas, this)) galleryCurrAnim = true;
			}
		}

		// A pinch has no timer of its own, so frames are re-posted while it lasts or while a
		// gallery reports it is animating.
		if( this.mViewScaleInProgress || galleryCurrAnim ) {
			this.postInvalidateDelayed(MIN_FRAME_INTERVAL);
		}

		///PDF-Cut
		switch (this.mMode) {
		case PdfView.MODE_CUT_FREE: {

			//draw current cut path
			if (!this.mCurrCutPath.isEmpty()) {
				canvas.save();
				// A closed lasso is dimmed in two passes. The area outside its bounding box is
				// dimmed with stripes. Then the inverse-winding path, clipped to the box, dims the
				// part of the box outside the lasso, so every point outside the lasso is dimmed
				// exactly once.
				if (this.mCurrCutPathClosed) {
					canvas.clipRect(this.mCanvasRect);
					this.mTmpRect.set(
							(int)this.mCurrCutRect.left, 
							(int)this.mCurrCutRect.top, 
							(int)this.mCurrCutRect.right, 
							(int)this.mCurrCutRect.bottom );
					this.fillCanvasExcludinggRect(canvas, this.mTmpRect, mCutRegionMarkPaint);
					mCutRegionMarkPath.set(this.mCurrCutPath);
					mCutRegionMarkPath.setFillType(Path.FillType.INVERSE_WINDING);
					canvas.clipRect(this.mTmpRect);
					canvas.drawPath(mCutRegionMarkPath, mCutRegionMarkPaint);
				} else {
					// An open lasso is still being drawn; it is shown only as a stroke.
					canvas.drawPath(this.mCurrCutPath, mCutFreePathPaint);
				}

				canvas.restore();
			}

			drawBouncingCutIcon(canvas, false);
			break;
		}
		case PdfView.MODE_CUT_RECT: {
			drawCutRect(canvas);
			drawBouncingCutIcon(canvas, true);
			break;
		}

		}

	}

	/**
	 * Each new touch stops a running fling and claims the touch stream from the parent. A touch
	 * outside the cut icon area hides the cut options until release. Returning false keeps onDown
	 * from marking the event as handled.
	 */
	public boolean onDown(MotionEvent event) {
		this.mAutoScrollInProgress = false;
		this.getParent().requestDisallowInterceptTouchEvent(true); //OK

		///PDF-CUT
		if (mCutFinalOpts!=null && !this.mCutBouncingIconRectTouchRect.contains(
				event.getX(), 
				event.getY())) mCutFinalOpts.setVisibility(View.INVISIBLE);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// In cut mode flings are consumed without moving the page.
		if (this.mMode!=MODE_VIEW) return true;

		// Annotations support
		if(richMediaHandleOnFling(e1, e2, velocityX, velocityY)) {
			this.postInvalidate();
			return true;
		}
		this.mAutoScrollInProgress = true;
		// Axis lock: with vx 3000 and vy 500, 3000 > 1500, so the vertical part is dropped and the
		// page moves only sideways.
		if(Math.abs(velocityX) > Math.abs(velocityY * FLING_DIRECTION_SPEED_FACTOR))
			velocityY = 0;
		if(Math.abs(velocityY) > Math.abs(velocityX * FLING_DIRECTION_SPEED_FACTOR))
			velocityX = 0;
		// The scroller limits keep the left edge between (canvas right − page width) and 0, and
		// the top edge likewise. Each frame in onDraw still passes through
		// applyCanvasBoundsToRect.
		mScroll.fling( (int)(mRect.left+0.5f), (int)(mRect.top+0.5f), (int)velocityX, (int)velocityY, 
				(int)(mCanvasRect.right-mRect.width()+0.5f), 0, 
				(int)(mCanvasRect.bottom-mRect.height()+0.5f), 0);
		postInvalidate();
		return true;
	}


	/**
	 * Shrinks the cut rectangle to at most the canvas size, then shifts it inside the canvas. It
	 * then rebuilds the four corner handles around the new corners, so later hit tests and
	 * intersection checks match what is drawn.
	 */
	public void assureCutRectInCanvasBounds() {
		if (this.mCanvasRect==null) return;

		RectF r = this.mCurrCutRect;
		// Clamping the size first means the shifts below never push one edge out while bringing
		// the other in.
		if (r.width()>this.mCanvasRect.width()) r.right = r.left+this.mCanvasRect.width();
		if (r.height()>this.mCanvasRect.height()) r.bottom = r.top+this.mCanvasRect.height();


		if (r.right>this.mCanvasRect.right) r.offset(this.mCanvasRect.right-r.right, 0);
		if (r.top<this.mCanvasRect.top) r.offset(0, this.mCanvasRect.top-r.top);
		if (r.left<this.mCanvasRect.left) r.offset(this.mCanvasRect.left-r.left, 0);
		if (r.bottom>this.mCanvasRect.bottom) r.offset(0, this.mCanvasRect.bottom-r.bottom);

		// Handles are rebuilt rather than moved because RectF.intersect in onScroll overwrites a
		// handle with the overlap when it returns true.
		int cornerRectSz = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth)>>1;
		this.mCurrCutRectTL.set(
				this.mCurrCutRect.left-cornerRectSz, 
				this.mCurrCutRect.top-cornerRectSz, 
				this.mCurrCutRect.left+cornerRectSz, 
				this.mCurrCutRect.top+cornerRectSz);

		this.mCurrCutRectTR.set(
				this.mCurrCutRect.right-cornerRectSz, 
				this.mCurrCutRect.top-cornerRectSz, 
				this.mCurrCutRect.right+cornerRectSz, 
				this.mCurrCutRect.top+cornerRectSz);

		this.mCurrCutRectBL.set(
				this.mCurrCutRect.left-cornerRectSz, 
				this.mCurrCutRect.bottom-cornerRectSz, 
				this.mCurrCutRect.left+cornerRectSz, 
				this.mCurrCutRect.bottom+cornerRectSz);

		this.mCurrCutRectBR.set(
				this.mCurrCutRect.right-cornerRectSz, 
				this.mCurrCutRect.bottom-cornerRectSz, 
				this.mCurrCutRect.right+cornerRectSz, 
				this.mCurrCutRect.bottom+cornerRectSz);

	}

	/**
	 * Scroll deltas are first run through the dead-zone filter. In lasso mode they extend the
	 * path. In rect mode they drag a corner or the whole rectangle. In view mode they pan the
	 * page, which may return the gesture to the parent at a horizontal bound. The deltas are
	 * previous minus current position, so subtracting them moves things with the finger.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		float dx = getFilteredDx(distanceX);
		float dy = getFilteredDy(distanceY);

		switch (this.mMode) {
		case MODE_CUT_FREE:
			if (!this.mCurrCutPathClosed) {
				// The path starts at the gesture's down position, so the filtered-out first
				// movement is not lost from the outline.
				if (this.mCurrCutPath.isEmpty()) this.mCurrCutPath.moveTo(e1.getX(), e1.getY());
				this.mCurrCutPath.lineTo(e2.getX(), e2.getY());
				this.postInvalidate();
			}
			return true;
		// The first event whose down point lies in a corner handle picks that corner, and it stays
		// selected until release even after the finger leaves the handle. A drag that starts
		// elsewhere moves the whole rectangle.
		case MODE_CUT_RECT: {			//check if touches corners


			this.getParent().requestDisallowInterceptTouchEvent(true); //OK
			if (this.mCurrCutRect==null) return true;
			
			// Top-left corner drag; the three branches below handle the other corners the same
			// way, each moving the two edges that meet at that corner.
			if (!this.mCutRectIsScrolling && 
					(
							this.mCurrCutRectScrollingCorner==this.mCurrCutRectTL 
							||
							(this.mCurrCutRectScrollingCorner==null && this.mCurrCutRectTL.contains(e1.getX(), e1.getY()) )
							)
							) {
				this.mCurrCutRectScrollingCorner = this.mCurrCutRectTL;
				this.mCurrCutRect.left-=dx;
				this.mCurrCutRect.top-=dy;
				this.mCurrCutRectScrollingCorner.offset(-dx, -dy);

				//Check if intersects!
				if (this.mCurrCutRectTL.intersect(this.mCurrCutRectBR)) {
					// When the dragged handle reaches another handle, that handle's edges move too
					// and the drag passes to it, so the rectangle cannot shrink below one handle
					// size.
					this.mCurrCutRect.right-=dx;
					this.mCurrCutRect.bottom-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectBR;
				} else if (this.mCurrCutRectTL.intersect(this.mCurrCutRectTR)) {
					this.mCurrCutRect.right-=dx;
					this.mCurrCutRect.top-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectTR;
				} else if (this.mCurrCutRectTL.intersect(this.mCurrCutRectBL)) {
					this.mCurrCutRect.left-=dx;
					this.mCurrCutRect.bottom-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectBL;
				}

				this.assureCutRectInCanvasBounds();
				this.postInvalidate();
				return true;
			} 

			if (!this.mCutRectIsScrolling && 
					(
							this.mCurrCutRectScrollingCorner==this.mCurrCutRectTR 
							||
							(this.mCurrCutRectScrollingCorner==null && this.mCurrCutRectTR.contains(e1.getX(), e1.getY()) )
							)
							) {
				this.mCurrCutRectScrollingCorner = this.mCurrCutRectTR;
				this.mCurrCutRect.right-=dx;
				this.mCurrCutRect.top-=dy;
				this.mCurrCutRectScrollingCorner.offset(-dx, -dy);

				//Check if intersects!
				if (this.mCurrCutRectTR.intersect(this.mCurrCutRectBL)) {
					this.mCurrCutRect.left-=dx;
					this.mCurrCutRect.bottom-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectBL;
				} else if (this.mCurrCutRectTR.intersect(this.mCurrCutRectBR)) {
					this.mCurrCutRect.right-=dx;
					this.mCurrCutRect.bottom-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectBR;
				} else if (this.mCurrCutRectTR.intersect(this.mCurrCutRectTL)) {
					this.mCurrCutRect.left-=dx;
					this.mCurrCutRect.top-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectTL;
				}

				this.assureCutRectInCanvasBounds();
				this.postInvalidate();
				return true;
			} 

			// Bottom-right corner drag: moves the right and bottom edges.
			if (!this.mCutRectIsScrolling && 
					(
							this.mCurrCutRectScrollingCorner==this.mCurrCutRectBR 
							||
							(this.mCurrCutRectScrollingCorner==null && this.mCurrCutRectBR.contains(e1.getX(), e1.getY()) )
							)
							) {
				this.mCurrCutRectScrollingCorner = this.mCurrCutRectBR;
				this.mCurrCutRect.right-=dx;
				this.mCurrCutRect.bottom-=dy;
				this.mCurrCutRectScrollingCorner.offset(-dx, -dy);

				//Check if intersects!
				if (this.mCurrCutRectBR.intersect(this.mCurrCutRectTL)) {
					this.mCurrCutRect.left-=dx;
					this.mCurrCutRect.top-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectTL;
				} else if (this.mCurrCutRectBR.intersect(this.mCurrCutRectBL)) {
					this.mCurrCutRect.left-=dx;
					this.mCurrCutRect.bottom-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectBL;
				} else if (this.mCurrCutRectBR.intersect(this.mCurrCutRectTR)) {
					this.mCurrCutRect.right-=dx;
					this.mCurrCutRect.top-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectTR;
				}

				this.assureCutRectInCanvasBounds();
				this.postInvalidate();
				return true;
			} 

			// Bottom-left corner drag: moves the left and bottom edges.
			if (!this.mCutRectIsScrolling && 
					(
							this.mCurrCutRectScrollingCorner==this.mCurrCutRectBL 
							||
							(this.mCurrCutRectScrollingCorner==null && this.mCurrCutRectBL.contains(e1.getX(), e1.getY()) )
							)
							) {
				this.mCurrCutRectScrollingCorner = this.mCurrCutRectBL;
				this.mCurrCutRect.left-=dx;
				this.mCurrCutRect.bottom-=dy;
				this.mCurrCutRectScrollingCorner.offset(-dx, -dy);

				//Check if intersects!
				if (this.mCurrCutRectBL.intersect(this.mCurrCutRectTR)) {
					this.mCurrCutRect.right-=dx;
					this.mCurrCutRect.top-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectTR;
				} else if (this.mCurrCutRectBL.intersect(this.mCurrCutRectTL)) {
					this.mCurrCutRect.left-=dx;
					this.mCurrCutRect.top-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectTL;
				} else if (this.mCurrCutRectBL.intersect(this.mCurrCutRectBR)) {
					this.mCurrCutRect.right-=dx;
					this.mCurrCutRect.bottom-=dy;
					this.mCurrCutRectScrollingCorner = this.mCurrCutRectBR;
				}

				this.assureCutRectInCanvasBounds();
				this.postInvalidate();
				return true;
			} 


			//not dragging a corner - move the whole rect
			if (this.mCurrCutRect!=null && this.mCurrCutRectScrollingCorner==null) {
				// Sets the whole-rect flag so a later event over a handle cannot start a corner
				// drag within the same gesture.
				this.mCurrCutRect.offset(-dx, -dy);
				this.mCutRectIsScrolling = true;
				this.assureCutRectInCanvasBounds();
			}

			this.postInvalidate();

			return true;
		}
		case MODE_VIEW:
			break;
		default:
			return true;
		}

		// The post-decrement means the count goes negative while no events are being ignored; only
		// a positive value skips an event.
		if (this.mOnScrollEventIgnoreCount-->0) return true;

		// filter out too fast scroll events and fast back & forward scrolling
		if (dx>+this.MAX_SINGLE_SCROLL_EVENT_DISTANCE) dx=+this.MAX_SINGLE_SCROLL_EVENT_DISTANCE;
		// With density 2 the cap is 80 pixels, so a jump of 200 moves the page only 80.
		if (dx<-this.MAX_SINGLE_SCROLL_EVENT_DISTANCE) dx=-this.MAX_SINGLE_SCROLL_EVENT_DISTANCE;
		if (dy>+this.MAX_SINGLE_SCROLL_EVENT_DISTANCE) dy=+this.MAX_SINGLE_SCROLL_EVENT_DISTANCE;
		if (dy<-this.MAX_SINGLE_SCROLL_EVENT_DISTANCE) dy=-this.MAX_SINGLE_SCROLL_EVENT_DISTANCE;

		// A gallery on top, or any fullscreen gallery, takes the scroll before the page moves.
		if( richMediaHandleOnScroll(e1, e2, dx, dy) ) {
			this.getParent().requestDisallowInterceptTouchEvent(true); //OK
			this.postInvalidate();
			return true;
		}
		this.mViewScrollInProgress = true;
		this.mRect.offset(-dx, -dy);
		applyCanvasBoundsToRect(this.mRect, this.mBoundHits);
		// At a horizontal bound the drag flag is dropped. If the finger keeps pushing outward,
		// interception goes back to the parent so the parent view can take the gesture. Otherwise
		// the view keeps the touch stream.
		if( this.mBoundHits.boundLeft || this.mBoundHits.boundRight ) {
			this.mViewScrollInProgress = false;
			if( this.mBoundHits.boundLeft && dx < 0 || this.mBoundHits.boundRight && dx > 0 ) {
				this.getParent().requestDisallowInterceptTouchEvent(false); //OK
				this.postInvalidate();
				return false;
			}
		}
		else
			this.getParent().requestDisallowInterceptTouchEvent(true); //OK
		this.postInvalidate();
		return false;
	}


	/**
	 * Refits the page when there is no layout yet or the measured size changed. The page is fitted
	 * to width or height depending on orientation and settings, mRect is rebuilt from the fit
	 * rectangle and bounded, and the double-tap and maximum zoom factors are recomputed. With an
	 * existing layout and unchanged size it returns without changes.
	 */
	public void resetIfNeeded(Canvas canvas) {

		PdfViewPage viewModel = this.mDelegate.getPage();
		if (viewModel==null) return;
		int canvasW = this.getMeasuredWidth();
		int canvasH = this.getMeasuredHeight();

		int keyboardW = 0;
		int keyboardH = 0;



		// Only in the crosswords-only resize mode on API 21+, the on-screen keyboard's share of
		// the window insets is added back, so the page is fitted to the size without the keyboard.
		if (this.getContext() instanceof PdfReaderActivity) {
			if (Build.VERSION.SDK_INT >= 21) {
				PdfReaderActivity activity = (PdfReaderActivity)this.getContext();
				
				if (activity.windowSoftInputAdjustResizeCrosswordsPageOnly()) {	//only crosswords mode
					WindowInsetsCompat insets = activity.getCurrentWindowInsets();
					if (insets!=null) {	//sanity
						keyboardW = 
								+(insets.getSystemWindowInsetLeft()-insets.getStableInsetLeft())
								+(insets.getSystemWindowInsetRight()-insets.getStableInsetRight());

						keyboardH = insets.getSystemWindowInsetBottom()-insets.getStableInsetBottom();
					}
				}
			}

		}

		boolean portrait = this.mDelegate.isPortrait();
		boolean width50PcntZoom = this.mDelegate.getWidth50zoomFlag();

		// The inset checks above run first, but nothing changes unless the layout is empty or the
		// size differs.
		if (!this.mRect.isEmpty() && this.mCanvasRect.width()==canvasW && this.mCanvasRect.height()==canvasH) {
			return;
		}


		////////////// changed canvas size 
		float keepScreenTop = this.mRect.top;
		float keepScreenLeft = this.mRect.left;

		boolean keepOffset = false;
		// A new layout or a width change resets zoom to 1 and discards the old offset; a
		// height-only change keeps the current position.
		if (this.mRect.isEmpty() || this.mCanvasRect.width()!=canvasW) {
			this.mZoom = 1;
			this.mScale = 1;
			keepOffset = true;
			keepScreenLeft = keepScreenTop = 0;
		}

		this.mCanvasRect.set(0, 0, canvasW, canvasH);


		//// Fit HEIGHT/WIDTH
		if (portrait) {
			// Portrait fits the page to the width first; if the result is taller than the canvas,
			// it fits to height instead, unless fit-width-only is set.
			int fitHeight = viewModel.fitToWidth( canvasW+keyboardW, width50PcntZoom);
			if (!this.mPortraitFitWidthOnly && fitHeight>canvasH+keyboardH) viewModel.fitToHeight( canvas.getHeight()+keyboardH);

		} else if (width50PcntZoom) {
			viewModel.fitToWidth( canvasW+keyboardW, true);
		} else {
			// Landscape fits to height first and falls back to fitting the width if the page would
			// be too wide.
			int fitWidth = viewModel.fitToHeight( canvasH+keyboardH);
			if (fitWidth>canvasW+keyboardW) viewModel.fitToWidth( canvasW+keyboardW, false);		//LANDSCAPE MODE
		}


		float pageZoom = this.getCurrScaledZoom();

		// Ceiling on the top-left and floor on the bottom-right keep the rectangle inside whole
		// pixels.
		this.mRect.set(
				(float)Math.ceil(viewModel.getFitRectF().left*pageZoom+keepScreenLeft),
				(float)Math.ceil(viewModel.getFitRectF().top*pageZoom+keepScreenTop),
				(float)Math.floor(viewModel.getFitRectF().right*pageZoom+keepScreenLeft),
				(float)Math.floor(viewModel.getFitRectF().bottom*pageZoom+keepScreenTop));


		// A page wider than the canvas is aligned left or right according to mResetToLeft.
		if( this.mRect.width() > this.mCanvasRect.width()*pageZoom ) {
			if( this.mResetToLeft ) {
				this.mRect.offsetTo(keepScreenLeft, this.mRect.top);
			}
			else {
				this.mRect.offsetTo(this.mCanvasRect.width()*pageZoom-this.mRect.width(), this.mRect.top);
			}
		}
		// The bounds check runs on an unzoomed copy. When the offset was reset, the copy's
		// position is used directly. Otherwise, if the page ends above the canvas bottom it is
		// moved down, and if not it goes back to the previous top.
		BoundHits bh = new BoundHits();
		RectF rm = new RectF(this.mRect.left/pageZoom, this.mRect.top/pageZoom, this.mRect.right/pageZoom, this.mRect.bottom/pageZoom);
		this.applyCanvasBoundsToRect(rm, bh);
		if( keepOffset )
			this.mRect.offsetTo(rm.left*pageZoom, rm.top*pageZoom);
		else if( bh.boundBottom ) {
			if( this.mRect.bottom < this.mCanvasRect.bottom )
				this.mRect.offsetTo(this.mRect.left, this.mRect.top + (this.mCanvasRect.bottom - this.mRect.bottom));
			else
				this.mRect.offsetTo(this.mRect.left, keepScreenTop);
		}

		// Final pass on the real rectangle so mBoundHits matches what is drawn.
		this.applyCanvasBoundsToRect(this.mRect, this.mBoundHits);

		this.mFitRect.set(viewModel.getFitRectF());

		// - Set default zoom related boundaries
		this.DOUBLE_TAP_ZOOM_FACTOR = viewModel.getZoomFactor( this.DOUBLE_TAP_ZOOM_WIDTH_PX );
		// Double-tap zoom is first derived from the configured pixel width, then optionally
		// refined by the tile manager from the fit size.
		if( this.mDoubleTapOptimalZoomEnabled ) {
			PdfTileManager tileMgr = this.getTilaManager();
			this.DOUBLE_TAP_ZOOM_FACTOR = tileMgr.calcOptimalZoomFactor( this.mFitRect.width(), this.mFitRect.height(), this.DOUBLE_TAP_ZOOM_FACTOR);
		}

		this.MAX_ZOOM_FACTOR = viewModel.getZoomFactor( this.MAX_ZOOM_WIDTH_PX );
	}

	/**
	 * Single taps are handled in onSingleTapConfirmed, once the detector has ruled out a double
	 * tap.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Places the page so that (scrollX, scrollY) in page pixels lands at the canvas centre: left =
	 * width/2 − scrollX, using integer halves. It marks a drag as running and redraws now and
	 * again after one second.
	 */
	@Override
	public void scrollTo(int scrollX, int scrollY) {
		this.mViewScrollInProgress = true;

		float xFactor = -scrollX+this.mCanvasRect.width()/2;
		float yFactor = -scrollY+this.mCanvasRect.height()/2 ;
		this.mRect.offsetTo(
				xFactor,
				yFactor);
		applyCanvasBoundsToRect(this.mRect, this.mBoundHits);
		this.postInvalidate();
		this.postInvalidateDelayed(1000);
	}



	/**
	 * In view mode, a double tap goes first to galleries. Otherwise it zooms out to 1 once the
	 * committed zoom has reached the double-tap factor, and zooms in to that factor otherwise. A
	 * tap during a zoom animation is ignored.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (this.mMode!=MODE_VIEW) return true;

		if (richMediaHandleOnDoubleTap(e)) {
			this.postInvalidate();
			return true;
		}

		if( this.mAutoZoomInProgress)
			return true;
		if(this.mZoom >= DOUBLE_TAP_ZOOM_FACTOR) {
			this.startAutoZoom(1, e.getX(), e.getY());
		} else {
			// snap the zoom focus to the page border when tapped close to a bound edge
			float x = e.getX(), y = e.getY();
			// On a 1000-pixel-wide canvas the threshold is 200; a tap at x = 150 with the left
			// edge bound becomes x = 0. applyScale then keeps the page's left edge fixed instead
			// of pulling it off-screen.
			if( this.mBoundHits.boundLeft && x < this.mCanvasRect.width()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT )
				x = 0;
			if( this.mBoundHits.boundRight && x > this.mCanvasRect.width()-this.mCanvasRect.width()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT )
				x = this.mCanvasRect.width();
			if( this.mBoundHits.boundTop && y < this.mCanvasRect.height()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT )
				y = 0;
			if( this.mBoundHits.boundBottom && y > this.mCanvasRect.height()-this.mCanvasRect.height()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT )
				y = this.mCanvasRect.height();
			this.startAutoZoom(DOUBLE_TAP_ZOOM_FACTOR, x, y);
			richMediaHandleOnDoubleTapZoom( e );
		}
		return true;
	}

	/**
	 * Starts the animated zoom that onDraw advances; returns false and changes nothing if one is
	 * already running. The focus point stays fixed on screen throughout.
	 */
	public boolean startAutoZoom(float targetZoomFactor, float fpx, float fpy) {
		if (this.mAutoZoomInProgress) return false;

		this.mAutoZoomInProgress=true;
		this.mAutoZoomTargetZoomFactor = targetZoomFactor;
		this.mAutoZoomAnimStart = System.currentTimeMillis();

		this.mAutoZoomFpx=fpx;
		this.mAutoZoomFpy=fpy;
		this.postInvalidate();
		return true;
	}

	/**
	 * Elapsed fraction of the 600 ms animation, capped at 1; for example, 300 ms in gives 0.5. It
	 * returns 0 when no animation is running.
	 */
	public float getAutoZoomAnimTimeFrac() {
		if (!this.mAutoZoomInProgress) return 0;

		float d = System.currentTimeMillis()-this.mAutoZoomAnimStart;
		float interp = d/AUTO_ZOOM_ANIM_TIME_MS;
		if (interp>1.0f) interp = 1.0f;
		return interp;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * In rect cut mode, tapping the icon area cancels cut mode. In lasso mode, the tap clears a
	 * closed lasso so a new one can be drawn, or cancels if none is closed. Taps elsewhere in cut
	 * mode are consumed.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		switch (this.mMode) {
		case MODE_CUT_RECT:
			if (this.mCutBouncingIconRectTouchRect.contains(event.getX(), event.getY())) {
				this.cancelCutMode();
			}
			return true;
		case MODE_CUT_FREE:
			if (this.mCutBouncingIconRectTouchRect.contains(event.getX(), event.getY())) {
				if (this.mCurrCutPathClosed) {
					this.mCurrCutPathClosed = false;
					this.mCurrCutPath.reset();
					if (mCutFinalOpts!=null) mCutFinalOpts.setVisibility(View.INVISIBLE);
					this.postInvalidate();
				} else {
					this.cancelCutMode();
				}
			}
			return true;
		case MODE_VIEW:
			break;
		default:
			return true;
		}

		// Pokud jsou zobrazenovane controlky, tak je skrytne.
		if(this.mOverlayToggleEnabled && this.mDelegate.isOverlayShown()) {
			// In view mode a tap first hides a visible overlay; only when the overlay is hidden
			// does it reach crosswords and media, and an unclaimed tap then shows the overlay.
			this.mDelegate.hideOverlay();
		}
		else {
			// zjisti, jestli byla stiskla nejaka annotation
			if(richMediaHandleOnSingleTapConfirmed(event)) {
				return true;
			}
			// Pokud zadna annotation nebyla stisknuta, ukaze overlay controlky.
			if( this.mOverlayToggleEnabled )
				this.mDelegate.showOverlay();
		}
		return true;
	}




	// scaling (pinch 2 zoom) events
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning false outside view mode makes the detector ignore the pinch. In view mode it
		// claims the touch stream and records the initial focus and scale factor.
		if( this.mMode != MODE_VIEW ) {
			return false;
		}

		this.getParent().requestDisallowInterceptTouchEvent(true);
		this.mViewScaleInProgress = true;

		this.mScaleEventTracked = false;

		if( detector.isInProgress() ) {
			this.mScaleFx = detector.getFocusX();
			mScaleFy = detector.getFocusY();
			this.mScalePrevFx = mScaleFx;
			this.mScalePrevFy = mScaleFy;
			this.mScale = detector.getScaleFactor();
		}
		this.postInvalidate();
		return true;
	}

	/**
	 * Folds the pinch's scale into the committed zoom and clears the focus tracking. It also arms
	 * the skip of the next scroll event and, for a real pinch, of the next two-finger-tap test.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		this.mViewScaleInProgress = false;
		this.mScaleEventTracked = false;
		this.mOnScrollEventIgnoreCount = 1;	//ignore first onScrollEvent after scaling ends

		if( this.mMode == MODE_VIEW ) {
			// Scale changes of 5% or less are treated as two fingers resting, so the release can
			// still count as a two-finger tap.
			if(Math.abs(1-this.mScale) > 0.05f) { //.05 are scaling event false positives
				this.mSkipOne2FingerTap = true; //prevent onAllTouchReleased be interpreted as 2 finger tap
			}
			this.mZoom = this.getCurrScaledZoom();
			this.mScale = 1;
			this.mScalePrevFx = 0;
			this.mScalePrevFy = 0;
			this.mScaleFx = 0;
			this.mScaleFy = 0;
			this.postInvalidate();
		}
	}

	/**
	 * Caps a pinch scale so mZoom × scale never exceeds MAX_ZOOM_FACTOR; with a maximum of 3 and
	 * mZoom 2, scale is capped at 1.5.
	 */
	private float limitMaxScale(float f) {
		float maxF = this.MAX_ZOOM_FACTOR/this.mZoom;
		if (f>maxF) return maxF;
		return f;
	}

	/**
	 * Sets the transient scale while keeping the screen point (fx, fy) over the same spot on the
	 * page. With the page left at 0, fx 300 and zoom going from 1 to 2, the new left is 300 −
	 * 300/1×2 = −300. The result is then bounded to the canvas.
	 */
	public void applyScale(float scale, float fx, float fy) {
		float originalZoom = this.getCurrScaledZoom();

		this.mScale = scale;

		float dmx = fx - this.mRect.left;
		float dmy = fy - this.mRect.top;

		float zoom = this.getCurrScaledZoom();
		// The rectangle is rebuilt from the zoom-1 fit rectangle, so repeated calls do not
		// accumulate rounding.
		this.mRect.left = this.mFitRect.left * zoom;
		this.mRect.top = this.mFitRect.top * zoom;
		this.mRect.right = this.mFitRect.right * zoom;
		this.mRect.bottom = this.mFitRect.bottom * zoom;

		this.mRect.offsetTo(fx - (dmx / originalZoom * zoom), fy - (dmy / originalZoom * zoom));
		this.applyCanvasBoundsToRect(this.mRect, this.mBoundHits);
	}


	/**
	 * Applies pinch updates: it pans by the change in focus, then rescales around the new focus as
	 * applyScale does. Returning false leaves the detector's reference span unchanged, so
	 * getScaleFactor stays relative to the gesture start and can be used directly as mScale.
	 */
	public boolean onScale(ScaleGestureDetector detector) {
		if( this.mMode != MODE_VIEW ) {
			return false;
		}

		if( detector.isInProgress() ) {
			this.mScalePrevFx = this.mScaleFx;
			this.mScalePrevFy = this.mScaleFy;

			this.mScaleFx = detector.getFocusX();
			this.mScaleFy = detector.getFocusY();

			// A previous focus of 0 means "unset", so the first update pans by zero instead of
			// jumping.
			if( this.mScalePrevFx == 0 )
				this.mScalePrevFx = this.mScaleFx;
			if( this.mScalePrevFy == 0 )
				this.mScalePrevFy = this.mScaleFy;

			this.mRect.offset(this.mScaleFx - this.mScalePrevFx, this.mScaleFy - this.mScalePrevFy);

			float originalZoom = this.getCurrScaledZoom();

			this.mScale = limitMaxScale(detector.getScaleFactor());

			float dmx = this.mScaleFx - this.mRect.left;
			float dmy = this.mScaleFy - this.mRect.top;

			float zoom = this.getCurrScaledZoom();
			this.mRect.left = this.mFitRect.left * zoom;
			this.mRect.top = this.mFitRect.top * zoom;
			this.mRect.right = this.mFitRect.right * zoom;
			this.mRect.bottom = this.mFitRect.bottom * zoom;

			this.mRect.offsetTo(this.mScaleFx - (dmx / originalZoom * zoom), this.mScaleFy - (dmy / originalZoom * zoom));
			this.applyCanvasBoundsToRect(this.mRect, this.mBoundHits);

			// A zoom-in is reported to media tracking at most once per pinch.
			if (!this.mScaleEventTracked && detector.getScaleFactor() > 1.0) {
				richMediaHandleOnZoom( dmx, dmy );
				this.mScaleEventTracked = true;
			}
		}
		return false;
	}

	public boolean isAutoZoomInProgress() {
		return	this.mAutoZoomInProgress;
	}

	public boolean isViewScaleInProgress() {
		return this.mViewScaleInProgress;
	}

	public boolean isViewScrollInProgress() {
		return this.mViewScrollInProgress;
	}

	public boolean isAutoScrollInProgress() {
		return this.mAutoScrollInProgress;
	}

	public boolean isCutModeActive() {
		return this.mMode==MODE_CUT_RECT || this.mMode==MODE_CUT_FREE;
	}

	/**
	 * Back ends cut mode and returns true; outside cut mode it returns false so the caller handles
	 * back.
	 */
	public boolean onBackPressed() {
		if (this.mMode!=MODE_CUT_RECT && this.mMode!=MODE_CUT_FREE) return false;
		this.cancelCutMode();
		return true;
	}

	public Rect getCanvasRect() {
		return this.mCanvasRect;
	}


	/**
	 * Adding the same gallery twice does nothing. A fullscreen gallery goes to the end of the list
	 * and becomes the global active one. Popups go to the front, so they are drawn before it and
	 * handled after it.
	 */
	public void addActiveGalleryRect( GalleryRect gray ) {
		if( !activeGalleryRects.contains( gray ) ) {
			if( gray.isFullscreen() ) {
				activeGalleryRects.add( gray );
				GalleryRect.setActiveFullscreenGallery( gray );
			}
			else	//popups are kept below the fullscreen gallery, so they don't overlap it
				activeGalleryRects.add( 0, gray );
		}
	}

	///////// RICH MEDIA STUFF

	public void richMediaHandleAllTouchReleased() {
		// Lets each active gallery react to all fingers lifting.
		for( GalleryRect gray : activeGalleryRects ) {
			gray.onAllTouchReleased();
		}
	}

	/**
	 * The delegate must not be null. When it has a current page, the crossword helper is set up
	 * for that page's raw indices.
	 */
	public void setDelegate(PdfViewDelegate delegate) {
		this.mDelegate = delegate;

		if (this.mDelegate.getCurrentPage()!=null) {
			this.mCrosswordsUIManager.setupPage(this.mDelegate.getCurrentPage().getRawPageIdx());
		}
	}

	/**
	 * Emptying both rectangles makes the next onDraw's resetIfNeeded refit from zoom 1, with the
	 * given horizontal alignment.
	 */
	public void setShouldReset(boolean resetToLeft) {
		this.mResetToLeft = resetToLeft;
		this.mRect.setEmpty();
		this.mCanvasRect.setEmpty();
	}

	/**
	 * A newly available tile triggers a redraw so it appears on screen.
	 */
	@Override
	public void onTileAvailable( PdfTileManager.Tile tile, boolean transparent ) {
		this.postInvalidate();
	}



	//Crosswords
	private boolean deactivateOtherCrosswords( PdfViewPage viewModel, InteractiveObject objToExclude ) {
		// Deactivates every activated crossword on either page of the view except the one given,
		// and returns whether any was deactivated. A null page gives false.
		boolean found = false;
		if (viewModel==null) return found;
		if (viewModel.mPage1!=null) {
			InteractiveObjectsManager.InteractivePage ipage = InteractiveObjectsManager.get().getInteractivePage(viewModel.mPage1.getIdx());
			if( ipage != null && ipage.objects != null ) {
				for (InteractiveObject iobj : ipage.objects) {
					if (iobj.isActivated() && iobj.getType()==InteractiveObject.TYPE.CROSSWORD && iobj != objToExclude) {
						iobj.deactivate();
						found = true;
					}
				}
			}
		}
		if (viewModel.mPage2!=null) {
			InteractiveObjectsManager.InteractivePage ipage = InteractiveObjectsManager.get().getInteractivePage(viewModel.mPage2.getIdx());
			if( ipage != null && ipage.objects != null ) {
				for (InteractiveObject iobj : ipage.objects) {
					if (iobj.isActivated() && iobj.getType()==InteractiveObject.TYPE.CROSSWORD && iobj != objToExclude) {
						iobj.deactivate();
						found = true;
					}
				}
			}
		}
		return found;
	}

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageNum) {
		return this.mDelegate.getMediaForPage(rawPageNum);
	}

	/**
	 * Passes straight through to the activity, which draws the decoration.
	 */
	public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem pdfMediaItemRM, RectF box, float zoom) {
		PdfReaderActivity.get().drawRichMediaRectDecoration(canvas, pdfMediaItemRM, box, zoom);
	}



	/**
	 * Resolves a confirmed tap in view mode in priority order: close a fullscreen gallery, then
	 * crosswords, then rich media. It returns whether the tap was consumed. Tap coordinates are
	 * converted to page-relative pixels by subtracting mRect's top-left.
	 */
	public boolean richMediaHandleOnSingleTapConfirmed( MotionEvent e ) {

		// tap position relative to the page
		float tx = e.getX() - this.mRect.left;
		float ty = e.getY() - this.mRect.top;

		// first, if there is a fullscreen gallery dismiss it
		boolean anyFullscreenRemoved = false;
		// The loop breaks right after the removal, so the list is not iterated after it changes.
		for( GalleryRect gray : activeGalleryRects ) {
			if( gray.isFullscreen() ) {
				activeGalleryRects.remove( gray );
				GalleryRect.setActiveFullscreenGallery( null );
				anyFullscreenRemoved = true;
				break;
			}
		}
		if( anyFullscreenRemoved ) {
			this.postInvalidate();
			return true;
		}

		PdfViewPage viewModel = this.mDelegate.getPage();
		if(viewModel == null)
			return false;

		// Crosswords
		List<InteractiveObject> iobjList = viewModel.handleInteractiveObjectSingleTap(this.mDelegate, tx, ty);

		// Only the first interactive object hit is used. A hit on a non-crossword object also
		// consumes the tap.
		if( iobjList.isEmpty() == false ) {
			InteractiveObject iobj = iobjList.get(0);

			if( iobj.getType() == InteractiveObject.TYPE.CROSSWORD ) {
				// Deactivate all other crosswords except any annotation that might have been
				// activated in previous tap. This prevents user from having two active crosswords
				// on one page view.
				boolean cwRemoved = deactivateOtherCrosswords(viewModel, iobj);

				// Activate current crossword
				if( !iobj.isActivated() )
					iobj.activate();

				Crossword cw = (Crossword) iobj;
				
				//detect on which page is crossword
			

				if( iobj.getOwner() != null && iobj.getOwner() instanceof InteractiveObjectsManager.InteractivePage ) {
					InteractiveObjectsManager.InteractivePage cwIPage = (InteractiveObjectsManager.InteractivePage)iobj.getOwner();
					// The crossword is on the second page when the view shows two pages and the
					// second raw index matches the crossword's page; in all other cases it counts
					// as the first page.
					if (viewModel.getRawPageIdx().length>1 && viewModel.getRawPageIdx()[1]==cwIPage.rawPageIdx) {
						cw.setIsOnPage2(true);
					} else cw.setIsOnPage2(false);
				} else {
					cw.setIsOnPage2(false);  //default first page
				}

				// Activate cell at cords
				Crossword.Cell cell = cw.cellAtScaledCoords(tx, ty);
				// An editable cell opens the keyboard for it. Otherwise the keyboard is closed
				// only if another crossword was just deactivated.
				if( cell != null && cell.getType() == Crossword.CELL_TYPE.EDITABLE ) {
					this.mCrosswordsUIManager.activateKeyboardForCell( cell , true, null );
					this.postInvalidate();
				}
				else {
					if( cwRemoved ) {
						this.mCrosswordsUIManager.deactivateKeyboardForCell();
					}
				}
			}
			return true;
		}

		// Annotations support
		List<PdfMedia.PdfMediaItem> mediaItems = viewModel.handleRichMediaSingleTap(this.mDelegate, e.getX()-this.mRect.left, e.getY()-this.mRect.top);
		// Photos and non-embedded galleries open as a fullscreen gallery here; any other media
		// item, including embedded galleries, goes to the delegate.
		if( !mediaItems.isEmpty() ) {
			PdfMedia.PdfMediaItem pdfMediaItem = mediaItems.get(0);
			if( pdfMediaItem instanceof PdfMedia.PdfPhoto ) {
				this.addActiveGalleryRect( new GalleryRect( true, pdfMediaItem ) );
				this.postInvalidate();
				return true;
			}
			else if( pdfMediaItem instanceof PdfMedia.PdfGallery && !(pdfMediaItem instanceof PdfMedia.PdfGalleryEmbedded) ) {
				this.addActiveGalleryRect( new GalleryRect( true, pdfMediaItem ) );
				this.postInvalidate();
				return true;
			}
			return this.mDelegate.handlePdfMediaClick(mediaItems);
		}
		return false;
	}

	/**
	 * Offers the fling to galleries from last to first, so a fullscreen gallery gets it first. A
	 * fullscreen gallery consumes the fling even if it does not use it, which keeps the page still
	 * under it.
	 */
	public boolean richMediaHandleOnFling( MotionEvent e1, MotionEvent e2, float dx, float dy ) {
		for( int i = activeGalleryRects.size()-1; i >= 0; i-- ) {
			GalleryRect gray = activeGalleryRects.get(i);
			if( gray.onFling(-this.mRect.left, -this.mRect.top, e1, e2, dx, dy) ) {
				return true;
			}
			else if( gray.isFullscreen() ) {
				return true;
			}

		}
		return false;
	}

	/**
	 * A double tap on an embedded gallery opens the fullscreen gallery at the image it currently
	 * shows. A fullscreen gallery blocks double taps for everything beneath it.
	 */
	public boolean richMediaHandleOnDoubleTap( MotionEvent e ) {
		for( int i = activeGalleryRects.size()-1; i >= 0; i-- ) {
			GalleryRect gray = activeGalleryRects.get(i);
			if( gray.getMediaItem() instanceof PdfMedia.PdfGalleryEmbedded ) {
				if( gray.onDoubleTap(-this.mRect.left, -this.mRect.top, e) ) {
					PdfMedia.PdfGalleryEmbedded pdfGallery = (PdfMedia.PdfGalleryEmbedded)gray.getMediaItem();
					this.addActiveGalleryRect( new GalleryRect(true, pdfGallery, gray.getCurrIdx()) );
					this.postInvalidate();
					return true;
				}
			}
			if( gray.isFullscreen() ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scrolls are offered to galleries from last to first; a fullscreen gallery blocks scrolling
	 * of everything beneath it.
	 */
	public boolean richMediaHandleOnScroll( MotionEvent e1, MotionEvent e2, float dx, float dy ) {
		for( int i = activeGalleryRects.size()-1; i >= 0; i-- ) {
			GalleryRect gray = activeGalleryRects.get(i);
			if( gray.onScroll(-this.mRect.left, -this.mRect.top, e1, e2, dx, dy) ) {
				return true;
			}
			else if( gray.isFullscreen() ) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Reports a zoom event for media at the given page-relative point. The tap lookup is used only
	 * to find the items under the point; it returns the tracking result, or false when nothing is
	 * there.
	 */
	public boolean richMediaHandleOnZoom( float sx, float sy ) {
		List<PdfMedia.PdfMediaItem> list = this.mDelegate.getPage().handleRichMediaSingleTap(this.mDelegate, sx, sy);
		if( list.size() > 0 ) {
			return this.mDelegate.trackPdfMediaEvent(list, "zoom");
		}
		return false;
	}

	/**
	 * Same as richMediaHandleOnDoubleTapZoom's zoom twin, but reports "double_tap" for media under
	 * the tapped point.
	 */
	public boolean richMediaHandleOnDoubleTapZoom( MotionEvent e ) {
		List<PdfMedia.PdfMediaItem> list = this.mDelegate.getPage().handleRichMediaSingleTap(this.mDelegate, 
				e.getX()-this.mRect.left, 
				e.getY()-this.mRect.top);
		if( list.size() > 0 ) {
			return this.mDelegate.trackPdfMediaEvent(list, "double_tap");
		}
		return false;
	}

	/**
	 * The activity can consume the long press first. In cut mode it only redraws; in view mode it
	 * toggles the overlay.
	 */
	public void onLongPress(MotionEvent e) {
		if (PdfReaderActivity.get().pdfViewLongPressOverride(this)) return;

		if (this.mMode!=MODE_VIEW) {
			this.postInvalidate();
			return;
		}

		if(this.mOverlayToggleEnabled) {
			if( this.mDelegate.isOverlayShown() )
				this.mDelegate.hideOverlay();
			else {
				this.mDelegate.showOverlay();
			}
		}
	}




	/////PDF:CUT
	private void cancelCutMode() {
		// Clearing the rectangle makes the next rect cut start from the default square again.
		this.mCurrCutRect = null;

		if (mCutFinalOpts!=null) mCutFinalOpts.setVisibility(View.INVISIBLE);
		this.mMode = MODE_VIEW;
		this.postInvalidate();
		PdfReaderActivity.get().onPdfViewCutModeFinished();
	}
	
	/**
	 * Starts rectangle cut mode from a fresh default rectangle. The options are shown right away,
	 * since a rectangle exists from the first frame.
	 */
	void startRectCutMode() {
		this.mCurrCutRect = null;
		this.mCurrCutRectScrollingCorner = null;
		this.cutBitmap = null;

		this.mCurrCutPath.reset();
		this.mCurrCutPathClosed = false;

		if (mDelegate.isCurrentPage()) {
			this.setupCutOptBtns();
			
		}
		if (mCutFinalOpts!=null) mCutFinalOpts.setVisibility(View.VISIBLE);
		this.mMode = MODE_CUT_RECT;
		this.postInvalidate();
	}

	/**
	 * Starts lasso mode with an empty path. The options stay hidden until onAllTouchReleased
	 * closes a lasso.
	 */
	void startFreeCutMode() {
		this.mCurrCutRect = null;
		this.mCurrCutRectScrollingCorner = null;
		this.cutBitmap = null;

		this.mCurrCutPath.reset();
		this.mCurrCutPathClosed = false;

		if (mDelegate.isCurrentPage()) {
			this.setupCutOptBtns();
		}
		this.mMode = MODE_CUT_FREE;
		this.postInvalidate();
	}

	/**
	 * Static, so every instance shares one options panel; resetStatics clears it.
	 */
	private static ViewGroup mCutFinalOpts;

	

	/**
	 * Looks up the cut option views from the activity once and keeps them in static fields. The
	 * bookmark button is hidden when the activity has no bookmarks prefix. Every call makes this
	 * view the buttons' click listener. If the panel is missing, the method returns before looking
	 * up any buttons.
	 */
	public void setupCutOptBtns() {
		
		if (mCutFinalOpts==null) {
			AppCompatActivity act = PdfReaderActivity.get();
			mCutFinalOpts = (ViewGroup)act.findViewById(R.id.pdfReaderCutModeOverlay);
			if (mCutFinalOpts==null) return;	//sanity
			mCutFinalOpts.setVisibility(View.INVISIBLE);


			mCutFinalCopyShareBtn = act.findViewById(R.id.pdfCutFinalCopyShareBtn);
			mCutFinalToBookmarksBtn = act.findViewById(R.id.pdfCutFinalToBookmarksBtn);
			if (mCutFinalToBookmarksBtn != null && PdfReaderActivity.get().getPdfBookmarksPreffix() == null) {
				mCutFinalToBookmarksBtn.setVisibility(View.GONE);
			}
			mCutFinalCloseBtn = act.findViewById(R.id.pdfCutFinalCloseBtn);
		}

		if (mCutFinalCopyShareBtn!=null) mCutFinalCopyShareBtn.setOnClickListener(this);
		if (mCutFinalToBookmarksBtn!=null) mCutFinalToBookmarksBtn.setOnClickListener(this);
		if (mCutFinalCloseBtn!=null) mCutFinalCloseBtn.setOnClickListener(this);
	}

	/**
	 * Renders the cut area into a new ARGB bitmap the size of the cut rectangle. Page and
	 * galleries are drawn as onDraw draws them. In lasso mode the output is also clipped to the
	 * lasso. It returns null outside cut mode or if creating or drawing the bitmap throws, for
	 * example with a zero-size rectangle.
	 */
	public Bitmap obtainCutRectBitmap() {
		switch (this.mMode) {
		case PdfView.MODE_CUT_RECT: {		
			Bitmap bitmap = null;
			try {
				bitmap = Bitmap.createBitmap((int)this.mCurrCutRect.width(), (int)this.mCurrCutRect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// After both translates, a page point p lands at p + mRect.left − cut.left, so the
				// cut rectangle's top-left becomes the bitmap's origin.
				canvas.translate(-this.mCurrCutRect.left, -this.mCurrCutRect.top); //will be moved right/bottom by the view offset
				canvas.translate(this.mRect.left,  this.mRect.top);

				this.mDelegate.getPage().draw(canvas, this, true, false);

				for (GalleryRect grect : this.activeGalleryRects) {
					grect.draw(canvas, this);
				}
			} catch (Throwable t) {
				return null;
			}
			return bitmap;
		}
		case PdfView.MODE_CUT_FREE: {
			Bitmap bitmap = null;
			try {
				bitmap = Bitmap.createBitmap((int)this.mCurrCutRect.width(), (int)this.mCurrCutRect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.translate(-this.mCurrCutRect.left, -this.mCurrCutRect.top);
				canvas.translate(this.mRect.left,  this.mRect.top);


				// The lasso is in screen coordinates; shifting it by −mRect gives page
				// coordinates, which the canvas transform maps back onto the bitmap.
				this.mCurrCutPath.offset(-this.mRect.left, -this.mRect.top, this.mCutObtainingBitmapClipPath);
				canvas.clipPath(this.mCutObtainingBitmapClipPath, Region.Op.INTERSECT);

				this.mDelegate.getPage().draw(canvas, this, true, false);

				for (GalleryRect grect : this.activeGalleryRects) {
					grect.draw(canvas, this);
				}
			} catch (Throwable t) {
				return null;
			}
			return bitmap;
		}
		}
		return null;
	}

	/**
	 * The last exported cut image, kept after sharing or bookmarking; starting either cut mode
	 * clears it.
	 */
	Bitmap cutBitmap = null;
	private Path mCutObtainingBitmapClipPath = new Path();
	/**
	 * Static button references shared by all instances; onClick tells them apart by identity.
	 */
	private static View mCutFinalCopyShareBtn;
	private static View mCutFinalToBookmarksBtn;
	private static View mCutFinalCloseBtn;
	/**
	 * The activity may consume each button first, each with its own integer code. Close cancels
	 * cut mode. Share and bookmark both render the cut, return to view mode and notify the
	 * activity; share sends the image as a PNG through the chooser, and bookmark stores it with
	 * the view's first page.
	 */
	@Override
	public void onClick(View v) {
		if (v==mCutFinalCloseBtn) {
			if (PdfReaderActivity.get().pdfViewCutModeBtnOverride(0)) return;
			mCutFinalOpts.setVisibility(View.INVISIBLE);
			cancelCutMode();
		} else if (v==mCutFinalCopyShareBtn) {
			if (PdfReaderActivity.get().pdfViewCutModeBtnOverride(2)) return;
			mCutFinalOpts.setVisibility(View.INVISIBLE);
			this.cutBitmap = this.obtainCutRectBitmap();
			ShareUtil.shareImage(PdfReaderActivity.get(), this.cutBitmap, "image/png", R.string.pdf_share_choose_app);
			this.mMode = MODE_VIEW;
			this.postInvalidate();
			PdfReaderActivity.get().onPdfViewCutModeFinished();
		} else if (v==mCutFinalToBookmarksBtn) {
			if (PdfReaderActivity.get().pdfViewCutModeBtnOverride(1)) return;
			mCutFinalOpts.setVisibility(View.INVISIBLE);
			this.cutBitmap = this.obtainCutRectBitmap();
			this.mMode = MODE_VIEW;
			this.postInvalidate();
			PdfReaderActivity.get().setBookmark( this.mDelegate.getPage().mPage1, this.cutBitmap );
			PdfReaderActivity.get().onPdfViewCutModeFinished();
		}
	}


	/**
	 * Redraws when the reported raw page index matches either page shown by this view; other
	 * pages, or a missing delegate or page, are ignored.
	 */
	public void ppdPagePdfReady(int pdfPageIdx, int rawPageIdx, boolean[] errors) {
		if (this.mDelegate==null) return;

		PdfViewPage page = this.mDelegate.getPage();
		if (page==null) return;

		if (page.getRawPageIdx()!=null && page.getRawPageIdx().length > 0 && rawPageIdx==page.getRawPageIdx()[0]) {
			this.invalidate();
		} else if (page.getRawPageIdx()!=null && page.getRawPageIdx().length > 1 && rawPageIdx==page.getRawPageIdx()[1]) {
			this.invalidate();
		}
	}
}
