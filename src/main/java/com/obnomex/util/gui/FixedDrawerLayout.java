/*
 * A DrawerLayout that remembers the last disallow-intercept request from its children. For touches
 * with more than one pointer, it clears that request for the duration of the dispatch. This lets
 * the layout's own intercept logic see multi-touch events even after a child has asked its parents
 * not to intercept.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class FixedDrawerLayout extends DrawerLayout
{
    /**
     * Copy of the last value passed to requestDisallowInterceptTouchEvent, recorded by the
     * override below.
     */
    private boolean mIsDisallowIntercept = false;

    public FixedDrawerLayout(Context context)
    {
        super(context);
    }

    /**
     * For multi-touch events, temporarily lifts a child's request to disallow
     * interception while the event is dispatched, then restores it.
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 && mIsDisallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            // The branch runs only while the flag is true, so setting it back to true restores the
            // child's request; this also writes true back into the field.
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Recorded before the value is passed up, so dispatchTouchEvent can tell whether a child's
        // request is in force.
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public FixedDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

}
