/*
 * Base dialog for filter popups. The arguments must hold the current filter under FILTER_OBJ and
 * an event name under FILTER_POPUP_CLOSE_EVENT. Edits go into a builder taken from that filter. On
 * dismiss it posts the event with the built filter, or with null if the builder reports no change.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSBaseFilterFragment extends PositionableDialogFragment {

    protected TMGSFilter mCurrFilter;
    protected TMGSFilter.Builder mNewFilterBuilder;

    @Override
    public final boolean isSmartphone() { return getResources().getBoolean(R.bool.tmgs_smartphone_layout); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrFilter = getArguments().getParcelable("FILTER_OBJ");
        mNewFilterBuilder = mCurrFilter.modify();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        TMGSFilter res = mNewFilterBuilder.didChange()?mNewFilterBuilder.build():null;
        EV.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"),res); //close the filter
    }
}
