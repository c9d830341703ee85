/*
 * Shows a stack of navigation controllers in a popover dialog whose arrow background and window
 * position depend on Gravity flags given by the caller. The constructor stores the sizes and
 * gravity, builds the views through the overridable initInternalLayout, then pushes the first
 * controller into the NavigationViewContainer found in that layout. showFromAnchor turns the
 * anchor view's position into screen coordinates, makes the flags the window gravity, computes
 * clamped x and y offsets from the edges they name, and shows the dialog. Back presses unwind a
 * deeper stack to its root before the dialog's default handling runs.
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
import android.widget.RelativeLayout;

import com.obnomex.p4plib.R;

public class CloudDialog extends Dialog {

    /**
     * The controller stack shown inside the dialog; it is looked up only after initInternalLayout,
     * so it is still null while that method runs.
     */
    protected NavigationViewContainer viewFlipper;
    /**
     * Gravity flags chosen by the caller; they pick the arrow background and become the window
     * gravity, so the x and y offsets are measured from the edges these flags name.
     */
    protected int anchor = 0;
    /**
     * Pixel height for the main layout, or -1 to leave the height to the layout; every constructor
     * overwrites the initializer.
     */
    protected int fixedContentHeight = 0;
    /**
     * Pixel width, or -1; this class only stores it, and FloatingCloudDialog applies it to the
     * layout and to its placement.
     */
    protected int fixedContentWidth = -1;
    /**
     * Tag of the view the dialog was last shown from; null until showFromAnchor runs.
     */
    protected Object anchorTag;

    /**
     * Passes -1, so no fixed height is applied.
     */
    public CloudDialog(Context context, ViewContainter containter, int anchor) {
        this(context, containter, anchor, -1);
    }

    public CloudDialog(Context context, ViewContainter containter, int anchor, int fixedContentHeight) {
        this(context, containter, anchor, fixedContentHeight, -1);
    }

    public CloudDialog(Context context, ViewContainter containter, int anchor, int fixedContentHeight, int fixedContentWidth) {
        super(context, R.style.PopupWindowTheme);
        this.fixedContentHeight = fixedContentHeight;
        this.fixedContentWidth = fixedContentWidth;
        anchorTag = null;
        this.anchor = anchor;
        // Runs after the fields are assigned because this method and its overrides read anchor and
        // the fixed sizes, and before the lookup below because it inflates the layout that holds
        // the flipper.
        initInternalLayout();
        viewFlipper = (NavigationViewContainer) findViewById(R.id.CloudDialog_ViewFlipper);
        // The first controller goes in without animation, so its appear callbacks run
        // synchronously before the constructor returns.
        viewFlipper.pushViewController(containter, false);
    }

    public Object getAnchorTag() {
        return anchorTag;
    }

    /**
     * Inflates the layout and picks the arrow background from the anchor bits. Bottom-right and
     * top-right get corner arrows, any other top value gets a top arrow, and everything else,
     * including bottom-left and centered values, gets the bottom arrow.
     */
    protected void initInternalLayout() {
        setContentView(R.layout.cloud_dialog);

        FrameLayout containerLayout = (FrameLayout) findViewById(R.id.CloudDialog_ContentLayout);
        if ((anchor & Gravity.BOTTOM) == Gravity.BOTTOM && (anchor & Gravity.RIGHT) == Gravity.RIGHT) {
            containerLayout.setBackgroundResource(R.drawable.popover_arrow_bottom_right);
        } else if ((anchor & Gravity.TOP) == Gravity.TOP && (anchor & Gravity.RIGHT) == Gravity.RIGHT) {
            containerLayout.setBackgroundResource(R.drawable.popover_arrow_top_right);
        } else if ((anchor & Gravity.TOP) == Gravity.TOP) {
            containerLayout.setBackgroundResource(R.drawable.popover_arrow_top);
        } else {
            containerLayout.setBackgroundResource(R.drawable.popover_arrow_bottom);
        }

        if (fixedContentHeight != -1) {
            // Set exact height
            View mainLayout = findViewById(R.id.CloudDialog_MainLayout);
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.height = fixedContentHeight;
            mainLayout.setLayoutParams(params);

            // Pins the content frame to the top edge for TOP anchors and to the bottom edge
            // otherwise, the same edge the window offset is measured from for TOP and BOTTOM
            // gravity.
            RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();

            if (containerParams == null) {
                containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if ((anchor & Gravity.TOP) == Gravity.TOP) {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            containerLayout.setLayoutParams(containerParams);
        }
    }

    /**
     * Back first unwinds a stack deeper than one to its root, with animation; only when the root
     * alone is showing does Dialog's default back handling run. The controllers' own back handling
     * in NavigationViewContainer.onBackPressed is not consulted here.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getViewControllers().size() > 1) {
            viewFlipper.popToRootViewController(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * -1 selects the default vertical arrow offset from resources.
     */
    public void showFromAnchor(View anchor, Object parent) {
        showFromAnchor(anchor, parent, -1);
    }

    /**
     * Places the window relative to the anchor view and shows it. With BOTTOM gravity, y counts up
     * from the bottom edge. With RIGHT gravity, x counts in from the right edge. With neither bit
     * set, each offset is measured from the center.
     */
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

                // Converts the window-relative position into a screen position: an anchor at (40,
                // 120) inside a dialog whose decor sits at (200, 300) becomes (240, 420).
                anchorLocation[0] += parentDialogLocation[0];
                anchorLocation[1] += parentDialogLocation[1];
            }
        }

        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);

        int screenWidth = displayFrame.width();
        int screenHeight = displayFrame.height();
        // Adding left and top turns the sizes into the frame's right and bottom coordinates. For
        // example, a frame starting at top 60 with a height of 1860 gives screenHeight 1920, and
        // the clamps below use these far edges.
        screenWidth += displayFrame.left;
        screenHeight += displayFrame.top;

        getWindow().setGravity(this.anchor);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();

        // Calculate dialog location
        if (arrowOffsetY == -1) {
            // Only -1 means the default; any other value, including 0, is used as given.
            arrowOffsetY = (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_y);
        }

        if ((this.anchor & Gravity.BOTTOM) == Gravity.BOTTOM) {
            // The window's bottom edge ends arrowOffsetY pixels above the anchor's top. With
            // screenHeight 1920, anchor top 1700 and offset 20, y = 240. The result is clamped to
            // [0, screenHeight].
            wmlp.y = (screenHeight - anchorLocation[1]) + arrowOffsetY;
            if (wmlp.y < 0) {
                wmlp.y = 0;
            } else if (wmlp.y > screenHeight) {
                wmlp.y = screenHeight;
            }
        } else if ((this.anchor & Gravity.TOP) == Gravity.TOP) {
            // The window's top starts arrowOffsetY above the anchor's bottom: anchor top 300,
            // height 100 and offset 20 give y = 380.
            wmlp.y = anchorLocation[1] + anchor.getHeight() - arrowOffsetY;
            if (wmlp.y < 0) {
                wmlp.y = 0;
            } else if (wmlp.y > screenHeight) {
                wmlp.y = screenHeight;
            }
        } else {
            // Here y is an offset from the vertical center, and only a positive fixed height
            // counts as content height. With screenHeight 1920, contentHeight 400 and anchor top
            // 1000, y = 1000 - 960 - 200 = -160, inside the clamp range [-760, 760].
            int contentHeight = fixedContentHeight > 0 ? fixedContentHeight : 0;
            wmlp.y = anchorLocation[1] - (screenHeight / 2) - (contentHeight / 2);
            if (wmlp.y < contentHeight / 2 - screenHeight / 2) {
                wmlp.y = contentHeight / 2 - screenHeight / 2;
            } else if (wmlp.y > screenHeight / 2 - contentHeight / 2) {
                wmlp.y = screenHeight / 2 - contentHeight / 2;
            }
        }

        if ((this.anchor & Gravity.RIGHT) == Gravity.RIGHT) {
            // The window's right edge lands the arrow offset to the right of the anchor's center.
            // With screenWidth 1080, anchor left 900, width 100 and offset 30, x = 100, so the
            // right edge is at 980, against an anchor center of 950.
            wmlp.x = (screenWidth - anchorLocation[0]) - anchor.getWidth()/2 - (int) getContext().getResources().getDimension(R.dimen.cloud_dialog_arrow_offset_x);
            if (wmlp.x < 0) {
                wmlp.x = 0;
            } else if (wmlp.x > screenWidth) {
                wmlp.x = screenWidth;
            }
        } else if ((this.anchor & Gravity.LEFT) == Gravity.LEFT) {
            // The window's left edge lines up with the anchor's left edge.
            wmlp.x = anchorLocation[0];
            if (wmlp.x < 0) {
                wmlp.x = 0;
            } else if (wmlp.x > screenWidth) {
                wmlp.x = screenWidth;
            }
        } else {
            // x is the anchor center's offset from the display's horizontal center, clamped to
            // within half the display width less half the anchor width.
            wmlp.x = anchorLocation[0] - (screenWidth / 2) + (anchor.getWidth() / 2);
            if (wmlp.x < anchor.getWidth() / 2 - screenWidth / 2) {
                wmlp.x = anchor.getWidth() / 2 - screenWidth / 2;
            } else if (wmlp.x > screenWidth / 2 - anchor.getWidth() / 2) {
                wmlp.x = screenWidth / 2 - anchor.getWidth() / 2;
            }
        }

        getWindow().setAttributes(wmlp);

        // Pan mode shifts the window when the soft keyboard opens instead of resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        show();
    }

    public interface OnActionFinishedListener {
        void onCloudActionFinished();
    }


}
