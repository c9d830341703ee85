package com.obnomex.epaper.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout whose drawers may take the full width and which lets the drawer content
 * handle the back key before the drawer gets closed.
 */
public class FullDrawerLayout extends DrawerLayout {

    public interface DrawerBackListener {
        boolean handleBackPressed();
    }

    private DrawerBackListener mBackListener;

    public FullDrawerLayout(Context context) {
        super(context);
    }

    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBackListener(DrawerBackListener listener) {
        mBackListener = listener;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The listener gets the back key first, and DrawerLayout closes the drawer only if the
        // listener declines.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackListener != null && mBackListener.handleBackPressed()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // DrawerLayout keeps a margin free next to the drawers, measure them again without it
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The content view has no gravity, so only the drawers are measured again.
            if (child.getVisibility() == GONE || lp.gravity == Gravity.NO_GRAVITY) {
                continue;
            }
            // Only the child's own margins are subtracted, so a MATCH_PARENT drawer gets the full
            // width.
            child.measure(getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height));
        }
    }
}
