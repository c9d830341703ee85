/*
 * Provides a borderless, transparent text field that can receive keyboard input while its touch
 * handling and drawing are overridden to do nothing.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

// Transparent text field that only takes keyboard input: it draws nothing and ignores touches.
class InvisibleEditText extends AppCompatEditText {
    public InvisibleEditText(Context context) {
        super(context);
        setBackgroundColor(0);
        // Stops the soft keyboard from opening its full-screen extracted editor, which would
        // otherwise show the hidden field's text.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onDrawForeground(Canvas canvas) {

    }

    @Override
    protected void onDraw(Canvas canvas) {}
}
