/*
 * Drives a login screen where two text fields and a login button start a background check of an
 * external subscription. The task's start and done callbacks lock and unlock the form around a
 * blocking view. The done callback picks a popup by status: success closes the menu once the user
 * confirms, an invalid ErasmoExternalAbo may offer a session reset or report a session limit, and
 * other failures show an error text. A second button opens a password-reminder page in a modal web
 * view, and subclasses can change the layout and the auto-focus behaviour.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.epaper.model.ResetExternalAboTask;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.model.ExternalAbo;

public class MenuLoginFragment extends BaseFragment implements TextView.OnEditorActionListener, View.OnClickListener, ExternalAboTask.ExternalAboTaskListener, HideableKeyboard {
    private Button mLoginButton;
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private Button mRemindButton;

    @Override // com.obnomex.p4p.ExternalAboTask.ExternalAboTaskListener
    public void externalAboTaskStarts(ExternalAbo abo) {
        // The form is locked so the credentials cannot change while the check runs;
        // externalAboTaskDone re-enables it.
        this.mPasswordEditText.setEnabled(false);
        this.mLoginEditText.setEnabled(false);
        this.mLoginButton.setEnabled(false);
        getMainActivity().showBlockingView();
    }

    @Override // com.obnomex.p4p.ExternalAboTask.ExternalAboTaskListener
    public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, final ExternalAbo abo) {
        // The task can finish after the fragment is detached, and getString or the activity would
        // then not be available.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        getMainActivity().hideBlockingView();
        // Set when an Erasmo-specific popup has been shown, so the generic error popup further
        // down is skipped.
        boolean invalidLoginHandled = false;
        this.mPasswordEditText.setEnabled(true);
        this.mLoginEditText.setEnabled(true);
        this.mLoginButton.setEnabled(true);
        if (status == ExternalAbo.EXT_ABO_STATUS.VALID) {
            // The popup is modal, so onLoggedIn runs only after the user taps OK, while the login
            // is tracked at once.
            BaseApp.get().popups().newMsg(R.string.login_success).setModal(true).setNeutralBtn(getString(R.string.ok), new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    MenuLoginFragment.this.onLoggedIn();
                }
            }).show(getActivity());
            BaseApp.get().getIVW().trackLogin(true);
        } else if (status == ExternalAbo.EXT_ABO_STATUS.INVALID) {
            if (abo instanceof ErasmoExternalAbo) {
                final ErasmoExternalAbo erasmoAbo = (ErasmoExternalAbo) abo;
                // The user can cancel, which logs out and tracks a failed login, or reset. Reset
                // builds a fresh abo from the current field text and hands over the old access
                // token; this fragment is the listener, so the reset result comes back through
                // these same callbacks.
                if (erasmoAbo.canResetSessions()) {
                    BaseApp.get().popups().newMsg(R.string.login_session_limit_reached_reset_possible).setModal(true).setNegativeBtn(App.get().getString(R.string.archive_edit_cancel), new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            erasmoAbo.logout();
                            BaseApp.get().getIVW().trackLogin(false);
                        }
                    }).setPositiveBtn(App.get().getString(R.string.login_session_limit_reached_reset), new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            new ResetExternalAboTask(BaseApp.get().createExternalAbo(MenuLoginFragment.this.mLoginEditText.getText().toString(), MenuLoginFragment.this.mPasswordEditText.getText().toString()), MenuLoginFragment.this, erasmoAbo.getAccessToken()).execute(new Void[]{null});
                        }
                    }).show(getActivity());
                    invalidLoginHandled = true;
                } else if (erasmoAbo.areCredentialsValid()) {
                    BaseApp.get().popups().newMsg(R.string.login_session_limit_reached).setModal(true).setNeutralBtn(App.get().getString(R.string.ok), new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            erasmoAbo.logout();
                        }
                    }).show(getActivity());
                    invalidLoginHandled = true;
                    BaseApp.get().getIVW().trackLogin(false);
                }
            }
            // Reached for a non-Erasmo abo, or for an Erasmo abo where neither session case
            // applied.
            if (!invalidLoginHandled) {
                // A server-supplied message takes precedence; without one, the generic
                // invalid-login text is shown.
                String errorMsg = abo.getLastCheckErrorMsg();
                if (errorMsg == null) {
                    errorMsg = getString(R.string.login_invalid);
                }
                BaseApp.get().popups().newMsg(errorMsg).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
                BaseApp.get().getIVW().trackLogin(false);
            }
        } else if (status == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK) {
            BaseApp.get().popups().newMsg(R.string.login_failed).setNeutralBtn(getString(R.string.ok), null).show(getActivity());
            BaseApp.get().getIVW().trackLogin(false);
        }
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter in the login field moves to the password field, and Enter in the password field
        // acts as a tap on the login button. False is returned in every case, so the default
        // editor handling still runs.
        if (v == this.mLoginEditText) {
            this.mPasswordEditText.requestFocus();
            return false;
        } else if (v != this.mPasswordEditText) {
            return false;
        } else {
            this.mLoginButton.performClick();
            return false;
        }
    }

    /**
     * Removes this fragment from the navigation stack and closes the menu; subclasses may override
     * it.
     */
    protected void onLoggedIn() {
        getNavigationFragment().popFragment();
        getMainActivity().hideMenu(true);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        String url;
        if (v == this.mLoginButton) {
            // Each tap creates a new abo from the current field text, and the task reports back
            // through externalAboTaskStarts and externalAboTaskDone.
            new ExternalAboTask(BaseApp.get().createExternalAbo(this.mLoginEditText.getText().toString(), this.mPasswordEditText.getText().toString()), this).execute(new Void[]{null});
            BaseApp.get().getGA().trackEvent("buttonClick", "Anmeldung", this.mLoginButton.getText().toString(), null);
        } else if (v != this.mRemindButton) {
        } else {
            String url2 = null;
            // The reminder URL comes from the "forgottenPWUrl" parameter of the main JSON state if
            // it is non-empty, otherwise from the app default. If both are empty nothing opens,
            // but the click is still tracked.
            if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
                url2 = App.get().getState().getMainJSON().getParameter("forgottenPWUrl");
            }
            if (url2 == null || url2.length() == 0) {
                url = BaseApp.get().getExtAboPasswordRemindUrl();
            } else {
                url = url2;
            }
            if (url != null && url.length() > 0) {
                Bundle args = new Bundle();
                args.putString("extraTitle", this.mRemindButton.getText().toString());
                args.putString("extraUrl", url);
                WebViewFragment fragment = new WebViewFragment();
                fragment.setArguments(args);
                getMainActivity().showModalFragment(fragment);
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Anmeldung", this.mRemindButton.getText().toString(), null);
        }
    }

    @Override // androidx.fragment.app.Fragment
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from getLayoutId, so a subclass layout must keep all four ids, or
        // findViewById returns null and setting the listeners throws.
        View v = inflater.inflate(getLayoutId(), container, false);
        this.mLoginEditText = (EditText) v.findViewById(R.id.login_loginEditText);
        this.mLoginEditText.setOnEditorActionListener(this);
        this.mPasswordEditText = (EditText) v.findViewById(R.id.login_passwordEditText);
        this.mPasswordEditText.setOnEditorActionListener(this);
        this.mLoginButton = (Button) v.findViewById(R.id.login_loginBtn);
        this.mLoginButton.setOnClickListener(this);
        this.mRemindButton = (Button) v.findViewById(R.id.login_remindBtn);
        this.mRemindButton.setOnClickListener(this);
        return v;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        if (shouldAutoFocus()) {
            // Flag 1 (SHOW_IMPLICIT) asks for the soft keyboard without forcing it.
            this.mLoginEditText.requestFocus();
            ((InputMethodManager) getContext().getSystemService("input_method")).showSoftInput(this.mLoginEditText, 1);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over whatever screen replaces this one.
        hideKeyboard();
    }

    @Override // com.obnomex.epaper.base.HideableKeyboard
    public void hideKeyboard() {
        // Both fields are passed because either one may hold focus.
        hideKeyboard(this.mLoginEditText);
        hideKeyboard(this.mPasswordEditText);
    }

    /**
     * Subclasses return false to stop onResume from focusing the login field and opening the
     * keyboard.
     */
    protected boolean shouldAutoFocus() {
        return true;
    }

    protected int getLayoutId() {
        return R.layout.menu_login_fragment;
    }
}
