package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obnomex.epaper.R;
import com.obnomex.util.gui.PageControl;

/**
 * Row of page dots for a PagedLinearLayoutManager, the dot of the current page is lit.
 */
public class PageControlLayout extends LinearLayout implements PagedLinearLayoutManager.OnPageChangedListener, PageControl.PageControlDelegate {

    private PagedLinearLayoutManager mLayoutManager;
    private PageControl mPageControl;

    public PageControlLayout(Context context) {
        super(context);
    }

    public PageControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachToLayoutManager(PagedLinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        // Replaces any listener set on the manager before.
        mLayoutManager.setOnPageChangedListener(this);
    }

    @Override
    public void onCurrentPageChanged(int currentPage) {
        if (mPageControl != null) {
            mPageControl.select(currentPage, false);
        }
    }

    @Override
    public void onPageCountChanged(int pageCount) {
        // A new control is built only when the page count changes, and the current page is then
        // selected again.
        if (mPageControl == null || mPageControl.getCount() != pageCount) {
            mPageControl = new PageControl(this, this, pageCount);
            mPageControl.select(mLayoutManager.getCurrentPage(), false);
        }
    }

    @Override
    public View onPageControlRequestItemView(int position) {
        // 8dp in pixels: at density 2.0 a dot is 16 px, with 8 px margins on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);

        // the selected page's dot is disabled by PageControl
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        // The first matching state wins, so a disabled dot is colorPrimary and all other dots are
        // light gray.
        dot.setColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { ContextCompat.getColor(getContext(), R.color.colorPrimary), Color.LTGRAY }));

        View item = new View(getContext());
        item.setBackground(dot);
        LayoutParams lp = new LayoutParams(size, size);
        lp.setMargins(size / 2, 0, size / 2, 0);
        item.setLayoutParams(lp);
        return item;
    }

    @Override
    public void onPageControlPageSelect(int position) {
        // Scrolls to the first item of the tapped page.
        mLayoutManager.scrollToPosition(mLayoutManager.getFirstPositionInPage(position));
    }
}
