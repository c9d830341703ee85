/*
 * Full-screen web view that shows the SSO login page and closes itself once the page navigates to
 * a URL that SSO.processLoginSuccessUrl accepts. After each page finishes loading, it passes
 * device parameters to the page through SSO.callJavascriptSetParams. A static flag set by
 * showWebView_Login decides whether closing without a successful login logs the user out of SSO.
 */
package com.obnomex.p4p.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4plib.R;

/**
 *	activity for inapp-browser
 */
public class SSOWebViewActivity extends P4PActivity {

	public final static boolean DBG = false;
	
	public static final String TAG = "SSO-WebView";
		
	public static final String EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	
	
	public static final String ENTRY_LOGIN = "login"; 
	
		
	/**
	 * Static, so all instances share it and it persists between launches; it is cleared when login
	 * succeeds or when closing has already requested the logout.
	 */
	private static boolean mMustBeLoggedInAfterMyPassWebViewClosed = false;

	
	private WebView wv;
	private TextView titleTextView;
	private String title;
	private String mEntryPoint;
	

	/**
	 * True makes a later close call App.ssoLogout, unless a login success URL has cleared the flag
	 * first.
	 */
	public static void showWebView_Login(Activity a, boolean doLogoutAfterClosed) {
		mMustBeLoggedInAfterMyPassWebViewClosed = doLogoutAfterClosed;
		
		Intent i = new Intent(a, SSOWebViewActivity.class);
		i.putExtra(EXTRA_ENTRY_POINT, ENTRY_LOGIN);
        a.startActivity(i);
        a.overridePendingTransition(R.anim.slide_in, 0);
	}


	/**
	 * Called as a button handler with the clicked view and from code with a view or null; the
	 * argument is not used.
	 */
	public void closeActivity(View btnCancel) {
		if(mMustBeLoggedInAfterMyPassWebViewClosed) {
			mMustBeLoggedInAfterMyPassWebViewClosed = false; 
			App.get().ssoLogout();
		}
		
		finish();
		overridePendingTransition( 0, R.anim.slide_out);
    }

	@Override
	public void onBackPressed() {
		closeActivity(null);
	}
	
	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

            App.get().sso().callJavascriptSetParams(view);

		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A success URL is handled here instead of being loaded, and the flag is cleared first
			// so the close that follows does not log the user out.
			if(App.get().sso().processLoginSuccessUrl(url)) {
				mMustBeLoggedInAfterMyPassWebViewClosed = false;
				closeActivity(view);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.act_sso_inapp_browser);

		wv = (WebView)findViewById(R.id.webView);
		// Each visit starts without cached content, saved form entries or back history from an
		// earlier one.
		wv.clearCache(true);
		wv.clearFormData();
		wv.clearHistory();
		wv.setScrollContainer(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);

		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setInitialScale(1);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			wv.getSettings().setDisplayZoomControls(false);
		}

		titleTextView = (TextView)findViewById(R.id.webViewTitleTextView);
		// The title is null unless the caller set EXTRA_TITLE; showWebView_Login does not set it,
		// so the title view stays empty on that path.
		title = getIntent().hasExtra(EXTRA_TITLE)?getIntent().getStringExtra(EXTRA_TITLE):null;
		titleTextView.setText(title);

		wv.setWebViewClient(webViewClient);
						
		mEntryPoint = getIntent().getStringExtra(EXTRA_ENTRY_POINT);
		// Only the login entry point loads a page; any other value leaves the web view blank.
		if(mEntryPoint.equals(ENTRY_LOGIN))
			wv.loadUrl(App.get().sso().getLoginUrl());
	}

	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
