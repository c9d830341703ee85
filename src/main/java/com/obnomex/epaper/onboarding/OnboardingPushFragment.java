/*
 * Reuses the menu push settings page with the onboarding layout instead.
 */
package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.R;
import com.obnomex.epaper.menu.MenuPushFragment;

public class OnboardingPushFragment extends MenuPushFragment {

    @Override protected int getLayoutId() {
        return R.layout.onboarding_push_fragment;
    }
}
