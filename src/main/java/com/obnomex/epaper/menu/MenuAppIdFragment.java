/*
 * Screen for binding this device to an ID and managing that binding. The user can register with a
 * typed ID, unregister this device, unregister all devices, or mail the current ID. Each network
 * action shows the shared progress view and starts a task with this fragment as its listener. The
 * task later calls one of the three completion callbacks, which hide the progress view and, if the
 * fragment is still attached, show the outcome. Every callback then runs removeNotAccessibleDocs,
 * whether or not the UI was updated.
 */
package com.obnomex.epaper.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the task listener interfaces so the register and unregister tasks can call back here,
 * and ProgressDialogProvider so the progress view can be toggled through a shared interface.
 */
public class MenuAppIdFragment extends BaseFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        AppIdRegisterTask.AppIdRegisterTaskListener,
        AppIdUnregisterTask.AppIdUnregisterTaskListener,
        AppIdUnregisterAllTask.AppIdUnregisterAllTaskListener,
        ProgressDialogProvider,
        HideableKeyboard {

    /**
     * The view references are assigned only in onCreateView, so the callbacks and lifecycle
     * methods below rely on the view having been created.
     */
    private Button mRegisterButton;
    private Button mSendEmailButton;
    private Button mUnregisterButton;
    private Button mUnregisterAllButton;
    private EditText mAppIdEditText;
    private TextView mCurrentAppIdTextView;
    private View mProgressView;

    /**
     * A null result is treated as a connection failure; a non-null result with status false is a
     * refused registration; on success the returned result.appId, not the typed text, is shown as
     * the current ID.
     */
    @Override
    public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result) {
        hideBlockingProgressDialog();
        // getString and showing a popup need an attached fragment, so a detached fragment skips
        // all UI work but still runs the document cleanup.
        if (getActivity() == null || !isAdded()) {
            removeNotAccessibleDocs();
            return;
        }
        if(result == null){
            BaseApp.get().popups().newMsg(R.string.errorConnectionFailed)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }else if(result.status){
            // Clears any pending IME composition before emptying the field, so a half-typed word
            // is not committed back into it.
            mAppIdEditText.clearComposingText();
            mAppIdEditText.setText("");
            mCurrentAppIdTextView.setText(result.appId);
            BaseApp.get().popups().newMsg(R.string.settAppIdDeviceRegisterSuccess)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }else{
            BaseApp.get().popups().newMsg(R.string.settAppIdDeviceRegisterFailed)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }
        removeNotAccessibleDocs();
    }

    @Override
    public void appIdUnregisterAllCompleted(boolean success) {
        hideBlockingProgressDialog();
        if (getActivity() == null || !isAdded()) {
            removeNotAccessibleDocs();
            return;
        }
        mAppIdEditText.clearComposingText();
        mAppIdEditText.setText("");
        if(success) {
            // The displayed ID is read back from Settings rather than from a value reported by the
            // task.
            mCurrentAppIdTextView.setText(Settings.get().getAppId());
            BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterAllDevicesSuccess)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }else{
            BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterAllDevicesFailed)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }

        removeNotAccessibleDocs();
    }

    @Override
    public void appIdUnregisterCompleted(boolean success) {
        hideBlockingProgressDialog();
        if (getActivity() == null || !isAdded()) {
            removeNotAccessibleDocs();
            return;
        }
        mAppIdEditText.clearComposingText();
        mAppIdEditText.setText("");
        if(success) {
            mCurrentAppIdTextView.setText(Settings.get().getAppId());
            BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterDeviceSuccess)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }else{
            BaseApp.get().popups().newMsg(R.string.settAppIdUnregisterDeviceFailed)
                    .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
        }

        // The cleanup runs after both the success and the failure popup.
        removeNotAccessibleDocs();
    }

    @Override
    public void hideBlockingProgressDialog() {
        // INVISIBLE rather than GONE keeps the view's space in the layout, so the screen does not
        // shift when progress toggles.
        mProgressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mAppIdEditText);
    }

    @Override
    public void onClick(View view) {
        if(view == mSendEmailButton){
            // The mail body is formatted from a string resource with the currently stored ID, not
            // the text in the edit field.
            String subject = getContext().getString(R.string.settAppIdSendByMailSubject);
            String text = getContext().getString(R.string.settAppIdSendByMailBody,
                    Settings.get().getAppId());

            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            // The mail intent is started only through a live main activity; if it is missing or
            // finishing, the tap does nothing.
            if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                try {
                    getMainActivity().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    BaseApp.get().popups().newMsg(R.string.no_email)
                            .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
                }
            }
        }else if(view == mRegisterButton){
            String id = mAppIdEditText.getText().toString();
            // Enforces a minimum ID length of 10 characters: for example, a 9-character entry
            // shows the too-short popup and starts no task.
            if(id.length() < 10){
                BaseApp.get().popups().newMsg(R.string.settAppIdEnterIdTooShort)
                        .setNeutralBtn(getString(R.string.ok), null).show(getActivity());

                return;
            }

            showBlockingProgressDialog();
            AppIdRegisterTask task = new AppIdRegisterTask(id, this);
            task.execute();
        }else if(view == mUnregisterButton){
            // Unregistering asks for confirmation first; the progress view and task start only
            // from the Yes callback, and they use the stored ID, not the typed one.
            BaseApp.get().popups().newMsg(R.string.settAppIdSureUnregisterDevice)
                    .setPositiveBtn(getString(R.string.yes), new Runnable() {
                        @Override
                        public void run() {
                            showBlockingProgressDialog();
                            AppIdUnregisterTask task = new AppIdUnregisterTask(Settings.get().getAppId(),
                                    MenuAppIdFragment.this);
                            task.execute();
                        }
                    })
                    .setNegativeBtn(getString(R.string.no), null)
                    .show(getActivity());
        }else if(view == mUnregisterAllButton){
            // Same confirmation flow as above, but the task unregisters all devices tied to the
            // stored ID.
            BaseApp.get().popups().newMsg(R.string.settAppIdSureUnregisterAllDevices)
                    .setPositiveBtn(getString(R.string.yes), new Runnable() {
                        @Override
                        public void run() {
                            showBlockingProgressDialog();
                            AppIdUnregisterAllTask task = new AppIdUnregisterAllTask(Settings.get().getAppId(),
                                    MenuAppIdFragment.this);
                            task.execute();

                        }
                    })
                    .setNegativeBtn(getString(R.string.no), null)
                    .show(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // All four buttons share this fragment as their click listener; onClick tells them apart
        // by comparing view identity.
        View v = inflater.inflate(R.layout.menu_appid_fragment, container, false);
        mRegisterButton = (Button) v.findViewById(R.id.appid_registerButton);
        mRegisterButton.setOnClickListener(this);
        mSendEmailButton = (Button) v.findViewById(R.id.appid_sendEmailButton);
        mSendEmailButton.setOnClickListener(this);
        mUnregisterButton = (Button) v.findViewById(R.id.appid_unregisterButton);
        mUnregisterButton.setOnClickListener(this);
        mUnregisterAllButton = (Button) v.findViewById(R.id.appid_unregisterAllButton);
        mUnregisterAllButton.setOnClickListener(this);
        mAppIdEditText = (EditText) v.findViewById(R.id.appid_editText);
        mAppIdEditText.setOnEditorActionListener(this);
        mCurrentAppIdTextView = (TextView) v.findViewById(R.id.appid_appIdTextView);
        mProgressView = v.findViewById(R.id.appid_progressView);
        return v;
    }

    /**
     * Pressing the keyboard action key runs the same validation and registration as tapping the
     * register button.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // here we simulate press of register button
        onClick(mRegisterButton);

        // Returning false leaves the action unconsumed, so the editor's default handling for that
        // action still runs.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When Settings.get() returns null, the label keeps whatever text it already had.
        if(Settings.get() != null) {
            mCurrentAppIdTextView.setText(Settings.get().getAppId());
        }
    }

    @Override
    public void showBlockingProgressDialog() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Collects every document in all places for which abo() reports no access and whose zip
     * directory exists with status 3, then starts a delete task for them on the P4P executor.
     * Returns early without deleting anything if either the app state or its places are null.
     */
    private void removeNotAccessibleDocs() {
        AppState state = App.get().getState();
        if(state == null){
            return;
        }

        PdfPlaces places = state.getPdfPlaces();
        if(places == null){
            return;
        }

        final List<PdfDocument> docsToDelete = new ArrayList<>();

        for(PdfDocument doc : places.getAllDocs()) {
            if (App.get().abo().hasDocAccess(doc)) {
                continue;
            }

            // Documents without a zip directory are left alone even when access is gone.
            ZipDir dir = App.get().getZipDirForDoc(doc);
            if(dir != null && dir.getStatus() == 3){
                // doc is not accessible anymore and its zip dir has status 3 -> delete
                docsToDelete.add(doc);
            }
        }

        // The task is started even when the list is empty, and with no listener, so nothing here
        // learns when the deletion finishes.
        new ArchiveDeleteTask((Collection) docsToDelete, (ArchiveDeleteTask.ArchiveDeleteTaskListener) null, true)
                .executeOnP4PExecutor((Void) null);
    }
}
