/*
 * Base popup fragment that builds its Dialog with a back-press override, so subclasses can consume
 * presses before the dialog closes. It colours the status bar and binds an optional back button
 * and title view from the layout. The back button asks handleBackPressed first, then pops the
 * parent NavigationFragment or dismisses the popup. It records dismissal so that a dismissed
 * dialog which resumes is dismissed again. It also passes window insets down to every child view.
 */
package com.obnomex.epaper.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.P4PDialogFragment;

public abstract class BaseDialogFragment extends P4PDialogFragment implements BackPressHandler {

    protected View mBackButton;
    protected TextView mTitleTextView;

    private Dialog dialog = null;
    private boolean dialogDismissed = false;

    public MainActivity getMainActivity() {
        // Returns null rather than throwing when the fragment is detached or hosted by another
        // activity type.
        return (getActivity() instanceof MainActivity) ? (MainActivity)getActivity() : null;
    }

    protected NavigationFragment getNavigationFragment() {
        if(getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment) getParentFragment();
        }

        return null;
    }

    protected void onBackButtonClicked() {

        // Unlike the system back press in the dialog, the button does not check
        // canHandleBackPressed first.
        if(handleBackPressed()) {
            return;
        }

        // Inside a navigation stack the button pops one level through the parent; otherwise the
        // whole popup closes.
        if(getNavigationFragment() != null) {
            getNavigationFragment().popFragment();
        } else {
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a dialog, but override back press handler
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {

                // Both checks must pass; with this class's defaults, which both return false, the
                // dialog's normal back handling runs and closes it.
                if(canHandleBackPressed() && handleBackPressed()) {
                    return;
                }

                super.onBackPressed();
            }
        };

        // Below API level M the status bar keeps the colour from the theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getWindow().setStatusBarColor(getContext().getResources().getColor(getStatusColor()));
        }

        // Kept so onResume can dismiss this same dialog again.
        this.dialog = dialog;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dialogDismissed = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The return skips the title and back-button refresh; if dismissing throws, the error is
        // swallowed and the normal refresh runs.
        if (dialogDismissed && dialog != null) {
            // Dismiss the dialog again if it was already dismissed before
            try {
                dialog.dismiss();
                return;
            } catch (Throwable t) { /* IGNORED */ }
        }


        if (mTitleTextView != null) {
            // The title is refreshed on every resume, so it follows whatever getTitle returns at
            // that point.
            mTitleTextView.setText(getTitle());
        }

        updateBackButton();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bind back button
        mBackButton = view.findViewById(R.id.navigation_BackButton);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(mBackButtonListener);
        }

        // This is null when the layout has no title view, and onResume then skips setting the
        // title.
        mTitleTextView = (TextView)view.findViewById(R.id.navigation_TitleTextView);

        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {

            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                boolean consumed = false;
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)v;
                    // The same insets go to every child, with no stop at the first one that
                    // consumes, so each sibling can apply them.
                    for (int i=0; i<vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);
                        WindowInsets result = child.dispatchApplyWindowInsets(insets);
                        if (result.isConsumed()) {
                            consumed = true;
                        }
                    }
                }

                // If any child consumed the insets, the system window insets are reported as
                // consumed to the parent; otherwise they pass up unchanged.
                if (consumed) {
                    return insets.consumeSystemWindowInsets();
                }

                return insets;
            }
        });

        // Requests a fresh insets pass so the listener above runs for the newly created view.
        ViewCompat.requestApplyInsets(view);
    }

    protected View.OnClickListener mBackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackButtonClicked();
        }
    };

    protected void updateBackButton() {
        // Always visible here; subclasses override this to change it.
        if (mBackButton != null) {
            mBackButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean canHandleBackPressed() {
        // False here, so the dialog's back override falls through to the default close unless a
        // subclass changes both methods.
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogPopupFragmentTheme;
    }

    public int getStatusColor() {
        return R.color.colorPrimary;
    }

    protected abstract String getTitle();
}
