/*
 * Dialog fragment showing a WebView whose content comes from its arguments: a URL, an HTML string,
 * or plain text wrapped into a page. Views are looked up in onCreateView, configured in
 * onViewCreated and loaded in onResume while mContentLoaded is false. onDestroyView resets that
 * flag, so a recreated view loads again. The page and chrome clients keep the progress bar, title
 * and navigation buttons in step with loading. Subclasses can swap the layout and intercept links.
 */
package com.obnomex.epaper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.base.BaseDialogFragment;
import com.obnomex.epaper.base.BaseWebViewClient;

public class WebViewFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String EXTRA_TITLE = "extraTitle";
    public static final String EXTRA_DATA = "extraData";
    public static final String EXTRA_DATA_PLAIN = "extraDataPlain";
    public static final String EXTRA_URL = "extraUrl";
    /**
     * The mask drops the alpha byte so the format always gets six hex digits, e.g. 0xFF112233 &
     * 0xFFFFFF = 0x112233, giving "#112233".
     */
    public static final String HEX_COLOR_FORMAT = "#%06X";
    public static final int HEX_COLOR_MASK = 0xFFFFFF;

    protected View mRootView;
    protected WebView mContentWebView;
    protected View mLoadingProgressBar;
    private View mNavigationBackButton;
    private View mNavigationForwardButton;

    /**
     * Set only when one of the three argument kinds was found. If none is present it stays false,
     * and every onResume tries again.
     */
    protected boolean mContentLoaded = false;

    /**
     * Escapes the text with htmlEncode so it shows literally, e.g. "a<b" becomes "a&lt;b". The
     * body background uses the app background color.
     */
    private String createHtml(String data) {
        String backgroundColor = String.format(HEX_COLOR_FORMAT, ContextCompat.getColor(getContext(), R.color.colorBackground) & HEX_COLOR_MASK);
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=0;\"/>" +
                "</head>" +
                "<body style=\"background-color:" + backgroundColor + ";\">" +
                "<p>" + TextUtils.htmlEncode(data) + "</p>" +
                "</body>" +
                "</html>";
    }

    @Override
    public boolean canHandleBackPressed() {
        // Requires the view to exist, because mContentWebView is assigned only in onCreateView.
        return mContentWebView.canGoBack();
    }

    @Override
    protected String getTitle() {
        // An explicit title argument wins. Otherwise the current page title is used, and null is
        // returned before the view exists.
        if (getArguments() != null && getArguments().getString(EXTRA_TITLE) != null) {
            return getArguments().getString(EXTRA_TITLE);
        } else if (mContentWebView != null){
            return mContentWebView.getTitle();
        } else {
            return null;
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (mContentWebView.canGoBack()) {
            mContentWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    protected void loadContent() {
        // Only the first non-null source is loaded, in the order URL, HTML, plain text. Both data
        // paths use an empty base URL.
        if (getArguments() != null) {
            if (getArguments().getString(EXTRA_URL) != null) {
                String url = getArguments().getString(EXTRA_URL);
                mContentWebView.loadUrl(url);
                mContentLoaded = true;
            } else if (getArguments().getString(EXTRA_DATA) != null) {
                mContentWebView.loadDataWithBaseURL("", getArguments().getString(EXTRA_DATA), "text/html; charset=utf-8", "utf-8", null);
                mContentLoaded = true;
            } else if (getArguments().getString(EXTRA_DATA_PLAIN) != null) {
                mContentWebView.loadDataWithBaseURL("", createHtml(getArguments().getString(EXTRA_DATA_PLAIN)), "text/html; charset=utf-8", "utf-8", null);
                mContentLoaded = true;
            }
        }
    }

    @Override
    protected void onBackButtonClicked() {
        // Inside a navigation stack this pops one level; shown standalone it closes the dialog.
        if (getNavigationFragment() != null) {
            getNavigationFragment().popFragment();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mNavigationBackButton) {
            // Taps do nothing when history allows no move; updateBackButton also disables the back
            // button in that case.
            if (mContentWebView.canGoBack()) {
                mContentWebView.goBack();
            }
        } else if (view == mNavigationForwardButton) {
            if (mContentWebView.canGoForward()) {
                mContentWebView.goForward();
            }
        }
    }

    private WebViewClient mWebViewClient = new BaseWebViewClient() {
        @Override
        public FragmentActivity getActivity() {
            return WebViewFragment.this.getActivity();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mLoadingProgressBar != null) {
                mLoadingProgressBar.setVisibility(View.INVISIBLE);
            }
            // The title view is filled only while it has no text, so the first title shown is
            // kept.
            if (mTitleTextView != null && mTitleTextView.getText() == null) {
                mTitleTextView.setText(getTitle());
            }
            updateBackButton();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mLoadingProgressBar != null) {
                mLoadingProgressBar.setVisibility(View.VISIBLE);
            }
            updateBackButton();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("close")) {
                    onBackButtonClicked();
                    return true;
                }
            }
            // The base client decides first, then the subclass hook. The default hook returns
            // false, so the WebView loads the URL itself.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                return handleOverrideUrlLoading(url);
            }
        }
    };

    protected boolean handleOverrideUrlLoading(String url) {
        return false;
    }

    private WebChromeClient mWebViewChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Fills the title during loading, before onPageFinished runs.
            if (mTitleTextView != null && mTitleTextView.getText() == null) {
                mTitleTextView.setText(getTitle());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclass layouts must contain webview_ContentWebView, because later methods use it
        // without null checks. The progress bar and navigation buttons are optional.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        mLoadingProgressBar = mRootView.findViewById(R.id.webview_ProgressView);

        mContentWebView = mRootView.findViewById(R.id.webview_ContentWebView);

        mNavigationBackButton = mRootView.findViewById(R.id.webview_navigationBackButton);
        if (mNavigationBackButton != null) {
            mNavigationBackButton.setOnClickListener(this);
        }
        mNavigationForwardButton = mRootView.findViewById(R.id.webview_navigationForwardButton);
        if (mNavigationForwardButton != null) {
            mNavigationForwardButton.setOnClickListener(this);
        }
        return mRootView;
    }

    protected int getLayoutId() {
        return R.layout.webview_fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes the next onResume after the view is recreated load the content into the new
        // WebView.
        mContentLoaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's own processing together with the fragment.
        mContentWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mContentWebView.onResume();
        // Resuming after a pause does not reload, because the flag is already set.
        if (!mContentLoaded) {
            loadContent();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view starts without cache, form data or history, so navigation buttons begin
        // hidden.
        mContentWebView.clearCache(true);
        mContentWebView.clearFormData();
        mContentWebView.clearHistory();

        // JavaScript, DOM storage and file access are enabled for every page this fragment loads.
        mContentWebView.getSettings().setJavaScriptEnabled(true);
        mContentWebView.getSettings().setDomStorageEnabled(true);
        mContentWebView.getSettings().setAllowFileAccess(true);

        mContentWebView.getSettings().setBuiltInZoomControls(true);
        mContentWebView.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport, this starts pages at the smallest scale the WebView
        // allows, so wide pages open zoomed out.
        mContentWebView.setInitialScale(1);
        mContentWebView.getSettings().setDisplayZoomControls(false);

        mContentWebView.setWebViewClient(mWebViewClient);
        mContentWebView.setWebChromeClient(mWebViewChromeClient);
        // make the web view background transparent
        mContentWebView.setBackgroundColor(0x00000000);
        // Renders the WebView on a hardware layer.
        mContentWebView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
    }

    @Override
    protected void updateBackButton() {
        // The dialog's back button stays visible in every state.
        if (mBackButton != null) {
            mBackButton.setVisibility(View.VISIBLE);
        }
        if (mNavigationBackButton != null) {
            // Shown while either direction is possible, but enabled and fully opaque only when
            // back is possible. After going back from the second page, canGoBack is false and
            // canGoForward is true, so the button is visible, disabled, at alpha 0.5.
            mNavigationBackButton.setVisibility(mContentWebView.canGoBack() || mContentWebView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
            mNavigationBackButton.setEnabled(mContentWebView.canGoBack());
            mNavigationBackButton.setAlpha(mContentWebView.canGoBack() ? 1 : 0.5f);
        }
        if (mNavigationForwardButton != null) {
            // Unlike the back button, the forward button is hidden whenever forward is not
            // possible.
            mNavigationForwardButton.setVisibility(mContentWebView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
