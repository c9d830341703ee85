/*
 * Recolors an image through a color filter picked from a ColorStateList attribute each time the
 * view's drawable state changes. The list is read once by the constructors that take attributes;
 * the one-argument constructor reads none.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obnomex.p4plib.R;

public class TintableImageView extends AppCompatImageView {
    /**
     * Null when the attribute is absent or the one-argument constructor was used, and then no
     * filter is ever set.
     */
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        tint = a.getColorStateList(R.styleable.TintableImageView_tintColorStateList);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list is applied, because updateTintColor runs nowhere else.
        if (tint != null && tint.isStateful()) {
            updateTintColor();
        }
    }

    /**
     * Applies the tint color matching the current drawable state as a color filter.
     */
    private void updateTintColor() {
        // Falls back to color 0 when no state in the list matches.
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }
}
