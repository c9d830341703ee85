/*
 * Draws a stack of item views from a QueCoverController as bitmaps that recede from a large,
 * opaque front slot to a smaller, faded back slot, and lets a drag move through them. onMeasure
 * picks portrait or landscape from the view's aspect, then derives the item size and the front and
 * back rectangles. setController sizes the ViewPool that caches rendered views. onScroll turns
 * drags into the depth offset mZOffs, and onDraw places each item by linearly interpolating its
 * size, position and alpha from its distance to that offset. setController must run before
 * anything is drawn, because onDraw returns early while no pool exists.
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

public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener{
        /**
         * Pairs a rendered item view with the position it currently shows; both fields change when
         * the entry is recycled.
         */
        class PooledView{
            View view;
            int position;
        PooledView(View view, int position) {
            this.view = view;
            this.position = position;
        }

    }
    /**
     * Caches at most capacity rendered item views; a lookup scans the list in order and returns
     * the first entry whose position matches.
     */
    class ViewPool{
        protected LinkedList<PooledView> entries = new LinkedList<>();
        protected int capacity;
        ViewPool(int capacity){
            this.capacity = capacity;
        }
        /**
         * returns view that represents item at given index, with its drawing cache built. If no such view exists in store, it will be built from queCoverController (recycling the pooled view farthest from the selected one when the pool is full)
         * @param selected - current item selected
         * @param pos - position that needs to be shown, will be loaded from controller, then drawn as cached bitmap
         */
        public View obtainView(int selected, int pos){
            for (PooledView e: entries){
                // A hit is returned as it is, without asking the controller again, so its content
                // and current flag stay as they were when it was built.
                if(e.position == pos) return e.view;
            }
            View retView;
            if(entries.size() < capacity){
                // While the pool is growing, the controller gets no view to reuse. Measuring with
                // the exact item specs and laying out over mItemParent's bounds gives every cached
                // bitmap the front item's size.
                retView = mCtrl.qcfGetView(pos,mMode, selected ==pos, null, mItemParent);
                retView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                retView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
                retView.setDrawingCacheBackgroundColor(0);
                retView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                retView.buildDrawingCache();
                PooledView e = new PooledView(retView, pos);
                entries.add(e);
            }
            else {
                //find sthing to recycle
                PooledView toRecycle = null;
                // Picks the entry farthest from selected: with selected 5 and pooled positions 2,
                // 4, 7, 9, the distances are 3, 1, 2, 4, so the view at 9 is reused. On a tie the
                // earlier entry is kept, because the comparison is strict.
                for (PooledView e: entries){
                    if(toRecycle == null) {toRecycle = e; continue;}
                    if(Math.abs(e.position - selected) > Math.abs(toRecycle.position - selected)) {
                        toRecycle = e; continue;
                    }
                }
                View recycledView = toRecycle.view;
                // The old view goes to the controller as convertView, and whatever the controller
                // returns replaces it in the entry.
                retView = mCtrl.qcfGetView(pos,  mMode, selected ==pos, recycledView, mItemParent);
                toRecycle.view = retView;
                retView.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                retView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
                retView.setDrawingCacheBackgroundColor(0);
                retView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                retView.buildDrawingCache();
                toRecycle.position = pos;
            }
            return retView;
        }
    }
    /**
     * Supplies the item views and counts; the controller fills in content, while this view decides
     * each item's size, position and fading.
     */
    public abstract static class QueCoverController{
        /**
         * returns view if already exists. If not, creates it and returns. If view is available for recycling, it should be used. Selected is already determined so no other properties (constraints). Content should be filled instead (remember to handle convertView - its old view)
         */
        public abstract View qcfGetView(int position, MODE mode, boolean current,  View convertView,  ViewGroup parentView);

        /**
         * this is a maximum amount of views that should be visible within one part of screen
         * e.g. if screen is filled with half views on left and right side, it will return 2
         * if screen is filled with 1 full view in center, it will return 1
         */
        public abstract int qcfGetVisibleItemCount();

        /**
         * Defaults to the full item count; subclasses may override it.
         */
        public int qcfGetMaxVisibleNavItemsCount(){
            return qcfGetItemCount();
        }
        public abstract int qcfGetItemCount();
    }
    public enum MODE{PORTRAIT, LANDSCAPE}

    // figures are fractions -> 100% == 1
    protected float FRONT_SIZE_W_LAND;
    protected float FRONT_SIZE_H_LAND;
    protected float FRONT_SIZE_W_PORT;
    protected float FRONT_SIZE_H_PORT;

    /**
     * Fractions of the view's width (left, right) or height (top, bottom) cut from each side to
     * form mBox; the FRONT_SIZE values are fractions of that box.
     */
    protected float PADDING_PORT_LEFT , PADDING_PORT_TOP ,PADDING_PORT_RIGHT , PADDING_PORT_BOTTOM;
    protected float PADDING_LAND_LEFT , PADDING_LAND_TOP ,PADDING_LAND_RIGHT , PADDING_LAND_BOTTOM;

    /**
     * Converts drag pixels into depth units. At 0.5, with 100 units per item, a 200 px vertical
     * drag in portrait moves one item.
     */
    protected float SCROLL_SPEED_MULT;

    //saved for performance
    protected int mFirstDrawnOffsetStatic, mFirstDrawnOffsetTrans;

    /**
     * BACK_SCALE_* sets the farthest item's size relative to the front item, and BACK_ALPHA sets
     * its opacity; init assigns all three again.
     */
    protected float BACK_SCALE_PORT = 0.6f;
    protected float BACK_ALPHA = 0.4f;
    protected float BACK_SCALE_LAND = 0.6f;

    protected static final boolean DBG = false;
    protected static final String TAG = "QueCover";
    /**
     * Depth units per item: an mZOffs of 300 puts item 3 exactly in the front slot.
     */
    protected static final float Z_OFFS_PER_ITEM = 100;
    protected QueCoverController mCtrl;
    /**
     * Affects only which pooled view gets recycled and the current flag passed to the controller;
     * scrolling does not change it.
     */
    protected int mSelected = 0;
    /**
     * Current depth offset, which onScroll keeps between 0 and (itemCount - 1) * Z_OFFS_PER_ITEM.
     */
    protected float mZOffs = 0;
    protected GestureDetector mGest;
    protected Scroller mScroll;
    protected Rect mDrawSrcRect = new Rect();
    protected RectF mFrontRect = new RectF();
    protected RectF mBackRect = new RectF();

    protected RectF mBox = new RectF();
    protected int mWidth;
    protected int mHeight;
    protected int mMaxScrollPx;
    protected int mScrollPxPerItem;
    protected int mItemWidth;
    protected int mItemHeight;
    protected int mItemWidthMeasureSpec;
    protected int mItemHeightMeasureSpec;
    /**
     * Container rebuilt on each measure; pooled views are measured and laid out against its bounds
     * and are passed to the controller as their parent.
     */
    protected FrameLayout mItemParent;
    protected ViewPool mViewStore;
    protected MODE mMode;
    protected boolean mMoving = false;

    public CopyOfQueCoverFlow(Context context) {
        super(context);
        init();
    }

    public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public int getSelected(){
        return mSelected;
    }

    /**
     * Returns perc percent of val, rounded: val 200 with perc 15 gives 30.
     */
    protected static int getPerc(int val, float perc, int srcPerc100Max){
        return Math.round( (perc * val) / 100.0f);
    }
    protected static int getPerc(int val, float perc){
        return getPerc(val, perc, 100);
    }
    /**
     * Called from every constructor, so these defaults are in place before the first measure.
     */
    protected void init(){

        //FILL DEFAULT DATA
        PADDING_PORT_LEFT = 0.15f;
        PADDING_PORT_TOP = 0.1f;
        PADDING_PORT_RIGHT = 0.15f;
        PADDING_PORT_BOTTOM = 0.2f;

        PADDING_LAND_LEFT = 0.15f;
        PADDING_LAND_TOP = 0.05f;
        PADDING_LAND_RIGHT = 0.1f;
        PADDING_LAND_BOTTOM = 0.05f;

        FRONT_SIZE_W_PORT = 1.0f;
        FRONT_SIZE_H_PORT = 0.75f;

        FRONT_SIZE_W_LAND = 0.6f;
        FRONT_SIZE_H_LAND = 0.6f;

        BACK_SCALE_PORT = 0.6f;
        BACK_SCALE_LAND = 0.6f;
        BACK_ALPHA = 0.4f;

        SCROLL_SPEED_MULT = 0.5f;

        // The view itself is the listener, so touches passed through onTouchEvent reach onScroll.
        mGest = new GestureDetector(getContext(), this);
        mScroll = new Scroller(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mViewStore == null) return;
        Paint p = new Paint();
        // pos is the item nearest the front: the offset in items rounded down, then raised by one
        // past halfway, so 2.3 items gives 2 and 2.7 gives 3.
        int pos = (int)Math.floor(mZOffs / Z_OFFS_PER_ITEM);

        if (mZOffs/Z_OFFS_PER_ITEM - Math.floor(mZOffs/Z_OFFS_PER_ITEM) > 0.5) pos ++ ;
        int posSelected = 0;
        double f = mZOffs/Z_OFFS_PER_ITEM - Math.floor(mZOffs/Z_OFFS_PER_ITEM);
        if (f<0.0001) posSelected = -1;
        else if (f==0.0001) posSelected = 0;
        else posSelected = 1;
        boolean reached = f<= 0.5;

        // In both cases the farthest drawn index is floor(mZOffs / 100) plus the visible count.
        // With 3 visible items, an offset of 2.3 draws 5 down to 2, and 2.7 draws 5 down to 3, so
        // the front item that is leaving is dropped once past halfway.
        int itemOffs = reached ? mFirstDrawnOffsetTrans : mFirstDrawnOffsetStatic; //fix overlaping if center item is comming
        // Distance at which an item reaches the back slot: 200 units with 3 visible items. The max
        // with 1 keeps it from being zero.
        float xMax = Z_OFFS_PER_ITEM*Math.max(mCtrl.qcfGetVisibleItemCount()-1, 1);
        // draw from the back to the front so nearer items overlap farther ones
        for( int i = Math.min(pos + itemOffs, mCtrl.qcfGetItemCount()-1); i>=pos; i--) {
            View itemView = mViewStore.obtainView(mSelected, i);

            // Alpha falls linearly from 255 at distance 0 to BACK_ALPHA * 255 at xMax: with xMax
            // 200, an item 100 units away gets about 179.
            int alpha = Math.round(interpolation(i * Z_OFFS_PER_ITEM - mZOffs, xMax, 255, BACK_ALPHA * 255));
            // Only an item already past the front (negative distance) goes above 255. It fades by
            // the fraction f instead, from 255 at f 0 to 0 at f 0.5; for example, f 0.25 gives
            // 128.
            if (alpha > 255) alpha = Math.round(interpolation((float) (f), 0.5f, 255,0)); //InterpolateFromZ to lowestZ
            p.setAlpha(alpha);

            // Scale runs from 1 at the front to BACK_SCALE at xMax, and x and y move the top-left
            // corner between the two slots the same way. Items farther than xMax extrapolate past
            // the back values.
            float scaleMultiple = interpolation(i * Z_OFFS_PER_ITEM - mZOffs, xMax, 1,
                    mMode==MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
            float x = interpolation(i*Z_OFFS_PER_ITEM - mZOffs,xMax,mFrontRect.left, mBackRect.left );

            float y = interpolation(i*Z_OFFS_PER_ITEM - mZOffs,xMax, mFrontRect.top, mBackRect.top);
            // Scaling all four edges of the already offset front rect scales its width and height;
            // offsetTo then replaces the scaled position.
            RectF dest = new RectF(mFrontRect);
            dest.left *= scaleMultiple;
            dest.top *= scaleMultiple;
            dest.right *= scaleMultiple;
            dest.bottom *= scaleMultiple;
            dest.offsetTo(x, y);

            // The cache is rebuilt when it is missing or recycled, so drawBitmap gets a live
            // bitmap.
            if(itemView.getDrawingCache()==null || itemView.getDrawingCache().isRecycled()) itemView.buildDrawingCache();
            Bitmap b = itemView.getDrawingCache();
            mDrawSrcRect.set(0, 0, b.getWidth(), b.getHeight());
            canvas.drawBitmap(b, mDrawSrcRect, dest, p);
        }
    }
    protected void postNextAnimRedraw(){
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centres mItemParent in the view using sizes from onMeasure, so the controller's views
        // are laid out at the front item's size.
        int parentL = (mWidth - mItemWidth) / 2;
        int parentT = (mHeight - mItemHeight) / 2;
        mItemParent.layout(parentL, parentT, parentL + mItemWidth , parentT + mItemHeight );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth(); mHeight = getMeasuredHeight();
        // A square view counts as portrait.
        if(mWidth > mHeight) mMode = MODE.LANDSCAPE;
        else mMode = MODE.PORTRAIT;

        mItemParent = new FrameLayout(getContext());
        switch (mMode){
            case PORTRAIT : {
                // Portrait example, 1000 x 2000: the box spans 150..850 by 200..1600, the item is
                // 700 x 1050, the front rect sits at (150, 550), and the back rect is 420 x 630 at
                // (290, 200).
                mBox.left = mWidth * PADDING_PORT_LEFT ;
                mBox.right  = mWidth* (1-PADDING_PORT_RIGHT) ;
                mBox.top  = mHeight * PADDING_PORT_TOP;
                mBox.bottom  = mHeight * (1-PADDING_PORT_BOTTOM);
                mItemWidth = Math.round( mBox.width() * FRONT_SIZE_W_PORT );
                mItemHeight = Math.round( mBox.height() * FRONT_SIZE_H_PORT );
                mFrontRect.set(0,0,mItemWidth, mItemHeight);
                mBackRect.set(0,0,mItemWidth, mItemHeight);
                mBackRect.left *= BACK_SCALE_PORT; mBackRect.top *= BACK_SCALE_PORT; mBackRect.right *= BACK_SCALE_PORT; mBackRect.bottom *= BACK_SCALE_PORT;
                mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2, mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
                break;
            }
            case LANDSCAPE: {
                mBox.left = mWidth * PADDING_LAND_LEFT ;
                mBox.right  = mWidth* (1-PADDING_LAND_RIGHT) ;
                mBox.top  = mHeight * PADDING_LAND_TOP;
                mBox.bottom  = mHeight * (1-PADDING_LAND_BOTTOM);
                mItemWidth = Math.round( mBox.width() * FRONT_SIZE_W_LAND );
                mItemHeight = Math.round( mBox.height() * FRONT_SIZE_H_LAND );
                mFrontRect.set(0,0,mItemWidth, mItemHeight);
                mBackRect.set(0,0,mItemWidth, mItemHeight);
                mBackRect.left *= BACK_SCALE_LAND; mBackRect.top *= BACK_SCALE_LAND; mBackRect.right *= BACK_SCALE_LAND; mBackRect.bottom *= BACK_SCALE_LAND;
                // Landscape puts the front slot at the box's bottom-left and the back slot at its
                // top-right, so items drift diagonally as they recede.
                mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);
                break;
            }
            default:throw new IllegalStateException();
        }
        // EXACTLY specs make each item view take the item size, whatever it would ask for.
        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
        mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture; otherwise onTouchEvent would return false for the
        // down event, and the rest of the gesture would not arrive here.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float prev = mZOffs;
        if (mMode == MODE.PORTRAIT) {
            // distanceY is the old position minus the new one, so dragging down 40 px in portrait
            // adds 20 units and brings later items toward the front.
            mZOffs -= distanceY * SCROLL_SPEED_MULT;
            if (mCtrl != null && mZOffs > (mCtrl.qcfGetItemCount()-1) * Z_OFFS_PER_ITEM) mZOffs = (mCtrl.qcfGetItemCount()-1) * Z_OFFS_PER_ITEM;
            if (mZOffs < 0)mZOffs = 0;
            if(prev!=mZOffs) postInvalidate();
        } else {
            // Landscape combines both axes at a quarter rate: a drag 40 px left and 40 px down
            // adds (40 + 40) * 0.5 / 2 = 20 units.
            mZOffs += (distanceX - distanceY) * SCROLL_SPEED_MULT / 2;
            // Clamping stops when the last item reaches the front; without a controller, only the
            // lower bound applies.
            if (mCtrl != null && mZOffs > (mCtrl.qcfGetItemCount()-1) * Z_OFFS_PER_ITEM) mZOffs = (mCtrl.qcfGetItemCount()-1) * Z_OFFS_PER_ITEM;
            if (mZOffs < 0) mZOffs = 0;
            // Redraws only when the clamped offset actually changed.
            if(prev!=mZOffs) postInvalidate();
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGest.onTouchEvent(event);
    }
    /**
     * Linear map: f 0 gives ys, f equal to fmax gives yd, and values past fmax extrapolate beyond
     * yd. fmax must not be zero.
     */
    protected float interpolation(float f, float fmax, float ys, float yd){
        return (ys-yd) * (fmax - f)/ fmax + yd;
    }
    protected void recalc(){
        if(mCtrl ==null ) return;
        int itemCount = mCtrl.qcfGetItemCount();
        mMaxScrollPx = itemCount * mScrollPxPerItem;

        // With 3 visible items out of 10, the pool holds 6 views, and up to 3 items (2 past
        // halfway) are drawn behind the front one.
        int cacheSize = Math.min(mCtrl.qcfGetVisibleItemCount()*2, mCtrl.qcfGetItemCount());
        // A new pool discards every view rendered for the previous controller.
        mViewStore = new ViewPool(cacheSize);
        mFirstDrawnOffsetTrans = mCtrl.qcfGetVisibleItemCount()*1; //fix overlaping if center item is comming
        mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans-1; //fix overlaping if center item is comming
    }

    public void setController(QueCoverController controller){
        mCtrl = controller;
        // recalc resizes the pool for the new counts before the redraw.
        recalc();
        invalidate();
    }
    public void setSelected(int selected){
        // Changes only later obtainView calls; the scroll offset stays where it is.
        mSelected = selected;
        invalidate();
    }
}
