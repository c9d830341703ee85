/*
 * Shows one switch stored as the boolean PREF_STORE_FILTER in the app preferences, read on resume
 * with a default of off and written on each click. Switching it on also removes the three
 * per-category filter keys, so any choices stored there are discarded. The key names are public
 * constants.
 */
package com.obnomex.epaper.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.App;

public class MenuStoreFilterFragment extends BaseFragment implements View.OnClickListener {
    public static final String PREF_STORE_FILTER = "prefStoreFilter";
    public static final String PREF_STORE_FILTER_ZEITUNG = "prefStoreFilterZeitung";
    public static final String PREF_STORE_FILTER_BEILAGE = "prefStoreFilterBeilage";
    public static final String PREF_STORE_FILTER_PROSPEKTE = "prefStoreFilterProspekte";
    public static final String PREF_STORE_FILTER_POPUP_SHOWED = "prefStoreFilterPopupShowed";

    private SwitchCompat mSwitch;

    @Override
    public void onClick(View v) {
        if (v == mSwitch) {
            SharedPreferences.Editor prefs = App.editPreferences();
            // The switch has already toggled when the listener runs, so this stores the new value.
            prefs.putBoolean(PREF_STORE_FILTER, mSwitch.isChecked());
            if (mSwitch.isChecked()) {
                prefs.remove(PREF_STORE_FILTER_ZEITUNG);
                prefs.remove(PREF_STORE_FILTER_BEILAGE);
                prefs.remove(PREF_STORE_FILTER_PROSPEKTE);
            }
            // apply writes the removals and the new flag together, without blocking the click.
            prefs.apply();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_store_filter_fragment, container, false);
        mSwitch = v.findViewById(R.id.autodownload_switch);
        mSwitch.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = App.getPreferences();
        // A key that was never written counts as off.
        boolean storeFilterEnabled = prefs.getBoolean(PREF_STORE_FILTER, false);
        mSwitch.setChecked(storeFilterEnabled);
    }
}
