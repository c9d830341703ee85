/*
 * Shows the tutorial page in a WebView, loading the path from the hello message of the main JSON.
 * Back presses walk the WebView history first, and a link with the close scheme ends the
 * onboarding through the hosting OnboardingFragment.
 */
package com.obnomex.epaper.onboarding;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.obnomex.p4p.App;

public class OnboardingTutorialFragment extends BaseFragment {

    /**
     * Stays false until a URL was actually loaded, so onResume() retries the load; reset when the
     * view is destroyed so a new view loads again.
     */
    protected boolean mContentLoaded = false;
    protected WebView mContentWebView;
    protected View mLoadingProgressBar;
    protected View mRootView;

    public OnboardingTutorialFragment() {
    }

    protected void loadContent() {

        // When the state or hello message is missing the method returns without setting the flag,
        // so the next resume tries again.
        if(App.get().getState() == null || App.get().getState().getMainJSON() == null || App.get().getState().getMainJSON().getHelloMessageObject() == null) {
            return;
        }
        String url = BaseApp.get().getState().getMainJSON().getHelloMessageObject().getTutorialMessagePath();

        mContentWebView.loadUrl(url);
        mContentLoaded = true;

    }

    /**
     * Shows the progress view while a page loads and hides it when loading ends.
     */
    private WebViewClient mWebViewClient = new BaseWebViewClient() {
        @Override
        public FragmentActivity getActivity() {
            return OnboardingTutorialFragment.this.getActivity();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mLoadingProgressBar != null) {
                mLoadingProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mLoadingProgressBar != null) {
                mLoadingProgressBar.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme() != null) {
                    String scheme = uri.getScheme();
                    if (scheme.equalsIgnoreCase("close")) {
                        Fragment parentFragment = OnboardingTutorialFragment.this.getNavigationFragment();
                        if(parentFragment instanceof OnboardingFragment) {
                            ((OnboardingFragment)parentFragment).close();
                        }
                        return true;
                    }
                }

            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    };

    /**
     * Lets the host show its back button only while the WebView has history to go back to.
     */
    @Override public boolean canHandleBackPressed() {
        return mContentWebView.canGoBack();
    }
    @Override public boolean handleBackPressed() {
        if(mContentWebView.canGoBack()) {
            mContentWebView.goBack();
            return true;
        }
        return false;
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.onboarding_tutorial_fragment, container, false);

        mLoadingProgressBar = mRootView.findViewById(R.id.webview_ProgressView);
        mContentWebView = mRootView.findViewById(R.id.webview_ContentWebView);

        return mRootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        mContentLoaded = false;
    }

    /**
     * Pausing and resuming the WebView with the fragment keeps its timers and media in step with
     * the page lifecycle.
     */
    @Override public void onPause() {
        super.onPause();
        mContentWebView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        mContentWebView.onResume();

        if(mContentLoaded == false) {
            loadContent();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cache, form data and history are cleared so every display starts fresh and back
        // presses cannot reach earlier pages.
        mContentWebView.clearCache(true);
        mContentWebView.clearFormData();
        mContentWebView.clearHistory();
        mContentWebView.getSettings().setJavaScriptEnabled(true);
        mContentWebView.getSettings().setAllowFileAccess(true);

        mContentWebView.getSettings().setBuiltInZoomControls(true);
        mContentWebView.getSettings().setUseWideViewPort(true);
        // A 1 percent initial scale with the wide viewport lets the page start zoomed out as far
        // as allowed.
        mContentWebView.setInitialScale(1);
        mContentWebView.getSettings().setDisplayZoomControls(false);

        mContentWebView.setWebViewClient(mWebViewClient);
        mContentWebView.setWebChromeClient(new WebChromeClient());
        // Fully transparent, so the fragment's own background shows behind the page.
        mContentWebView.setBackgroundColor(0x00000000);
        mContentWebView.setLayerType(View.LAYER_TYPE_HARDWARE,null);

    }

}
