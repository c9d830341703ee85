package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnomex.p4p.App;

/** Renders a text into a bitmap, laid out by a TextView layout at a given width. */
public class TextImageRenderer {

    protected final int mLayoutId;
    protected int mWidth;
    protected TextView mTextView;

    protected TextImageRenderer(int layoutId) {
        mLayoutId = layoutId;
    }

    public static Builder withLayout(int layoutId) {
        return new Builder(layoutId);
    }

    public static class Builder {
        private final int mLayoutId;

        private Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public TextImageRenderer create() {
            return new TextImageRenderer(mLayoutId);
        }
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /** @return the text (may contain HTML) rendered at the set width, null if there is nothing to draw */
    public Bitmap createBitmapWithText(String text) {
        if (mTextView == null) {
            // The view is inflated on first use and reused for every later text.
            mTextView = (TextView) LayoutInflater.from(App.get()).inflate(mLayoutId, null);
        }
        mTextView.setText(Html.fromHtml(text));
        // The width is forced and the height grows to fit the text. If setWidth was never called,
        // the measured width is 0 and null is returned.
        mTextView.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = mTextView.getMeasuredWidth();
        int h = mTextView.getMeasuredHeight();
        // Bitmap.createBitmap throws for a zero size.
        if (w <= 0 || h <= 0) return null;

        // The view has no parent to lay it out, so this must run before draw().
        mTextView.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mTextView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
