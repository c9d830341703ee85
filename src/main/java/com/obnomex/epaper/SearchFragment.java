/*
 * Search screen that sends back presses into its own child fragment stack. It claims the press
 * only while that stack has entries. The first child, if it is a BaseFragment, may consume the
 * press itself; otherwise one back stack entry is popped.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.base.BackPressHandler;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;

public class SearchFragment extends TMGSSearchFragment implements BackPressHandler {

    @Override
    public boolean canHandleBackPressed() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public boolean handleBackPressed() {
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        } else {
            FragmentManager fm = getChildFragmentManager();
            Fragment childFragment = fm.getFragments().get(0);
            // A child that returns true from its own handleBackPressed keeps the stack unchanged.
            if (childFragment != null && childFragment instanceof BaseFragment && ((BaseFragment)childFragment).handleBackPressed()) {
                // the child fragment handled the back press itself
            } else {
                fm.popBackStackImmediate();
            }
            // True in both branches, so the press is consumed whenever the child back stack is
            // non-empty.
            return true;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks for window insets to be dispatched again so the new view hierarchy receives them.
        ViewCompat.requestApplyInsets(view);
    }
}
