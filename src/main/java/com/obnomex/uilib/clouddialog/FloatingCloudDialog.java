/*
 * Popover variant whose arrow is a separate image that moves sideways to point at the anchor's
 * center while the window stays inside the display. Its initInternalLayout runs inside the
 * superclass constructor. There it applies the fixed width and height, reduces the gravity to
 * bottom-left or top-left, and stacks the arrow below or above the content. showFromAnchor
 * computes both offsets from the left edge and the chosen vertical edge, then hands the arrow's
 * left margin to afterWindowLayout just before show().
 */
package com.obnomex.uilib.clouddialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class FloatingCloudDialog extends CloudDialog {

    /**
     * Assigned during the superclass constructor through initInternalLayout. It must stay without
     * an initializer, because Java runs field initializers after super() returns, and an
     * initializer would overwrite the value.
     */
    private ImageView arrowImageView;

    /**
     * Passes -1 as the height; the width also stays -1 from the superclass constructor chain.
     */
    public FloatingCloudDialog(Context context, ViewContainter containter, int anchor) {
        super(context, containter, anchor, -1);
    }

    /**
     * Takes width before height, the reverse of the superclass order, and swaps them when
     * forwarding.
     */
    public FloatingCloudDialog(Context context, ViewContainter containter, int anchor, int fixedContentWidth, int fixedContentHeight) {
        super(context, containter, anchor, fixedContentHeight, fixedContentWidth);
    }

    /**
     * Aligns the arrow's left edge with the content frame and then shifts it right by the computed
     * margin; showFromAnchor calls this before show().
     */
    protected void afterWindowLayout(int arrowLeftMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_LEFT, R.id.CloudDialog_ContentLayout);
        params.leftMargin = arrowLeftMargin;
        arrowImageView.setLayoutParams(params);
    }

    @Override
    protected void initInternalLayout() {
        setContentView(R.layout.floating_cloud_dialog);

        FrameLayout containerLayout = (FrameLayout) findViewById(R.id.CloudDialog_ContentLayout);
        // Width and height are applied independently; either may be -1 to leave that dimension to
        // the layout.
        if (fixedContentWidth != -1) {
            View mainLayout = findViewById(R.id.CloudDialog_MainLayout);
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.width = fixedContentWidth;
            mainLayout.setLayoutParams(params);
        }
        if (fixedContentHeight != -1) {
            // set exact height
            View mainLayout = findViewById(R.id.CloudDialog_MainLayout);
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.height = fixedContentHeight;
            mainLayout.setLayoutParams(params);
        }

        // Any BOTTOM value becomes BOTTOM|LEFT and everything else becomes TOP|LEFT. Later code
        // therefore handles only two vertical cases, and x is always measured from the left edge.
        anchor = (anchor & Gravity.BOTTOM) == Gravity.BOTTOM ? (Gravity.BOTTOM | Gravity.LEFT) : (Gravity.TOP | Gravity.LEFT);
        arrowImageView = (ImageView) findViewById(R.id.CloudDialog_ArrowImageView);
        // A bottom anchor gets a down arrow laid out under the content. Otherwise an up arrow
        // comes first and the content frame is laid out below it. Both cases use the same vertical
        // margin.
        if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
            arrowImageView.setImageResource(R.drawable.popover_arrow_down);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowImageView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ContentLayout);
            params.topMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.floating_cloud_dialog_arrow_margin_vertical);
            arrowImageView.setLayoutParams(params);
        } else {
            arrowImageView.setImageResource(R.drawable.popover_arrow_up);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.CloudDialog_ArrowImageView);
            params.topMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.floating_cloud_dialog_arrow_margin_vertical);
            containerLayout.setLayoutParams(params);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void showFromAnchor(View anchor, Object parent, int arrowOffsetY) {
        anchorTag = anchor.getTag();
        int anchorLocation[] = new int[2];
        anchor.getLocationInWindow(anchorLocation);

        if (parent instanceof Dialog) {
            // The anchor may live inside another dialog; offset by that dialog's position on screen
            Dialog dialogParent = (Dialog) parent;
            dialogParent.onWindowAttributesChanged(dialogParent.getWindow().getAttributes());
            View parentDecorView = dialogParent.getWindow().getDecorView();
            if (parentDecorView != null) {
                int parentDialogLocation[] = new int[2];
                parentDecorView.getLocationOnScreen(parentDialogLocation);

                // Same window-to-screen conversion as in CloudDialog.
                anchorLocation[0] += parentDialogLocation[0];
                anchorLocation[1] += parentDialogLocation[1];
            }
        }

        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);

        int screenWidth = displayFrame.width();
        int screenHeight = displayFrame.height();
        screenWidth += displayFrame.left;
        screenHeight += displayFrame.top;

        getWindow().setGravity(this.anchor);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();

        // Calculate dialog location
        int defaultArrowOffsetY = arrowOffsetY == -1 ? (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y) : arrowOffsetY;
        arrowOffsetY = defaultArrowOffsetY + displayFrame.top;

        // After the gravity reduction only two cases remain. BOTTOM ends the window arrowOffsetY
        // above the anchor's top, and TOP starts it arrowOffsetY above the anchor's bottom; both
        // are clamped to [0, screenHeight].
        if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
            wmlp.y = (screenHeight - anchorLocation[1]) + arrowOffsetY;
            if (wmlp.y < 0) {
                wmlp.y = 0;
            } else if (wmlp.y > screenHeight) {
                wmlp.y = screenHeight;
            }
        } else {
            wmlp.y = anchorLocation[1] + anchor.getHeight() - arrowOffsetY;
            if (wmlp.y < 0) {
                wmlp.y = 0;
            } else if (wmlp.y > screenHeight) {
                wmlp.y = screenHeight;
            }
        }

        int arrowPaddingHorizontal = (int) getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_padding_horizontal);
        // A width of -1 falls back to the standard dialog width, so the horizontal math always has
        // a real size.
        int contentWidth = fixedContentWidth == -1 ? (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_width) : fixedContentWidth;
        int margin = (int) getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_margin);

        int arrowHalfWidth = (int) getContext().getResources().getDimension(R.dimen.floating_cloud_dialog_arrow_width) / 2;
        int anchorCenterX = (anchorLocation[0]) + (anchor.getWidth() / 2);
        // Arrow margin for a window centered on the anchor. In all three branches below, margin
        // plus arrowHalfWidth plus this value equals the anchor center's distance from the
        // window's left edge.
        int arrowRelativeLocation = contentWidth / 2 - arrowHalfWidth - margin;
        // Left overflow: the window is pinned at x = 0 and the arrow moves left by the overflow.
        // With contentWidth 600, anchor center 200, half arrow 20 and margin 10, the base of 270
        // becomes 170.
        if ((anchorCenterX - (contentWidth/2)) < 0) {
            wmlp.x = 0;
            arrowRelativeLocation += anchorCenterX - (contentWidth/2);

        } else if ((anchorCenterX - (contentWidth/2)) + contentWidth > screenWidth) {
            arrowRelativeLocation += ((anchorCenterX - (contentWidth/2)) + contentWidth) - screenWidth;
            wmlp.x = (screenWidth - contentWidth);
        } else {
            wmlp.x = (anchorCenterX - (contentWidth/2));
        }

        getWindow().setAttributes(wmlp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        afterWindowLayout(arrowRelativeLocation);

        show();
    }
}
