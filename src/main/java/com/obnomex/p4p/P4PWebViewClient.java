/*
 * Routes page navigation: App may claim the URL first, then a registered deeplink handler; all
 * other URLs load normally in the WebView.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.deeplinks.P4PDeeplinkHandler;
import com.obnomex.deeplinks.P4PDeeplinks;

public class P4PWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		if (App.get().webViewShouldOverrideUrlLoading(view, url))
			return true;
		
		final P4PDeeplinkHandler deeplinkHandler = P4PDeeplinks.findHandlerForUrl(url);

		// A matching deeplink handler takes the URL, and true stops the WebView from loading it.
		if (deeplinkHandler != null) {
			deeplinkHandler.handleUrl(url);
			return true;
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}
	
}
