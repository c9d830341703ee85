/*
 * A single switch turns automatic downloading on or off and keeps the matching push channel
 * subscription in step. Turning it on subscribes only if AutoDownloadService.enable() reports
 * success; turning it off disables the service and unsubscribes. Every change, and every pause,
 * asks DirectPushManager to sync.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.DirectPushManager;

public class MenuAutoDownloadFragment extends BaseFragment implements View.OnClickListener {
    private SwitchCompat mSwitch;

    @Override
    public void onClick(View view) {
        if(view == mSwitch){
            // isChecked already holds the new state when the click listener runs.
            if(mSwitch.isChecked()){
                boolean enabled = AutoDownloadService.enable();
                // The subscription follows enable's return value rather than the switch position.
                DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()).setSubscribed(enabled);
            }else{
                AutoDownloadService.disable();
                DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()).setSubscribed(false);
            }

            // A sync is requested after either branch.
            DirectPushManager.get().requestSync();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_autodownload_fragment, container, false);
        mSwitch = (SwitchCompat) v.findViewById(R.id.autodownload_switch);
        mSwitch.setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests one more sync when leaving, skipped if no DirectPushManager instance exists.
        if(DirectPushManager.get() != null) {
            DirectPushManager.get().requestSync();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The switch is usable only when both the push manager and the auto-download channel
        // exist; otherwise it is disabled and shown unchecked. Its checked state comes from the
        // channel subscription, not from AutoDownloadService.
        boolean enabled = false, subscribed = false;
        if(DirectPushManager.get() != null && DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()) != null){
            subscribed = DirectPushManager.get().getChannel(BaseApp.get().getPushAutoDownloadChannel()).isSubscribed();
            enabled = true;
        }

        mSwitch.setEnabled(enabled);
        mSwitch.setChecked(subscribed);
    }
}
