/*
 * Makes a group of views act as mutually exclusive options, using each view's activated state as
 * the selection. It installs itself as every view's click listener. A click finds the clicked and
 * previously active index and, when they differ or every-click mode is on, asks the optional
 * callback. The clicked view becomes the only active one unless the callback returns false, and an
 * exception thrown by the callback is printed, leaving the states as they were.
 */
package com.obnomex.uilib;

import android.view.View;

public class SwitchExcl implements View.OnClickListener {

    public static final int NONE = -1;

    public interface Callback {
        public boolean onSwitchExclOptionSelected(SwitchExcl owner, int index, int lastIndex);
    }

    protected View[] mOptionViews;
    protected Callback mListener;
    protected boolean mCallbackEveryClick = false;

    public SwitchExcl(int startIndex, View... options) {
        super();

        mOptionViews = new View[options.length];
        for (int i=0; i<options.length; i++) {
            mOptionViews[i] = options[i];

            // Views before a null entry already have this listener set when the exception is
            // thrown.
            if (options[i] == null) throw new IllegalArgumentException("SwitchExcl: optionView[" + i + "] is NULL!");

            mOptionViews[i].setOnClickListener(this);
            // An out-of-range start index such as NONE leaves every option inactive.
            mOptionViews[i].setActivated(i == startIndex);
        }
    }

    /**
     * Returns the first activated option, or -1 when none is active.
     */
    public int getSelection() {
        for (int i=0; i<mOptionViews.length; i++) {
            if (mOptionViews[i].isActivated()) return i;
        }

        return -1;
    }

    @Override
    public void onClick(View v) {
        int viewIndex = -1;
        int lastIndex = -1;

        for (int i=0; i<mOptionViews.length; i++) {
            // A view outside the group leaves viewIndex at -1, so an approved click deactivates
            // every option.
            if (mOptionViews[i] == v) viewIndex = i;
            if (mOptionViews[i].isActivated()) lastIndex = i;
        }

        try {
            boolean ok = true;

            if (mListener != null) {
                if (viewIndex != lastIndex || mCallbackEveryClick) {
                    ok = mListener.onSwitchExclOptionSelected(this, viewIndex, lastIndex);
                }
            }

            if (ok) {
                for (int i = 0; i < mOptionViews.length; i++) {
                    mOptionViews[i].setActivated(i == viewIndex);
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setCallbackEveryClick(boolean flag) {
        mCallbackEveryClick = flag;
    }

    public void setListener(Callback callback) {
        mListener = callback;
    }

    /**
     * Unlike a click, this cannot be vetoed: states change first, the callback's return value is
     * ignored, and it fires even when the index does not change.
     */
    public void setSelection(int index, boolean callback) {
        int lastIndex = getSelection();

        for (int i=0; i<mOptionViews.length; i++) {
            mOptionViews[i].setActivated(i == index);
        }

        if (callback && mListener != null) {
            mListener.onSwitchExclOptionSelected(this, index, lastIndex);
        }
    }
}
