/*
 * Drives an androidx ViewPager whose pages are WebViews (or containers holding one), reusing views
 * that leave the screen through a queue and tracking which ones are shown. attach installs the
 * adapter as both adapter and page-change listener. instantiateItem takes a cached or new view and
 * fills it through the subclass's loadContentToView, while destroyItem blanks it, resets its
 * transforms and queues it for reuse. In looped mode the item count is multiplied and the pager
 * starts in a middle copy; onPageSelected jumps back from the outer ends, and onPageScrolled and
 * onPageSelected report cycle crossings through onLoopForward and onLoopBack. setPrimaryItem
 * records the current view, which dettach can keep so that the next instantiateItem re-adds it
 * unchanged.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class WebViewBasePagerAdapter extends PagerAdapter implements HtmlPagerAdapter {

    private final static boolean DBG                = false;
    private static final String TAG                 = "WebViewBasePagerAdapter";
    /**
     * Number of copies of the page set in looped mode; LOOP_START (50) is the copy the pager
     * starts in, so with 3 pages item 150 shows page 0 and 150 items lie before it.
     */
    private static final int LOOP_COUNT             = 100;
    private static final int LOOP_START             = LOOP_COUNT /2;
    public static final String EMPTY_PAGE_LOADED_URL = "about:blank";
    private ClickOnTouchListener mWebViewClickOnTouchListener;

    protected Queue<View>      mViewCache  = new LinkedList<View>();
    /**
     * Views currently added to the pager with their indices; membership is by view identity
     * through VisibleView.equals and hashCode, so the index does not matter for removal.
     */
    protected Set<VisibleView> mVisibleViews = new HashSet<WebViewBasePagerAdapter.VisibleView>();
    private boolean mLooped = false;
    protected ViewPager mPager;
    /**
     * Set only by setPrimaryItem, so getCurrentView and requestOpForVisibleViews must run after
     * the pager has chosen a primary item.
     */
    protected VisibleView mCurrView;
    /**
     * Holds the view that was current at dettach; instantiateItem re-adds it when the requested
     * position equals its stored index, and destroyItem keeps it out of the cache.
     */
    protected VisibleView mOnDetachedView;
    protected boolean mRetainWebViewScrollIfPossible = true;
    /**
     * The page requested in attach; setPrimaryItem sets the achieved flag when the pager position
     * it receives equals this value.
     */
    protected int mAttachRequestedPosition = -1;
    protected boolean mAttachRequestedPositionAchieved = false;
    /**
     * Latch so each scroll-driven loop callback fires once per boundary crossing; onPageScrolled
     * clears it on firing and re-arms it near the ends of a swipe.
     */
    private boolean mFireScrollLoop = true;
    private float mPrevScrollOffset = 0;
    private HtmlInterface mHtmlInterface;

    /**
     * Returns v itself if it is a WebView; otherwise it checks all direct children before
     * recursing into child groups in order, so a direct WebView child wins over one nested in an
     * earlier sibling. Returns null when none is found.
     */
    public static WebView findWebView(View v){
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) v;
            for (int i =0 ; i < vg.getChildCount();i++){
                View child = vg.getChildAt(i);
                if (child instanceof WebView) return (WebView) child;
            }
            for (int i =0 ; i < vg.getChildCount();i++){
                View child = vg.getChildAt(i);
                if (child instanceof ViewGroup) {
                    WebView childResult = findWebView(child);
                    if (childResult!=null) return childResult;
                }
            }
        }
        return null;
    }

    public WebViewBasePagerAdapter(HtmlInterface htmlInterface,boolean looped){
        this.mLooped = looped;
        mHtmlInterface = htmlInterface;
    }

    @Override
    public final int getCount() {
        if (mLooped){
            if (getPageCount() > 1) return LOOP_COUNT * getPageCount();
            else return getPageCount();
        } else {
            return getPageCount();
        }
    }

    @Override
    public final void attach(ViewPager pager, int pagePosition) {
        mPager = pager;
        mAttachRequestedPosition = pagePosition;
        mAttachRequestedPositionAchieved = false;
        if (pager.getAdapter() instanceof ViewPager.OnPageChangeListener ) {
        	mPager.removeOnPageChangeListener((ViewPager.OnPageChangeListener) mPager.getAdapter());
        }
        mPager.setAdapter(this);
        mPager.addOnPageChangeListener(this);
        if (getCount() > 1){
            mPager.setCurrentItem(mLooped ? (pagePosition + (getPageCount()*LOOP_START)) : pagePosition);
        }
   }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    /**
     * @return an empty instance of layout params that should be used by webView container
     */
    protected ViewPager.LayoutParams createBlankLayoutParams(){
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewPager.LayoutParams.MATCH_PARENT;
        lp.height = ViewPager.LayoutParams.MATCH_PARENT;
        lp.isDecor = false;
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    /**
     *
     * @param view - view the content is loaded into
     * @param position - page position whose content is loaded
     */
    protected abstract void loadContentToView(View view, int position);

    @Override
    public int getCurrPageIdx(){
        // Maps a looped pager item to its page, e.g. 151 % 3 = 1; requires getPageCount() > 0.
        return mPager.getCurrentItem() % getPageCount();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected View createAndConfigureView(ViewGroup parent){
        WebView wView = new WebView(parent.getContext());
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setAllowFileAccess(true);
        return wView;
    }

    public View getCurrentView(){
        return mCurrView.view;
    }

    @Override
    public final Object instantiateItem(ViewGroup parent, int position) {
        View v = null;
        int actualPosition = position % getPageCount();
        // Custom pages are decided by page index and bypass the cache and the visible set; the
        // parent argument passed here is null.
        if (isCustomItem(null,actualPosition)){
            return instantiateCustomItem(parent, position % getPageCount());
        }
        // The detached view is added back without reloading, so its loaded page and scroll
        // position stay as they were.
        if (mOnDetachedView!=null && mOnDetachedView.pageIdx == position){
            v = mOnDetachedView.getView();
            parent.addView(v,0);
            mOnDetachedView = null;
            return v;
        }
        if (mLooped){
            // A looped adapter reports fewer than 2 items only with a single page, so that view is
            // always created fresh.
            if (getCount() < 2){
                View wv = createAndConfigureView(parent);
                parent.addView(wv,0);
                loadContentToView(wv,position);
                mVisibleViews.add(new VisibleView(wv, position));
                return wv;
            } else {
                if (mViewCache.size()>0){
                    v = mViewCache.poll();
                    // Layout params were replaced in destroyItem, so a fresh layout pass is
                    // requested for the reused view.
                    v.requestLayout();
                }
                if (v == null){
                    v = createAndConfigureView(parent);
                }
                parent.addView(v, 0);
                // Both loading and the visible set use the page index, not the pager position,
                // e.g. item 151 loads page 1.
                loadContentToView(v, position % getPageCount());
                mVisibleViews.add(new VisibleView(v, position % getPageCount()));
                return v;
            }
        } else {
            // Without looping, pager positions equal page indices.
            if (mViewCache.size() > 0) {
                v = mViewCache.poll();
            } else {
                v = createAndConfigureView(parent);
            }
            parent.addView(v, 0);
            loadContentToView(v, position);
            v.postInvalidate();
            mVisibleViews.add(new VisibleView(v, position));
            return v;
        }
    }

    /**
     *
     * @param parent
     * @param position specified as pageIdx
     * @return true if the item is created and destroyed by instantiateCustomItem() / destroyCustomItem()
     * of a custom subclass adapter
     */
    public boolean isCustomItem(View parent, int position){
        return false;
    }
    public Object instantiateCustomItem(ViewGroup parent, int pageIdx){
        return new View(parent.getContext());
    }
    public void destroyCustomItem(ViewGroup parent, int pageIdx, Object object){

    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        View view = (View) object;
        if (isCustomItem(view,position % getPageCount())){
            destroyCustomItem(parent,position % getPageCount(),object);
            return;
        } else {
            parent.removeView(view);
            // A kept detached view is only taken off the parent; it stays out of the cache and the
            // visible set so that instantiateItem can re-add it.
            if (mOnDetachedView!=null && mOnDetachedView.getView() == view){
                return;
            }
            // wrap the view so the lookup uses VisibleView's equals/hashCode
            mVisibleViews.remove(new VisibleView(view, -1));
            WebView wv = findWebView(view);
            // Stopping and loading about:blank leaves a recycled view holding no earlier page
            // before loadContentToView fills it again.
            if (wv!=null) {
                wv.stopLoading();
                wv.loadUrl(EMPTY_PAGE_LOADED_URL);
            }
            view.destroyDrawingCache();
            // Resetting size, translation and alpha lets a reused view start full-size,
            // untranslated and opaque.
            view.setLayoutParams(createBlankLayoutParams());
            view.setTranslationX(0);
            view.setTranslationY(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setTranslationZ(0);
            }
            view.setAlpha(1);
            mViewCache.offer(view);
        }
    }

    /**
     * Should be reinvoke when view data that is already loaded to html pages should be reloaded
     */
    @Override
    public void requestReloadVisiblePages(){
        // Reloads every shown view with its stored index; in looped mode that index is already the
        // page index.
        for (VisibleView v:mVisibleViews){
            loadContentToView(v.view,v.pageIdx );
        }
    }

    /**
     * destroy expired cached data
     */
    @Override
    public void destroyCache(){
        // Destroys only queued views, never shown ones; any Throwable is printed and the queue is
        // still cleared.
        WebView wv = null;
        try {

            for (View cached : mViewCache) {
                wv = findWebView(cached);
                if (wv!=null) {
			        wv.stopLoading();
			        wv.onPause();
			        wv.destroy();
                }
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
        mViewCache.clear();
    }

    public void requestOpForVisibleViews(ViewOp viewop){
        // isSelected is true only for the entry whose view is the current primary view.
        if (viewop == null) return;
        for (VisibleView v:mVisibleViews){
            viewop.doFor(v, v.view == mCurrView.view);
        }
    }

    @Override
    public void dettach(ViewPager pager) {
        // Only records the current view; the adapter and the listener stay registered on the
        // pager.
        if (this.mRetainWebViewScrollIfPossible){
            mOnDetachedView = mCurrView;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // Direction is inferred from the change against the previous offset; a previous offset of
        // 0 counts as neither direction.
        if (mLooped){
            boolean scrollingForward = mPrevScrollOffset != 0 && mPrevScrollOffset < positionOffset ? true:false;
            boolean scrollingBackward = mPrevScrollOffset != 0 && mPrevScrollOffset > positionOffset ? true:false;
            // With 3 pages this is item 149; an offset between 0.5 and 0.8 while moving backward
            // means the drag from 150 is crossing back into the previous cycle.
            if (position == getPageCount() * LOOP_START - 1){
                if (positionOffset < 0.8f && positionOffset > 0.5f && scrollingBackward){
                    if (mFireScrollLoop) onLoopBack(false);
                    mFireScrollLoop = false;
                }
            } else if (position == getPageCount() * LOOP_START + getPageCount() - 1){
                if (positionOffset > 0.2f && positionOffset < 0.5f && scrollingForward){
                    if (mFireScrollLoop) onLoopForward(false);
                    mFireScrollLoop = false;
                }
            }
            this.mPrevScrollOffset = positionOffset;
            // Re-arms the latch once a swipe nears its end, past 0.8 forward or below 0.2
            // backward.
            if (positionOffset > 0.8f && scrollingForward
                    ||
                    (positionOffset < 0.2f && scrollingBackward)){
                mFireScrollLoop = true;
            }
        }
    }

    public void onLoopForward(boolean scrolled){
        Log.i(TAG,"onLoopForward( " + scrolled + " )");
    }

    public void onLoopBack(boolean scrolled){
        Log.i(TAG,"onLoopBack( " + scrolled + " )");
    }

    @Override
    public void onPageSelected(int position) {
        if (mLooped){
            int count = getCount();
            if (position == 0) {
                mPager.setCurrentItem(getPageCount() * LOOP_START, false);
            } else if (position == count - 1) {
                mPager.setCurrentItem(getPageCount() * LOOP_START - 1, false);
            } else if (position == getPageCount() * LOOP_START - 1){
                onLoopBack(true);
            } else if (position == getPageCount() * LOOP_START + getPageCount() ){
                onLoopForward(true);
            }
        }

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object){
        super.setPrimaryItem(container, position, object);
        mCurrView = new VisibleView((View) object,position);
        ((View) object).postInvalidateDelayed(80);
        container.postInvalidateDelayed(100);
        if (position == mAttachRequestedPosition){
            mAttachRequestedPositionAchieved = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean fontSizeAdjustEnabled(int position){
        return false;
    }

    @Override
    public boolean incFontSize(){
        return false;
    }

    @Override
    public boolean decFontSize(){
        return false;
    }

    @Override
    public int getFontSizeAdjustCurrLvl(){
        return 0;
    }

    @Override
    public int getFontSizeAdjustLvlCount(){
        return 0;
    }

    @Override
    public boolean printPageEnabled(int position){
        return false;
    }

    @Override
    public boolean printPage(int position){
        return false;
    }

    @Override
    public boolean bookmarksEnabled(int position){
        return false;
    }

    @Override
    public boolean isBookmarked(int pageIdx){
        return false;
    }

    @Override
    public void setBookmark(int pageIdx, boolean val){

    }

    @Override
    public boolean sharePageEnabled(int pageIdx){
        return false;
    }

    @Override
    public boolean sharePage(int pageIdx){
        return false;
    }

    @Override
    public boolean speechEnabled(int pageIdx){
        return false;
    }

    @Override
    public String getSpeechTextData(int pageIdx){
        return null;
    }

    /**
     * click/tap is caught
     */
    protected void onWebViewClick() {

    }

    /**
     * One listener is created lazily and shared by all WebViews; its touchSlop initializer needs
     * getHtmlInterface().getHtmlReaderActivity() at that moment.
     */
    protected void attachWebViewClickOnTouchListener(WebView wView) {
        if (mWebViewClickOnTouchListener == null) mWebViewClickOnTouchListener = new ClickOnTouchListener();
        wView.setOnTouchListener(mWebViewClickOnTouchListener);
    }

    @Override
    public HtmlInterface getHtmlInterface() {
        return mHtmlInterface;
    }

    /**
     * Listens for touch events to determine if a click on the web view should be reported.
     */
    private class ClickOnTouchListener implements View.OnTouchListener {

        private static final int TOUCH_STATE_REST = 0;
        private static final int TOUCH_STATE_FIRST_TOUCH = 1;
        private static final int TOUCH_STATE_GESTURE = 2;
        private static final int TOUCH_STATE_BEYOND_GESTURE = 3;

        /**
         * DOWN from rest starts a possible tap; a move beyond touchSlop turns it into a gesture,
         * and any other action, such as a second pointer, marks it beyond a gesture. Only UP while
         * still in the first-touch state calls onWebViewClick, and UP or CANCEL always returns to
         * rest.
         */
        private int touchState = TOUCH_STATE_REST;
        float downX = 0;
        float downY = 0;
        // Distance a touch can wander before we think the user is scrolling in pixels
        final float touchSlop = ViewConfiguration.get(getHtmlInterface().getHtmlReaderActivity()).getScaledTouchSlop();

        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = evt.getX();
                    downY = evt.getY();
                    if (touchState == TOUCH_STATE_REST) {
                        touchState = TOUCH_STATE_FIRST_TOUCH;
                    } else {
                        touchState = TOUCH_STATE_BEYOND_GESTURE;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (touchState == TOUCH_STATE_FIRST_TOUCH || touchState == TOUCH_STATE_GESTURE) {
                        float x = evt.getX();
                        float y = evt.getY();

                        float diffY = Math.abs(y - downY);
                        float diffX = Math.abs(x - downX);
                        if (diffX > touchSlop || diffY > touchSlop) {
                            touchState = TOUCH_STATE_GESTURE;
                        }
                    } else {
                        touchState = TOUCH_STATE_BEYOND_GESTURE;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (touchState == TOUCH_STATE_FIRST_TOUCH) {
                        touchState = TOUCH_STATE_REST;
                        onWebViewClick();
                    } else if (touchState == TOUCH_STATE_GESTURE) {
                        touchState = TOUCH_STATE_REST;
                    } else {
                        touchState = TOUCH_STATE_REST;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    touchState = TOUCH_STATE_REST;
                    break;
                }
                default: {
                    touchState = TOUCH_STATE_BEYOND_GESTURE;
                    break;
                }
            }
            // return false so the event will continue on to the browser. We just
            // monitor the events as a side channel and take action.
            return false;
        }
    }

    /**
     * Pairs a shown view with its index; equals also matches a bare View by identity, and hashCode
     * follows the view, so set membership ignores the index.
     */
    protected class VisibleView {

        View view;
        int pageIdx;

        protected VisibleView(View view, int idx){
            this.view = view;
            this.pageIdx = idx;
        }

        public int getPageIdx() {
            return pageIdx;
        }

        public View getView(){
            return view;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof VisibleView && view != null){
                return view == ((VisibleView)obj).view;
            }
            if (obj instanceof View) return view ==obj;
            return false;
        }

        @Override
        public int hashCode() {
            return view.hashCode();
        }
    }

    /**
     * Callback for requestOpForVisibleViews; as an inner class each instance needs an enclosing
     * adapter.
     */
    public abstract class ViewOp {

        public abstract void doFor(VisibleView view,boolean isSelected);
    }
}
