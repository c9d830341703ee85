/*
 * A TextView that applies a typeface loaded from the asset path in the cf_fontPath layout
 * attribute. Each constructor calls its superclass constructor first and then sets the typeface
 * only if the lookup returns one. The four-argument constructor mirrors the defStyleRes variant
 * that TextView added at API level 21.
 */
package com.obnomex.util.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);

        Typeface f = getCustomTypeface(context, null);
        if (f != null) {
            setTypeface(f);
        }
    }

    /**
     * No attributes or no cf_fontPath gives null, so the constructors keep the inherited typeface.
     * The TypedArray is recycled once the string has been read.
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

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface f = getCustomTypeface(context, attrs);
        if (f != null) {
            setTypeface(f);
        }
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface f = getCustomTypeface(context, attrs);
        if (f != null) {
            setTypeface(f);
        }
    }

    /**
     * TargetApi only suppresses the lint warning; the super constructor exists only from API 21,
     * so call this only on those platforms.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Typeface f = getCustomTypeface(context, attrs);
        if (f != null) {
            setTypeface(f);
        }
    }
}
