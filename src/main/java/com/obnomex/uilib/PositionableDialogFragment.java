package com.obnomex.uilib;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialogFragment;

/** Dialog fragment whose window is placed at a given position (in the window frame of an anchor view) and width. */
public class PositionableDialogFragment extends AppCompatDialogFragment {

    protected int mGravity = Gravity.CENTER;
    protected int mPositionX;
    protected int mPositionY;
    protected int mWidth = WindowManager.LayoutParams.WRAP_CONTENT;

    /** on smartphones the popup is shown as a drop down without dimming the screen behind it */
    public boolean isSmartphone() {
        // Rotation does not change smallestScreenWidthDp, so a device is treated the same way in
        // portrait and landscape.
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** query for dialog hidden or killed. Valid for checking before dealing with UI */
    public boolean canHandleUIEvent() {
        // This is false once the fragment is paused, and also false while it is being removed,
        // even if it is still resumed.
        return isResumed() && !isRemoving();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /** @param x position relative to the visible window frame of the anchor */
    public void setPositionX(int x, View anchor) {
        // The value is clamped into 0..width of the visible frame. For example, x = -20 gives 0.
        mPositionX = Math.max(0, Math.min(x, getVisibleFrame(anchor).width()));
    }

    /** @param y position on screen, converted into the visible window frame of the anchor */
    public void setPositionY(int y, View anchor) {
        Rect frame = getVisibleFrame(anchor);
        // The screen y is first made relative to the frame top and then clamped. For example, y
        // 300 with top 75 gives 225.
        mPositionY = Math.max(0, Math.min(y - frame.top, frame.height()));
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    protected Rect getVisibleFrame(View anchor) {
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        return frame;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If there is no dialog window there is nothing to place, and the stored values stay
        // unused.
        if (getDialog() == null || getDialog().getWindow() == null) return;

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The values are applied on every start, so setters called before showing take effect.
        params.gravity = mGravity;
        params.x = mPositionX;
        params.y = mPositionY;
        params.width = mWidth;
        window.setAttributes(params);
        if (isSmartphone()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
