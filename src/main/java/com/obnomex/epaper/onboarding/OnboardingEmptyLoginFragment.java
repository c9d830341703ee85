/*
 * Placeholder first onboarding page, shown when the app has no external sign-on. It waits for the
 * app-wide evAppInitDone event and then moves the flow forward, pushing the region page when more
 * than one region group exists and regions are supported, otherwise the push page.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

public class OnboardingEmptyLoginFragment extends BaseFragment implements EvReceiver {

    protected View mRootView;

    public OnboardingEmptyLoginFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.onboarding_empty_login_fragment, container, false);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, so the event is also caught if init finishes while
        // this page is in front.
        EV.register("evAppInitDone", this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean uiEvent(String cmd, Object o) {
        // A page that is no longer attached must not push fragments; returning false signals the
        // event was not handled.
        if (isAdded() == false || isDetached() == true) {
            return false;
        }

        if (cmd != null && cmd.equalsIgnoreCase("evAppInitDone")) {

            // All four checks must pass for the region page, e.g. two region groups with
            // supportsMultipleRegions() false still go straight to the push page.
            if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups() != null && BaseApp.get().regionModel().getRegionGroups().size() > 1 && BaseApp.get().supportsMultipleRegions()) {
                getNavigationFragment().pushFragment(new OnboardingRegionFragment(), this, true);
            } else {
                getNavigationFragment().pushFragment(new OnboardingPushFragment(), this, true);
            }
        }
        return true;
    }
}
