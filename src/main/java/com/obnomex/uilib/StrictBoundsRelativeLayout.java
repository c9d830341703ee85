/*
 * Lets a RelativeLayout override the measure specs that its parent passes in. A nonzero strict
 * height always replaces the height spec. A nonzero strict width replaces the width spec only when
 * the parent's mode is not EXACTLY, and zero disables either override.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class StrictBoundsRelativeLayout extends RelativeLayout {

    /**
     * Both values are handed to super.onMeasure as complete measure specs, mode and size packed
     * together as MeasureSpec.makeMeasureSpec builds them, not as plain pixel sizes.
     */
    protected int mStrictWidth = 0;
    protected int mStrictHeight = 0;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidthMeasureSpec = widthMeasureSpec;
        if (mStrictWidth != 0)  {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // An exact width from the parent wins over the strict width; the height has no such
            // check.
            if (mode != MeasureSpec.EXACTLY) {
                newWidthMeasureSpec = mStrictWidth;
            }
        }

        int newHeightMeasureSpec = heightMeasureSpec;
        if (mStrictHeight != 0)  {
            newHeightMeasureSpec = mStrictHeight;
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

    /**
     * The setters request no layout, so a new value takes effect on the next measure pass.
     */
    public void setStrictHeight(int strictHeight) {
        mStrictHeight = strictHeight;
    }

    public void setStrictWidth(int strictWidth) {
        mStrictWidth = strictWidth;
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
