/*
 * Fragment that hosts a stack of child fragments in navigationContainerLayout. On resume it adds
 * the root from getBaseFragment under the tag "navigationRoot" if the container is empty. It
 * listens to child back stack changes only while resumed. pushFragment adds or replaces with a
 * back stack entry tagged by class name. After each change the listener resumes the newly visible
 * fragment by hand, unless it was the one just pushed, and refreshes the back button. Popping goes
 * through the activity's back press, and popToRootFragment clears every entry, with or without
 * animation.
 */
package com.obnomex.epaper.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.R;

public abstract class NavigationFragment extends BaseFragment {

    protected View mBackButton;

    public abstract Fragment getBaseFragment();

    // Tag of the most recently pushed fragment
    private String lastPushTag = null;

    /**
     * Read by BaseFragment.onCreateAnimation in child fragments; false makes their transitions
     * zero-length.
     */
    private boolean mAnimationsEnabled = true;
    public boolean animationsEnabled() {
        return mAnimationsEnabled;
    }

    public boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed on pause and added again on resume, so the listener is registered once while
        // resumed.
        getChildFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both checks keep the root from being added twice; the root is not put on the back stack,
        // so popping stops at it.
        if (getCurrentFragment() == null && getRootFragment() == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.navigationContainerLayout, getBaseFragment(), "navigationRoot");
            transaction.commit();
        }

        getChildFragmentManager().addOnBackStackChangedListener(mBackStackListener);

        updateBackButton();
    }

    private FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {

            // Skips the resume step while this fragment is detached from a manager.
            if (getFragmentManager() != null) {
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment != null
                && (currentFragment.getTag() == null || lastPushTag == null || !currentFragment.getTag().equals(lastPushTag))) {
                    currentFragment.onResume();
                }
            }

            updateBackButton();
        }
    };

    public void popFragment() {
        // Uses the activity's back press instead of popping directly, so the same back handling
        // chain decides what closes.
        getActivity().onBackPressed();
    }

    public void updateBackButton() {
        // Override
    }

    public Fragment getCurrentFragment() {

        // Null before the view exists or when the layout has no container.
        if (getView() != null && getView().findViewById(R.id.navigationContainerLayout) != null) {
            return getChildFragmentManager().findFragmentById(R.id.navigationContainerLayout);
        }

        return null;
    }

    public Fragment getRootFragment() {

        if (getView() != null && getView().findViewById(R.id.navigationContainerLayout) != null) {
            return getChildFragmentManager().findFragmentByTag("navigationRoot");
        }

        return null;
    }

    public synchronized void popToRootFragment(boolean animate) {
        // The flag stays set while popping so each popped child's onCreateAnimation sees it;
        // popBackStackImmediate runs synchronously, so the reset comes after all pops.
        mAnimationsEnabled = animate;
        while (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
        }
        mAnimationsEnabled = true;
    }

    public void pushFragment(BaseFragment fragment, Fragment current, boolean animate) {

        // Does nothing for a null fragment or when this fragment is not added or is being removed.
        if (fragment == null || !isAdded() || isRemoving()) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (animate) {
                transaction.setCustomAnimations(
                        R.anim.frag_push_in,
                        R.anim.frag_push_out,
                        R.anim.frag_pop_in,
                        R.anim.frag_pop_out
                );

        } else {
                // Only the enter animation is dropped; pop animations stay, so a later back press
                // still animates.
                transaction.setCustomAnimations(
                        R.anim.no_anim,
                        R.anim.frag_push_out,
                        R.anim.frag_pop_in,
                        R.anim.frag_pop_out
                );
        }

        // With a current fragment, the new one is added on top and the current one hidden, keeping
        // its state; without one, replace removes whatever the container holds.
        if(current != null) {
            transaction.add(R.id.navigationContainerLayout, fragment, fragment.getClass().getName());
            transaction.hide(current);
        } else {
            transaction.replace(R.id.navigationContainerLayout, fragment, fragment.getClass().getName());
        }
        lastPushTag = fragment.getClass().getName();

        // One back stack entry per push, so a single pop undoes the add and hide together and
        // shows the previous fragment again.
        transaction.addToBackStack(null);
        transaction.commit();
        updateBackButton();
    }
}
