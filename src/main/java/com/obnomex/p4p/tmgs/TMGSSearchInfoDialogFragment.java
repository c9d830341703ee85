package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4plib.R;

/**
 * Explains the search syntax; shown once with the first search (dialog, or embedded on smartphones).
 */
public class TMGSSearchInfoDialogFragment extends DialogFragment implements View.OnClickListener {

    protected View mCloseBtn;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The info counts as shown as soon as the fragment is created, whether or not it is closed
        // with the button.
        TMGSManager.get().searchInfoPopupShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tmgs_search_info_dialog, container, false);

        mCloseBtn = view.findViewById(R.id.tmgs_search_info_close_btn);
        mCloseBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the close button dismisses from here.
        if (v == mCloseBtn) {
            dismiss();
        }
    }
}
