/*
 * Manages a row of page indicator views inside a container and tracks the selected page. The
 * delegate creates one view per page at construction and is told about selections. The selected
 * page's view is disabled and every other view enabled. In reverse order, child index i stands for
 * page count minus one minus i, and every conversion between the two uses that mirror. The
 * selection changes through indicator clicks, select, gotoToNext and gotoToPrev.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

public class PageControl implements View.OnClickListener
{
    private ViewGroup mContainer;
    private PageControlDelegate mCtrl;
    private int mCurrSelected;
    private int mCount;

    public interface PageControlDelegate
    {
        public View onPageControlRequestItemView(int position);
        public void onPageControlPageSelect(int position);
    }

    /**
     * When true, child index i stands for page mCount - 1 - i.
     */
    private boolean mReverseOrder = false;

    public PageControl(ViewGroup container, PageControlDelegate ctrl, int count)
    {
        this(container, ctrl, count, false);
    }

    public PageControl(ViewGroup container, PageControlDelegate ctrl, int count, boolean reverseOrder)
    {
        mContainer = container;
        mCtrl = ctrl;
        mReverseOrder = reverseOrder;
        mCurrSelected = 0;
        mCount = count;

        // Old children are removed so that the container holds only this control's indicators,
        // added in request order.
        mContainer.removeAllViews();

        // Example: with count 4 in reverse order, page 0 maps to child index 3, which is the view
        // disabled at start.
        int actualPosition = mReverseOrder ? (count - 1 - mCurrSelected) : mCurrSelected;

        for (int i = 0; i < count; i++)
        {
            View item = mCtrl.onPageControlRequestItemView(i);
            if (item != null)
            {
                item.setOnClickListener(this);
                mContainer.addView(item);
                if (i == actualPosition)
                {
                    item.setEnabled(false);
                }
                else
                {
                    item.setEnabled(true);
                }
            }
        }
    }

    public int getCount()
    {
        return mCount;
    }

    public void setVisibility(int visibility)
    {
        mContainer.setVisibility(visibility);
    }

    public synchronized boolean gotoToNext(boolean notify)
    {
        // Keeps the selection within 0..mCount-1; at the last page it returns false and changes
        // nothing.
        if (mCurrSelected < mCount - 1)
        {
            select(mCurrSelected + 1, notify);
            return true;
        }
        return false;
    }

    public synchronized boolean gotoToPrev(boolean notify)
    {
        if (mCurrSelected > 0)
        {
            select(mCurrSelected - 1, notify);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Finds the clicked child by identity and turns its index into a page number. Example:
        // reversed with 5 pages, clicking child 1 selects page 3.
        for (int i = 0; i < mContainer.getChildCount(); i++)
        {
            if (mContainer.getChildAt(i) == v)
            {
                if (mReverseOrder)
                {
                    select(mCount - 1 - i, true);
                }
                else
                {
                    select(i, true);
                }
                return;
            }
        }
    }

    public synchronized int getSelected()
    {
        return mCurrSelected;
    }

    /**
     * Callers must pass a page in 0..mCount-1, because the value is stored as given. Passing
     * notify false updates the indicators without calling back into the delegate, which helps when
     * syncing from a pager.
     */
    public synchronized void select(int page, boolean notify)
    {
        mCurrSelected = page;

        int actualPosition = mReverseOrder ? (mCount - 1 - mCurrSelected) : mCurrSelected;

        for (int i = 0; i < mContainer.getChildCount(); i++)
        {
            if (i == actualPosition)
            {
                mContainer.getChildAt(i).setEnabled(false);
            }
            else
            {
                mContainer.getChildAt(i).setEnabled(true);
            }
        }
        if (notify)
        {
            mCtrl.onPageControlPageSelect(mCurrSelected);
        }
    }
}
