/*
 * Native login form reused from the menu with the onboarding layout, no auto-focus, and a
 * successful login moving to the region or push page.
 */
package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.menu.MenuLoginFragment;

public class OnboardingLoginFragment extends MenuLoginFragment {

    @Override protected int getLayoutId() {
        return R.layout.onboarding_login_fragment;
    }
    @Override protected boolean shouldAutoFocus() {
        return false;
    }

    /**
     * Closes the keyboard before the next page is pushed so it does not stay over the new page.
     */
    @Override protected void onLoggedIn() {
        hideKeyboard();

        if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups() != null && BaseApp.get().regionModel().getRegionGroups().size() > 1 && BaseApp.get().supportsMultipleRegions()) {
            getNavigationFragment().pushFragment(new OnboardingRegionFragment(), this, true);
        } else {
            getNavigationFragment().pushFragment(new OnboardingPushFragment(), this, true);
        }
    }

    /**
     * The login page never consumes back presses itself, leaving them to the hosting flow.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
