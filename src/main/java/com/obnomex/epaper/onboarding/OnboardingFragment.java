/*
 * Hosts the onboarding flow as a navigation stack with a shared back button, next button, splash
 * and logo. The first page depends on sign-on: an empty login page, a web-view login for an
 * ErasmoV4ExternalAbo cached subscription, or the native login form. The next button walks login,
 * region, push and tutorial pages in that order, skipping region and tutorial when they do not
 * apply, and close() ends the flow. On evAppInitDone the splash is hidden, or the whole onboarding
 * if the shown-flag is already stored.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;

public class OnboardingFragment extends NavigationFragment implements View.OnClickListener, EvReceiver {

    /**
     * Preference key set once onboarding is closed; refreshState() reads it to skip onboarding on
     * later starts.
     */
    public static final String PREF_ONBOARDING_SHOWED = "prefOnboardingShowed";

    protected Button mNextButton;
    protected View mSplashView;
    protected View mLogoView;

    public OnboardingFragment() {
    }

    /**
     * Without external sign-on the empty-login and region pages report no back handling, which
     * also hides the back button in updateBackButton().
     */
    @Override public boolean canHandleBackPressed() {
        if(BaseApp.get().hasExternalSSO() == false && (getCurrentFragment() instanceof OnboardingEmptyLoginFragment || getCurrentFragment() instanceof OnboardingRegionFragment)) {
            return false;
        }
        return super.canHandleBackPressed();
    }

    /**
     * Hides the onboarding first, then persists the flag, so the next refreshState() hides it
     * immediately instead of lifting the splash.
     */
    public void close() {
        getMainActivity().hideOnboardingFragment(true);
        App.editPreferences().putBoolean(PREF_ONBOARDING_SHOWED, true).apply();
    }


    @Override
    public Fragment getBaseFragment() {
        // The SSO check decides the start page; with SSO the cached subscription type picks
        // web-view or native login.
        if(BaseApp.get().hasExternalSSO() == false) {
            return new OnboardingEmptyLoginFragment();
        } else {
            return BaseApp.get().createExternalAboFromCache() instanceof ErasmoV4ExternalAbo ? WebViewOnboardingLoginFragment.newInstance() : new OnboardingLoginFragment();
        }
    }

    /**
     * True only once onCreateView() has assigned the back button.
     */
    public boolean supportsBackPress() {
        return mBackButton != null;
    }

    @Override public void onClick(View v) {
        // If no page consumes the back press, the activity finishes, leaving the app from the
        // onboarding.
        if(v == mBackButton) {
            if(handleBackPressed() == false) {
                getMainActivity().finish();
            }
        } else if(v == mNextButton) {
            Fragment currentFragment = getCurrentFragment();
            if(currentFragment != null) {
                // Both login variants lead to the same next page as a successful login in
                // OnboardingLoginFragment, using the same four-part region test.
                if(currentFragment instanceof WebViewOnboardingLoginFragment || currentFragment instanceof OnboardingLoginFragment) {

                    if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups() != null && BaseApp.get().regionModel().getRegionGroups().size() > 1 && BaseApp.get().supportsMultipleRegions()) {
                        pushFragment(new OnboardingRegionFragment(), currentFragment, true);
                    } else {
                        pushFragment(new OnboardingPushFragment(), currentFragment, true);
                    }

                    // Tracked after the push, using the button's current label, which is either
                    // the plain next text or the continue-without-login text.
                    BaseApp.get().getGA().trackEvent("buttonClick", "Anmeldung", mNextButton.getText().toString(), null);
                } else if(currentFragment instanceof OnboardingRegionFragment) {
                    pushFragment(new OnboardingPushFragment(), currentFragment, true);
                } else if(currentFragment instanceof OnboardingPushFragment) {
                    // The tutorial page is only pushed when a tutorial path exists; otherwise the
                    // push page is the last one and closes the flow.
                    if(App.get().getState() != null && App.get().getState().getMainJSON() != null && App.get().getState().getMainJSON().getHelloMessageObject() != null && BaseApp.get().getState().getMainJSON().getHelloMessageObject().getTutorialMessagePath() != null) {
                        pushFragment(new OnboardingTutorialFragment(), currentFragment, true);
                    } else {
                        close();
                    }
                } else if(currentFragment instanceof OnboardingTutorialFragment) {
                    close();
                }
            }
        }
    }

    /**
     * Must be re-run whenever the current page or the selected region changes, since all button
     * states depend on them; OnboardingRegionFragment calls it on region change.
     */
    @Override public void updateBackButton() {
        if(canHandleBackPressed()) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.INVISIBLE);
        }

        Fragment currentFragment = getCurrentFragment();
        // The plain next label is used off the login pages or whenever there is no SSO; on a login
        // page with SSO, or with no current page and SSO, the continue-without-login label is
        // shown.
        if((currentFragment != null
        && (
       currentFragment instanceof WebViewOnboardingLoginFragment == false
       && currentFragment instanceof OnboardingLoginFragment == false
        ))
        || (BaseApp.get().hasExternalSSO() == false)) {
            mNextButton.setText(R.string.next);
        } else {
            mNextButton.setText(R.string.onboarding_next_without_login);
        }

        // Reads the selected region group without a null check on regionModel(), relying on the
        // region page only being pushed when the model exists.
        if(currentFragment instanceof OnboardingRegionFragment && BaseApp.get().regionModel().getSelectedRegionPdfGroup() == null) { //Keine Region ausgewählt = weiter ist bisher gesperrt
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
        }

        // Null when the layout has neither the logo nor the header view.
        if(mLogoView != null) {
            if (currentFragment instanceof OnboardingTutorialFragment) {
                mLogoView.setVisibility(View.GONE);
            } else {
                mLogoView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.onboarding_fragment, container, false);

        mBackButton = rootView.findViewById(R.id.onboarding_backBtn);
        mBackButton.setOnClickListener(this);

        mNextButton = (Button)rootView.findViewById(R.id.onboarding_nextBtn);
        mNextButton.setOnClickListener(this);

        mSplashView = rootView.findViewById(R.id.onboarding_splash);
        // The splash starts visible and is only hidden by refreshState() once the app state is
        // available.
        mSplashView.setVisibility(View.VISIBLE);

        mLogoView = rootView.findViewById(R.id.onboarding_logo);
        // Layouts lacking a separate logo fall back to the header layout, so updateBackButton()
        // hides the whole header on the tutorial page.
        if(mLogoView == null) {
            mLogoView = rootView.findViewById(R.id.onboarding_headerLayout);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With state already loaded, the splash is dropped without delay; otherwise the
        // evAppInitDone event triggers the animated path later.
        if(App.get().getState() != null && getView() != null) {
            refreshState(false);
        }
        EV.register("evAppInitDone", this);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hands insets to each fitsSystemWindows child separately: the header loses the bottom
        // inset, and the navigation container loses the top inset and has the bottom bar height
        // taken off its bottom inset.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                boolean insetsConsumed = false;
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)v;
                    for(int i = 0; i < vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);
                        if(child.getFitsSystemWindows()) {
                            WindowInsets insets2 = insets;
                            if(child.getId() == R.id.onboarding_headerLayout) {
                                insets2 = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);
                            } else if(child.getId() == R.id.navigationContainerLayout) {
                                int bottomHeight = getResources().getDimensionPixelSize(R.dimen.onboarding_bottom_bar_height);
                                // E.g. a 120 px bottom inset with a 56 px bar gives the container
                                // 64 px; a 40 px inset is passed through unchanged.
                                if(insets.getSystemWindowInsetBottom() > bottomHeight) {
                                    insets2 = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom() - bottomHeight);
                                } else {
                                    insets2 = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                                }
                            }
                            WindowInsets childInsets = child.dispatchApplyWindowInsets(insets2);
                            if(childInsets.isConsumed()) {
                                insetsConsumed = true;
                            }
                        }
                    }
                }
                // The root reports insets consumed if any child consumed its copy, so they do not
                // reach further siblings up the tree.
                if(insetsConsumed) {
                    return insets.consumeSystemWindowInsets();
                } else {
                    return insets;
                }
            }
        });
        // Forces a new inset pass so the listener runs for the current window.
        ViewCompat.requestApplyInsets(view);
    }

    protected void refreshState(boolean animate) {
        // Already onboarded: the whole onboarding is hidden, after 1000 ms when animating.
        if(App.getPreferences().getBoolean(PREF_ONBOARDING_SHOWED, false) == true) {

            if(animate) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getMainActivity() != null) {
                            getMainActivity().hideOnboardingFragment(true);
                        }
                    }
                }, 1000);
            } else {
                getMainActivity().hideOnboardingFragment(true);
            }

        } else {

            if(animate) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screen is tracked only while the splash is still visible, so
                        // repeated refreshes do not track it twice.
                        if (mSplashView.getVisibility() == View.VISIBLE) {
                            BaseApp.get().getGA().trackScreen("Zeitung auswa\u0308hlen");
                        }

                        mSplashView.setVisibility(View.INVISIBLE);
                    }
                }, 1000);
            } else {
                if (mSplashView.getVisibility() == View.VISIBLE) {
                    BaseApp.get().getGA().trackScreen("Zeitung auswa\u0308hlen");
                }
                mSplashView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override  public boolean uiEvent(String cmd, Object o) {
        if(isAdded() == false || isDetached() == true) {
            return false;
        }

        // Each evAppInitDone lifts the splash or closes onboarding with the 1000 ms delay; other
        // commands are ignored but still reported handled.
        if(cmd != null && cmd.equalsIgnoreCase("evAppInitDone")) {
            refreshState(true);
        }

        return true;
    }

}
