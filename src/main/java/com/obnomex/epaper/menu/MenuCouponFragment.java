/*
 * Screen for redeeming a coupon code. A send tap or keyboard action checks that the code has at
 * least 8 characters, starts a RedeemCouponTask and records a button-click event. The task reports
 * back through couponRedeemTaskDone. That method picks a result message, posts
 * "evDocAccessUpdated" and, if the fragment is still attached, shows a popup whose OK button pops
 * this fragment off the navigation stack. While a request runs, the progress hooks disable the
 * field and button. Subclasses can change the layout and auto-focus through the two protected
 * hooks.
 */
package com.obnomex.epaper.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.events.EV;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

public class MenuCouponFragment extends BaseFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        RedeemCouponTask.CouponRedeemResultListener,
        ProgressDialogProvider,
        HideableKeyboard {

    private EditText mCodeEditText;
    private Button mSendButton;

    @Override
    public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {
        int msgRes;

        // Three outcomes: communication ok with at least one redeemed entry is success and clears
        // the field; communication ok with an empty list is a rejected code; communication failed
        // is a network error.
        if(result.comStatus && result.result.size() > 0){
            msgRes = R.string.coupon_success;
            mCodeEditText.setText(null);
        }else{
            msgRes = result.comStatus ? R.string.coupon_failed : R.string.networkErrorTryAgain;
        }

        // The event is posted before the attachment check, so other listeners hear about possible
        // access changes even if this fragment is gone.
        EV.post("evDocAccessUpdated", this);
        if (getActivity() == null || !isAdded()) {
            return;
        }

        BaseApp.get().popups().newMsg(msgRes)
                .setNeutralBtn(getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        // The navigation fragment may be gone by the time OK is pressed, so it is
                        // checked before popping.
                        if(getNavigationFragment() != null) {
                            getNavigationFragment().popFragment();
                        }
                    }
                })
                .show(getActivity());
    }

    @Override
    public void hideBlockingProgressDialog() {
        // Progress is shown by disabling the input and the button instead of a separate view; this
        // re-enables them.
        mCodeEditText.setEnabled(true);
        mSendButton.setEnabled(true);
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mCodeEditText);
    }

    @Override
    public void onClick(View view) {
        if(view == mSendButton){
            String code = mCodeEditText.getText().toString();
            // Codes shorter than 8 characters are rejected locally: for example, a 7-character
            // code shows the too-short popup and no request is sent.
            if(code.length() < 8){
                BaseApp.get().popups().newMsg(R.string.coupon_failed_too_short)
                        .setNeutralBtn(getString(R.string.ok), null).show(getActivity());
                return;
            }

            new RedeemCouponTask(this, this).execute(code);
            BaseApp.get().getGA().trackEvent("buttonClick","Coupon Code","einlösen", mSendButton.getText().toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        mSendButton = (Button) v.findViewById(R.id.coupon_sendBtn);
        mSendButton.setOnClickListener(this);
        mCodeEditText = (EditText) v.findViewById(R.id.coupon_editText);
        mCodeEditText.setOnEditorActionListener(this);
        return v;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Routes through the button's click listener so validation stays in one place; returning
        // true consumes the action.
        mSendButton.performClick();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Off by default because shouldAutoFocus returns false; an override makes the field take
        // focus and asks for the soft keyboard implicitly.
        if(shouldAutoFocus()){
            mCodeEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mCodeEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void showBlockingProgressDialog() {
        mCodeEditText.setEnabled(false);
        mSendButton.setEnabled(false);
    }

    /**
     * Subclasses can override this to supply a different layout, which must still contain the
     * coupon_sendBtn and coupon_editText ids.
     */
    protected int getLayoutId() {
        return R.layout.menu_coupon_fragment;
    }

    protected boolean shouldAutoFocus() {
        return false;
    }
}
