/*
 * Base fragment that handles a back press while its child back stack has entries. It first offers
 * the press to the topmost child when that child is a BaseFragment, so presses travel down nested
 * stacks. It also exposes device form checks from BaseApp. Transition animations are replaced with
 * zero-length ones when the parent NavigationFragment turns them off.
 */
package com.obnomex.epaper.base;

import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.P4PFragment;

public abstract class BaseFragment extends P4PFragment implements BackPressHandler {

    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    @Override
    public boolean canHandleBackPressed() {
        return (getChildFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean handleBackPressed() {

        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }

        FragmentManager childManager = getChildFragmentManager();

        // The last entry of the child fragment list is taken as the top child.
        Fragment current = childManager.getFragments().get(childManager.getFragments().size() - 1);
        // If the top child consumes the press, nothing is popped here; otherwise this fragment
        // pops its own child stack. True is returned either way, because a back stack entry
        // existed.
        if (!(current instanceof BaseFragment) || !((BaseFragment) current).handleBackPressed()) {
            childManager.popBackStackImmediate();
        }

        return true;
    }

    public NavigationFragment getNavigationFragment() {
        if(getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment) getParentFragment();
        }

        return null;
    }

    public boolean isPortrait() {
        return BaseApp.get().isPortrait();
    }

    public boolean isSmartphone() {
        return BaseApp.get().isSmartphone();
    }

    public boolean isTablet() {
        // Any device that is not a smartphone counts as a tablet.
        return !isSmartphone();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        NavigationFragment navFrag = getNavigationFragment();
        if (navFrag != null && !navFrag.animationsEnabled()) {
            // An empty zero-length animation replaces the transition, so, e.g.,
            // popToRootFragment(false) pops without visible motion.
            Animation anim = new Animation() {};
            anim.setDuration(0);
            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
