/*
 * An edit text that applies a typeface loaded from an asset path given in the cf_fontPath layout
 * attribute. Each constructor first lets the superclass initialise, then looks up that path. It
 * sets the typeface only when a font comes back; otherwise the inherited typeface stays.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(Context context) {
        super(context);

        Typeface f = getCustomTypeface(context, null);
        if (f != null) {
            setTypeface(f);
        }
    }

    /**
     * Reads cf_fontPath from the View styleable. It returns null when there are no attributes, as
     * in the code-only constructor, or when no path is set. The TypedArray is recycled right after
     * reading because it is a pooled resource.
     */
    private Typeface getCustomTypeface(Context context, AttributeSet attrs){
        String fontPath = null;
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
            fontPath = array.getString(R.styleable.View_cf_fontPath);
            array.recycle();
        }

        if (fontPath == null) return null;

        return TextUtils.getFontFromAsset(context, fontPath);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface f = getCustomTypeface(context, attrs);
        if (f != null) {
            setTypeface(f);
        }
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface f = getCustomTypeface(context, attrs);
        if (f != null) {
            setTypeface(f);
        }
    }
}
