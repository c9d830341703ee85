/*
 * Shows the privacy web page with a tracking switch that the user can toggle when consent
 * management is off, or hides that switch when it is on. Views are looked up once in
 * onViewCreated, and their visibility and checked state are refreshed on every onResume. Each tap
 * on the switch pushes its checked state to four tracking services. In non-live builds, a long
 * press on the title shows consent debug info.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.model.ConsentManager;
import com.obnomex.p4p.C;

public class DatenschutzWebViewFragment extends WebViewFragment implements View.OnLongClickListener {
    private View mPrivacySwitchLayout;
    private Switch mPrivacySwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.webview_datenschutz_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPrivacySwitchLayout = view.findViewById(R.id.webview_DatenschutzLayout);
        mPrivacySwitch = view.findViewById(R.id.webview_PrivacySwitch);
        // The switch shares the onClick below with the views handled by WebViewFragment.
        mPrivacySwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mPrivacySwitch) {
            // All four services get the same isChecked value, but onResume re-reads the switch
            // state only from getGA().
            BaseApp.get().getGA().setTrackingEnabled(mPrivacySwitch.isChecked());
            BaseApp.get().getIVW().setTrackingEnabled(mPrivacySwitch.isChecked());
            BaseApp.get().getAppCenter().setTrackingEnabled(mPrivacySwitch.isChecked());
            BaseApp.get().getP4PTracking().setTrackingEnabled(mPrivacySwitch.isChecked());
        } else {
            // Any other view falls back to the base fragment's click handling.
            super.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == mTitleTextView) {
            ConsentManager.get().showDebugInfo(getActivity());
            return true;
        }
        // Returning false for other views lets their default long-click handling run.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ConsentManager.get().isConsentEnabled()) {
            // The long-press listener is attached only when C.IS_LIVE_BUILD is false.
            if(!C.IS_LIVE_BUILD) {
                mTitleTextView.setClickable(true);
                mTitleTextView.setOnLongClickListener(this);
            }
            mPrivacySwitchLayout.setVisibility(View.GONE);
        }
        else {
            mPrivacySwitchLayout.setVisibility(View.VISIBLE);
            // The switch mirrors the current getGA() state on each resume rather than keeping its
            // own saved state.
            mPrivacySwitch.setChecked(BaseApp.get().getGA().trackingEnabled());
        }
    }
}
