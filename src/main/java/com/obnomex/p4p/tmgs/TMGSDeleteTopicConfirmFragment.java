/*
 * Confirmation dialog for removing one topic, identified by the id passed in its arguments.
 * Tapping the confirm button asks the manager to unset that topic unless the app callback reports
 * no network. The dialog closes itself when an EV_TOPIC_FOLDERS_UPDATED event arrives, and it
 * registers for that event in onResume.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment implements View.OnClickListener, EvReceiver {
    public static final String FRAGMENT_TAG = "TMGSDeleteTopicConfirmFragment";

    public static final String ARG_DELETED_TOPIC_GS_ID = "DELETED_TOPIC_GS_ID";

    protected String mDeletedTopicGsId;

    protected View mDeleteConfirmBtn;

    @Override
    public boolean isSmartphone() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onClick(View v) {
        if (v == mDeleteConfirmBtn) {
            if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) return;
            // INVISIBLE keeps the button's space in the layout while blocking further taps until
            // the update event dismisses the dialog.
            mDeleteConfirmBtn.setVisibility(View.INVISIBLE);
            TMGSManager.get().unsetTopicByGsId(mDeletedTopicGsId);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments to be set; if the key is missing, the id is left null.
        mDeletedTopicGsId = getArguments().getString(ARG_DELETED_TOPIC_GS_ID);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);

        mDeleteConfirmBtn = view.findViewById(R.id.tmgs_delete_btn);
        mDeleteConfirmBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Once the handler check passes, every event counts as handled, even one that is not the
        // folders update.
        if(!canHandleUIEvent()) return false;

        if(event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            dismiss();
        }
        return true;
    }
}
