/*
 * Holds a message for display in the shared web view dialog. createInstance stores only the values
 * that are non-null, so the inherited loading order (URL, then HTML, then plain text) picks which
 * one is shown. Links tapped inside the message do not navigate in place: each non-empty link
 * opens in a new modal WebViewFragment.
 */
package com.obnomex.epaper;

import android.os.Bundle;

public class MessageFragment extends WebViewFragment {

    public static MessageFragment createInstance(String title, String dataShort, String data, String url) {
        MessageFragment fragment = new MessageFragment();

        Bundle arguments = new Bundle();
        if (title != null) {
            arguments.putString(EXTRA_TITLE, title);
        }
        if (dataShort != null) {
            arguments.putString(EXTRA_DATA_PLAIN, dataShort);
        }
        if (data != null) {
            arguments.putString(EXTRA_DATA, data);
        }
        if (url != null) {
            arguments.putString(EXTRA_URL, url);
        }
        // Keys left unset read back as null in the parent's loadContent, which then moves on to
        // the next kind of content.
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public int getStatusColor() {
        if (BaseApp.get().isSmartphone()) {
            return R.color.colorBackground;
        } else {
            return R.color.transparent;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_fragment;
    }

    @Override
    protected boolean handleOverrideUrlLoading(String url) {
        // This runs only after the "close" scheme check and the base client have declined the
        // link. Returning true stops the message page from navigating, and an empty or null URL
        // falls back to the web view's default loading.
        if (url != null && url.length() > 0) {
            Bundle data = new Bundle();
            data.putString(EXTRA_URL, url);
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(data);
            getMainActivity().showModalFragment(fragment);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_DialogPopupFragmentTheme;
    }
}
