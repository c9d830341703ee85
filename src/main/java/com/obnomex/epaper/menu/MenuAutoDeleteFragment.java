/*
 * Settings screen for automatic deletion of old issues: a switch turns it on or off, and plus and
 * minus buttons change the number of days, both stored through App. On resume and after each click
 * the views re-read App's stored values instead of keeping local state. The day controls are
 * disabled while the switch is off.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.p4p.App;

public class MenuAutoDeleteFragment extends BaseFragment implements View.OnClickListener {
    private SwitchCompat mSwitch;
    private TextView mValueTextView;
    private View mPlusButton;
    private View mMinusButton;
    private View mValueLayout;

    /**
     * A value above 1, for example 3, uses the plural label; 1 or any lower value, such as 0, uses
     * the singular label. Both labels receive the value as a format argument.
     */
    private void updateDayValue(){
        int value = App.get().getOldIssuesAutoDeleteDays();
        mValueTextView.setText(value > 1 ?
                getString(R.string.autodelete_value_label_multiple, value)
                : getString(R.string.autodelete_value_label_single, value));
    }

    /**
     * Syncs the switch to the stored flag and enables the value row and both buttons only when the
     * flag is on.
     */
    private void updateState(){
        boolean enabled = App.get().oldIssuesAutoDeleteEnabled();

        mSwitch.setChecked(enabled);
        mValueLayout.setEnabled(enabled);
        mMinusButton.setEnabled(enabled);
        mPlusButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        // The switch has already toggled when the click arrives, so isChecked is the new value to
        // store.
        if(view == mSwitch){
            App.get().setOldIssuesAutoDeleteEnabled(mSwitch.isChecked());
            updateState();
        }else if(view == mMinusButton){
            // Steps the stored day count by one; the label then reads the value back from App, so
            // it shows whatever the setter actually stored.
            App.get().setOldIssuesAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays() - 1);
            updateDayValue();
        }else if(view == mPlusButton){
            App.get().setOldIssuesAutoDeleteDays(App.get().getOldIssuesAutoDeleteDays() + 1);
            updateDayValue();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_autodelete_fragment, container, false);
        mSwitch = (SwitchCompat) v.findViewById(R.id.autodelete_switch);
        mSwitch.setOnClickListener(this);
        mPlusButton = v.findViewById(R.id.autodelete_plusBtn);
        mPlusButton.setOnClickListener(this);
        mMinusButton = v.findViewById(R.id.autodelete_minusBtn);
        mMinusButton.setOnClickListener(this);
        mValueTextView = (TextView) v.findViewById(R.id.autodelete_valueTxt);

        // No listener is attached to the value row; updateState only enables or disables it.
        mValueLayout = v.findViewById(R.id.autodelete_valueLayout);


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both refreshes run here rather than in onCreateView, so values changed elsewhere show up
        // each time the screen returns.
        updateState();
        updateDayValue();
    }
}
