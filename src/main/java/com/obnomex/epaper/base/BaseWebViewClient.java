/*
 * WebView client that first defers to its parent class. If the parent declines a mailto: link, it
 * opens the link in an email app, or shows a popup with an OK button when no such app is
 * installed. Every other URL returns false so the WebView loads it itself.
 */
package com.obnomex.epaper.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.p4p.P4PWebViewClient;

public abstract class BaseWebViewClient extends P4PWebViewClient {

    public abstract FragmentActivity getActivity();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // The parent class's handling wins; its own checks run before the mailto check.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        if (url != null && url.startsWith("mailto:")) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse(url));

            try {
                getActivity().startActivity(emailIntent);
            } catch (ActivityNotFoundException ex) {
                BaseApp.get().popups().newMsg(R.string.no_email)
                        .setNeutralBtn(getActivity().getString(R.string.ok), null)
                        .show(getActivity());
            }

            return true;
        }

        // False lets the WebView load the URL normally.
        return false;
    }
}
