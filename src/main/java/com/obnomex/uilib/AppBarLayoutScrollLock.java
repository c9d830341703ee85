/*
 * Lets a caller block or allow user drags on an AppBarLayout inside a CoordinatorLayout. obtain
 * installs a new FixAppBarLayoutBehavior on the bar with this object as its drag callback. canDrag
 * answers from the lock flag, and lockScrolling updates that flag and expands or collapses the
 * bar.
 */
package com.obnomex.uilib;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarLayoutScrollLock extends AppBarLayout.Behavior.DragCallback{
    protected AppBarLayout mAppBar = null;
    /**
     * Starts locked, so drags are refused until lockScrolling is called with false.
     */
    protected boolean mScrollingLocked = true;

    public AppBarLayoutScrollLock(AppBarLayout appBarLayout){
        mAppBar = appBarLayout;
    }

    public static AppBarLayoutScrollLock obtain(AppBarLayout bar){
        AppBarLayoutScrollLock ret = null;
        try{
            if(bar ==null || bar.getLayoutParams()==null) return null;

            ret = new AppBarLayoutScrollLock(bar);
            // If the bar's parent is not a CoordinatorLayout, this cast fails and the catch below
            // makes obtain return null.
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) bar.getLayoutParams();
            AppBarLayout.Behavior abb =  new FixAppBarLayoutBehavior();
            abb.setDragCallback(ret);
            p.setBehavior(abb);
            return ret;

        }catch (Throwable t){t.printStackTrace();}
        return null;
    }

    @Override
    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
        return !mScrollingLocked;
    }

    public void lockScrolling(boolean scrollingLock, boolean partiallyVisible){
        mScrollingLocked = scrollingLock;
        mAppBar.setExpanded(partiallyVisible);
    }
}
