package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager made vertical by swapping touch coordinates and moving pages on the Y axis.
 */
public class VerticalViewPager extends ViewPager {

    private int interceptedMoveEvents = 0;

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private boolean forcedIntercepted(boolean intercepted, MotionEvent ev) {
        if (intercepted) {
            interceptedMoveEvents = 0;
            return intercepted;
        }
        if (!intercepted && ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            interceptedMoveEvents++;
            if (interceptedMoveEvents > 2) {
                interceptedMoveEvents = 0;
                return true;
            }
        }
        return false;
    }

    // OUR CUSTOM PAGE TRANSFORMER
    private class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View pg, float pos) {
            // Only pages within one page of the current one are shown; the rest are hidden.
            if (pos < -1f)
                pg.setAlpha(0f);
            else if (pos <= 1f) {

                // Counteract the default horizontal slide
                pg.setAlpha(1f);
                // Cancels ViewPager's horizontal offset of pos times width, then offsets
                // vertically instead. At pos -0.5 with height 800 the page sits 400px up.
                pg.setTranslationX(pg.getWidth() * -pos);

                // We tell it also to scroll vertically by pos * height
                float yPos = pos * pg.getHeight();
                pg.setTranslationY(yPos);
            }
            else
                pg.setAlpha(0f);
        }
    }

    // BUILD THE VIEW PAGER
    private void init() {

        // Set the custom Transformer
        setPageTransformer(true, new VerticalPageTransformer());

        // Getting rid of a possible overscroll effect
        setOverScrollMode(OVER_SCROLL_NEVER);

    }

    // REVERSE X & Y ON TOUCH EVENTS
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Maps each coordinate proportionally onto the other axis. In a 400x800 view, (100, 600)
        // becomes (300, 200).
        float newX = (ev.getY()/height) * width;
        float newY = (ev.getX()/width) * height;

        ev.setLocation(newX, newY);
        return ev;
    }

    // TOUCH EVENT HANDLERS
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The swap edits the event in place and undoes itself: (300, 200) maps back to (100, 600).
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));

        // swap back so the event keeps its original coordinates
        swapXY(ev);

        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is left swapped after this call.
        return super.onTouchEvent(swapXY(ev));
    }

}
