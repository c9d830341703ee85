/*
 * Reuses the onboarding flow as a standalone tutorial, starting from the tutorial page. Back
 * presses and close both hide the whole tutorial through the main activity instead of stepping
 * back through its pages.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.epaper.onboarding.OnboardingTutorialFragment;

public class TutorialFragment extends OnboardingFragment {

    /**
     * Left empty, so resuming changes no onboarding state.
     */
    @Override
    protected void refreshState(boolean onResume) {
    }

    @Override
    public Fragment getBaseFragment() {
        return new OnboardingTutorialFragment();
    }

    @Override
    public boolean handleBackPressed() {
        close();
        return true;
    }

    @Override
    public void close() {
        getMainActivity().hideTutorialFragment(true);
    }

    @Override
    public void updateBackButton() {
        // The back button is always shown. The next button is hidden with INVISIBLE, which keeps
        // its layout space, and the logo is removed with GONE when the layout has one.
        mBackButton.setVisibility(View.VISIBLE);
        mNextButton.setText(R.string.next);
        mNextButton.setVisibility(View.INVISIBLE);
        if (mLogoView != null) mLogoView.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Hides the splash view that the parent's inflated layout may contain, once the parent has
        // created the view.
        if (mSplashView != null) mSplashView.setVisibility(View.INVISIBLE);
        return ret;
    }
}
