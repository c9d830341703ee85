/*
 * Shows two notification switches: one subscribes to the PDF push channel through
 * DirectPushManager, the other is the in-app flag of a server-side P4PLife switch state. onResume
 * asks P4PLife for that state, which comes back later through p4pLifeSwitchesStateUpdate and is
 * cached in mP4PLifeSwitchesState for updatePushState and onClick to read. A click writes the
 * switch's new value to the channel or to the cached state and tracks an analytics event. When
 * system notifications are blocked, a popup offers the app's notification settings and the tapped
 * switch is set back to off. The fragment passes itself to P4PLife both as the state listener and
 * as a ProgressDialogProvider, which shows or hides mProgressView.
 */
package com.obnomex.epaper.menu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.gui.ProgressDialogProvider;

public class MenuPushFragment extends BaseFragment implements View.OnClickListener, P4PLife.SwitchesStateListener, ProgressDialogProvider {
    private SwitchCompat mPdfSwitch;
    private SwitchCompat mP4PSwitch;
    private View mProgressView;
    /**
     * Last state delivered by P4PLife; it stays null until the first callback, and while null the
     * news switch stays unchecked and disabled.
     */
    private P4PLife.SwitchesState mP4PLifeSwitchesState;

    /**
     * A switch shows on only when its own setting is on and system notifications are allowed, so a
     * subscribed channel with blocked notifications still shows off.
     */
    private void updatePushState() {
        DirectPushManager dpm = DirectPushManager.get();

        // A null manager means direct push is unavailable; the else branch then unchecks both
        // switches and disables them.
        boolean dpInitialized = dpm != null;
        mPdfSwitch.setEnabled(dpInitialized);
        if (dpInitialized) {
            boolean notificationsAllowed = PushManager.get().areNotificationsEnabled();
            if (!notificationsAllowed) {
                // A failed permission request is only logged, so the switches below still get
                // updated.
                try {
                    PushManager.get().requestNotificationsPermission(requireActivity());
                } catch (Exception e) { e.printStackTrace();
                }
            }

            boolean channelOn = DirectPushManager.get().getChannel(BaseApp.get().getPushPdfChannel()).isSubscribed();
            boolean p4pOn = false;
            if (mP4PLifeSwitchesState != null && mP4PLifeSwitchesState.getState_INAPP() == P4PLife.SwitchesState.ON)
                p4pOn = true;

            mPdfSwitch.setChecked(channelOn && notificationsAllowed);
            mP4PSwitch.setChecked(p4pOn && notificationsAllowed);
            // state -1 means the server-side state is unknown
            mP4PSwitch.setEnabled(mP4PLifeSwitchesState != null && mP4PLifeSwitchesState.getState_INAPP() != P4PLife.SwitchesState.UNDEFINED);
        } else {
            mPdfSwitch.setChecked(false);
            mP4PSwitch.setChecked(false);
            mP4PSwitch.setEnabled(false);
        }
    }

    /*************
     * Base
     */

    protected int getLayoutId() {
        return R.layout.menu_push_fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        mPdfSwitch = v.findViewById(R.id.push_pdfswitch);
        mPdfSwitch.setOnClickListener(this);
        mP4PSwitch = v.findViewById(R.id.push_p4pswitch);
        mP4PSwitch.setOnClickListener(this);
        mProgressView = v.findViewById(R.id.push_progressView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The state arrives later in p4pLifeSwitchesStateUpdate; updatePushState runs at once with
        // whatever state is cached, which may be null on the first resume.
        P4PLife.get().getSwitchesState(this, this);
        updatePushState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Subscription changes made in onClick are followed by this requestSync when the fragment
        // is left.
        if (DirectPushManager.get() != null)
            DirectPushManager.get().requestSync();
    }

    @Override
    public void onClick(View v) {
        // SwitchCompat toggles before calling the click listener, so isChecked below is already
        // the new value.
        boolean notificationsAllowed = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        if (!notificationsAllowed) {
            try {
                // Android O and later take the package from the EXTRA_APP_PACKAGE key; older
                // versions use app_package plus app_uid.
                final Intent i = new Intent();
                i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    i.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
                else {
                    i.putExtra("app_package", getContext().getPackageName());
                    i.putExtra("app_uid", getContext().getApplicationInfo().uid);
                }

                // The settings screen opens only if the user taps the popup's button; any failure
                // while building or showing the popup is swallowed so the toggle handling below
                // still runs.
                BaseApp.get().popups().newMsg(R.string.push_system_disabled)
                        .setNeutralBtn(getString(R.string.push_system_disabled_button), new Runnable() {
                            @Override
                            public void run() {
                                startActivity(i);
                            }
                        })
                        .show(getActivity());
            } catch (Throwable fc) {
            }
        }
        if (v == mP4PSwitch) {
            if (mP4PLifeSwitchesState != null) {
                // If no state has arrived yet, the tap is only tracked and nothing is saved; the
                // reset below changes only the switch, not the value passed here.
                mP4PLifeSwitchesState.setState_INAPP(mP4PSwitch.isChecked())
                        .saveState(this, this);
            }

            // The label is "aus" for an unchecked switch and "ein" for a checked one, so it
            // records the new value.
            BaseApp.get().getGA().trackEvent("buttonClick", "Push News", !mP4PSwitch.isChecked() ? "aus" : "ein", null);
            if (!notificationsAllowed) {
                mP4PSwitch.setChecked(false);
            }
        } else if (v == mPdfSwitch) {
            DirectPushManager dpm = DirectPushManager.get();
            dpm.getChannel(BaseApp.get().getPushPdfChannel()).setSubscribed(mPdfSwitch.isChecked());

            BaseApp.get().getGA().trackEvent("buttonClick", "Push Ausgabe", !mPdfSwitch.isChecked() ? "aus" : "ein", null);
            if (!notificationsAllowed) {
                mPdfSwitch.setChecked(false);
            }
        }
    }

    /*********
     * Listeners
     */

    @Override
    public void p4pLifeSwitchesStateUpdate(final P4PLife.SwitchesState state) {
        // The callback can arrive after the fragment has left its activity, when the views and
        // context can no longer be used.
        if (!isAdded() || isRemoving())
            return;

        mP4PLifeSwitchesState = state;
        mP4PSwitch.setChecked(state.getState_INAPP() == P4PLife.SwitchesState.ON && NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // On a failed request the enabled state is set only when the popup is dismissed; an
        // UNDEFINED flag keeps the switch disabled.
        if (!state.statusOk()) {
            BaseApp.get().popups().newMsg(R.string.popPushSettingFailedOnConnection).setNeutralBtn(getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    if (state.getState_INAPP() == P4PLife.SwitchesState.UNDEFINED)
                        mP4PSwitch.setEnabled(false);
                    else
                        mP4PSwitch.setEnabled(true);
                }
            }).show(getActivity());
        }
        else
            mP4PSwitch.setEnabled(mP4PLifeSwitchesState != null && mP4PLifeSwitchesState.getState_INAPP() != P4PLife.SwitchesState.UNDEFINED);
    }

    @Override
    public void showBlockingProgressDialog() {
        // INVISIBLE rather than GONE keeps the view's layout space when hidden.
        mProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockingProgressDialog() {
        mProgressView.setVisibility(View.INVISIBLE);
    }
}
