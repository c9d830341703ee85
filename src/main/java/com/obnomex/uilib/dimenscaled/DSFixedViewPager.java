/*
 * Scales a FixedViewPager through a DimenScaler. Only the context and context-plus-attributes
 * constructors exist, each building mDS after the superclass and then applying scaled padding.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

public class DSFixedViewPager extends FixedViewPager{
    /**
     * Set in both constructors and used without a null check by onMeasure and
     * onConfigurationChanged.
     */
    protected DimenScaler mDS;

    public DSFixedViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
        mDS = DimenScaler.create(context , this, attrs);
        mDS.setupPaddingScaled(this);
    }

    public DSFixedViewPager(Context context) {
        super(context);
        mDS = DimenScaler.create(context , this);
        mDS.setupPaddingScaled(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mDS.updateConfiguration(getContext().getResources().getDisplayMetrics() , getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        widthMeasureSpec = mDS.setupWidthMeasureSpec(this,widthMeasureSpec);
        heightMeasureSpec = mDS.setupHeightMeasureSpec(this, heightMeasureSpec);
        // Called before super.onMeasure, so any change it makes to this view's layout params is
        // already in place when the superclass measures.
        mDS.setupLayoutParams(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
