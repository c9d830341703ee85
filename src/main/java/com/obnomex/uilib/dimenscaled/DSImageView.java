/*
 * Lets a plain ImageView take its padding and measure specs from a DimenScaler. Constructors build
 * mDS once, after the superclass constructor, from the context, the view and any XML attributes,
 * and apply scaled padding. onMeasure swaps in the specs mDS returns before ImageView measures.
 * onConfigurationChanged hands mDS the latest display metrics and configuration.
 */
package com.obnomex.uilib.dimenscaled;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.DimenScaler;

public class DSImageView extends ImageView{
    /**
     * Assigned only after super returns, so it is non-null once any constructor completes.
     */
    protected DimenScaler mDS;

    @TargetApi(21)
    public DSImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mDS = DimenScaler.create(context , this, attrs);
        mDS.setupPaddingScaled(this);
    }

    public DSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDS = DimenScaler.create(context , this, attrs);
        mDS.setupPaddingScaled(this);
    }

    public DSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDS = DimenScaler.create(context , this, attrs);
        mDS.setupPaddingScaled(this);
    }

    public DSImageView(Context context) {
        super(context);
        mDS = DimenScaler.create(context, this);
        mDS.setupPaddingScaled(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mDS.updateConfiguration(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // ImageView sizes the drawable against these returned specs instead of the parent's.
        widthMeasureSpec = mDS.setupWidthMeasureSpec(this,widthMeasureSpec);
        heightMeasureSpec = mDS.setupHeightMeasureSpec(this, heightMeasureSpec);
        mDS.setupLayoutParams(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
