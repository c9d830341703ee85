/*
 * Lays out a fixed number of columns per page and derives each column's width from the page width,
 * the reverse of the base class. Constructors store the count and mark the width stale, and
 * calculateColumns recomputes it when the laid-out width changes.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.R;

public class PagedWrapLinearLayoutManager extends PagedLinearLayoutManager {

    public PagedWrapLinearLayoutManager(Context context, int columnsCount) {
        super(context, -1);

        mColumnsCount = columnsCount;
        mColumnWidthChanged = true;
        requestLayout();
    }

    @Override
    protected boolean shouldSkipLayoutChildren(RecyclerView.State state) {
        // Layout also runs during the measure pass, which the base class skips.
        return false;
    }

    @Override
    protected void calculateColumns() {
        if (mColumnWidthChanged || mPageWidth != mLayoutedWidth) {
            if (mColumnsCount > 0 && mPageWidth > 0) {

                // The smaller horizontal padding, or the larger one if either is zero, becomes the
                // gap between columns.
                int decoratorOffset = Math.min(getPaddingRight(), getPaddingLeft());
                if (decoratorOffset == 0) {
                    // Fall back to the larger padding when one side has none
                    decoratorOffset = Math.max(getPaddingRight(), getPaddingLeft());
                }
                // Example: width 1000, padding 20 per side and 3 columns give (1000 - 40 - 40) / 3
                // = 306 by integer division.
                int colWidth = (int) Math.floor((mPageWidth - getPaddingRight() - getPaddingLeft() - decoratorOffset * (mColumnsCount-1)) / mColumnsCount);

                mColumnWidth = colWidth;
                mColumnWidthChanged = false;
                mLayoutedWidth = mPageWidth;
            }
        }
    }

    public PagedWrapLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, -1);

        mContext = context;
        TypedArray styledAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.PagedWrapLinearLayoutManager, defStyleAttr, defStyleRes);
        int columnCount = styledAttributes.getInteger(R.styleable.PagedWrapLinearLayoutManager_columnsCount, 1);
        styledAttributes.recycle();

        // A zero or negative attribute still yields one column.
        mColumnsCount = Math.max(1, columnCount);
        mColumnWidthChanged = true;
        requestLayout();
    }
}
