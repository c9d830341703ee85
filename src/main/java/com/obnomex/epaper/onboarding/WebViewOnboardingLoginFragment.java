package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.menu.WebLoginFragment;

/**
 * The web login (ErasmoV4ExternalAbo) of the onboarding: hosts a WebLoginFragment that goes on with the
 * onboarding once logged in. (A subclass of WebLoginFragment can not have its own newInstance(): the
 * Kotlin @JvmStatic one is static final.)
 */
public class WebViewOnboardingLoginFragment extends BaseFragment {

    public static WebViewOnboardingLoginFragment newInstance() {
        return new WebViewOnboardingLoginFragment();
    }

    public static class OnboardingWebLoginFragment extends WebLoginFragment {
        @Override
        public void onLoggedIn() {
            ((WebViewOnboardingLoginFragment) getParentFragment()).onLoggedIn();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = new FrameLayout(inflater.getContext());
        // The fixed id lets the child fragment manager put the login fragment here and find it
        // again.
        v.setId(R.id.navigationContainerLayout);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After re-creation the child manager restores the login fragment itself. Adding it again
        // would stack a second one.
        if (getChildFragmentManager().findFragmentById(R.id.navigationContainerLayout) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.navigationContainerLayout, new OnboardingWebLoginFragment()).commit();
        }
    }

    protected void onLoggedIn() {
        // The region screen comes only when the region model has more than one region group and
        // the app supports several regions. Otherwise onboarding goes straight to the push screen.
        if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups() != null && BaseApp.get().regionModel().getRegionGroups().size() > 1 && BaseApp.get().supportsMultipleRegions()) {
            getNavigationFragment().pushFragment(new OnboardingRegionFragment(), this, true);
        } else {
            getNavigationFragment().pushFragment(new OnboardingPushFragment(), this, true);
        }
    }
}
