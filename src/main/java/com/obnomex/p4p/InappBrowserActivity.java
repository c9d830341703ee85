/*
 * Shows either a URL or an HTML string in a WebView, with a title bar and a loading indicator.
 * openUrl and openData build an intent for mActivitySubClass, which setSubClass can replace, and
 * start it; onCreate reads the extras and prefers the URL over the data. HistoryWebViewClient
 * pushes each new URL onto a stack and reports the back state to the goBackStateChanged hook on
 * the UI thread. WebViewLinkHandlerWebClient can be attached to any other WebView so that its http
 * links open in this activity, with an optional ExtraUrlHandler asked first. onStart and onStop
 * report to GlobalAppMonitor.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.ActivityUtils;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled") 
public class InappBrowserActivity extends Activity {

	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_DATA = "EXTRA_DATA";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_ZOOM = "EXTRA_ZOOM_ALLOWED";
	
	/**
	 * Target class for launch intents and for the manifest check; setSubClass swaps it so that a
	 * subclass is started instead.
	 */
	private static Class<?> mActivitySubClass = InappBrowserActivity.class;
	
	private String url = null;
	private String title= null;
	
	private WebView wv;
	private HistoryWebViewClient client = new HistoryWebViewClient();
	private ProgressBar loadingProgressBar;
	
	private TextView titleTextView;
	
	/** attaches a client to the given WebView that opens its http links in this activity */
	public static WebViewLinkHandlerWebClient attachAsLinkHandler(WebView w, String title, boolean zoom) {
		// Returns the client so the caller can add an ExtraUrlHandler.
		WebViewLinkHandlerWebClient client = new WebViewLinkHandlerWebClient(title, zoom);
		w.setWebViewClient(client);
		return client;
	}
	
	//subclass hook --------------------------------------------------------------------
	public static void checkManifest(Context c) {
		// Throws IllegalStateException if the current target class is not declared; call it after
		// setSubClass so that the subclass is the one checked.
		if(!ActivityUtils.activityDeclaredInManifest(c, mActivitySubClass)) throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
	}
	//subclass hook 
	public static void setSubClass(Class<? extends InappBrowserActivity> clazz) {
		mActivitySubClass = clazz;
	}
	//-----------------------------------------------------------------------------------
	
	
	public  static void openUrl(Context ctx, String url, String title, boolean zoomAllowed) {
		Intent i = new Intent(ctx.getApplicationContext(), mActivitySubClass);
		i.putExtra(EXTRA_URL, url);
		// The title is only added when non-null. A missing title makes onCreate leave it null, so
		// each page's own title is shown.
		if(title!=null) {
			i.putExtra(EXTRA_TITLE, title);
		}
		i.putExtra(EXTRA_ZOOM, zoomAllowed);
		
		ctx.startActivity(i);
		
		// The slide-in transition is applied only when the caller is an Activity, since
		// overridePendingTransition exists only there.
		if (ctx instanceof Activity) {
			((Activity)ctx).overridePendingTransition(R.anim.slide_in, 0);
		}
		
		
	}
		
	public static void openData(Context ctx, String data, String title, boolean zoomAllowed) {
		Intent i = new Intent(ctx.getApplicationContext(), mActivitySubClass);
		// No URL extra is set, so onCreate takes the data branch.
		i.putExtra(EXTRA_DATA, data);
		if(title!=null) {
			i.putExtra(EXTRA_TITLE, title);
		}
		i.putExtra(EXTRA_ZOOM, zoomAllowed);
		
		ctx.startActivity(i);
		if (ctx instanceof Activity) {
			((Activity)ctx).overridePendingTransition(R.anim.slide_in, 0);
		}
	}
	
	public void closeActivity(View v) {
		// Stops any loading before finishing, then plays the slide-out exit animation.
		this.wv.stopLoading();
		this.finish();
		overridePendingTransition(0, R.anim.slide_out);
	}
	
	@Override
	public void onBackPressed() {
		// Back always closes the activity; it does not step back through WebView history.
		this.closeActivity(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.act_inapp_browser);		
		
		wv = (WebView) this.findViewById(R.id.webView);
		wv.setWebViewClient(client);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
        int os=Build.VERSION.SDK_INT;
		// Zoom defaults to true when the extra is missing. On API 11 and above the on-screen zoom
		// buttons are hidden while pinch zoom still works.
		wv.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOM, true));
        if (os>=11) wv.getSettings().setDisplayZoomControls(false);
		
		loadingProgressBar = (ProgressBar) this.findViewById(R.id.webViewProgressBar);
		
		titleTextView = (TextView) this.findViewById(R.id.webViewTitleTextView);
		
		if(this.getIntent().hasExtra(EXTRA_TITLE)) {
			this.title = this.getIntent().getStringExtra(EXTRA_TITLE);
		}
		
		// The title may be null here; onPageFinished then fills in the page title.
		titleTextView.setText(title);
		
		// If both extras are present, the URL wins and the data is ignored.
		this.url = this.getIntent().getStringExtra(EXTRA_URL);
		if(this.url!=null) {
			wv.loadUrl(this.url);
		}else {
			String data = this.getIntent().getStringExtra(EXTRA_DATA);
			// A null base URL is used, and an explicit UTF-8 charset is given so that non-ASCII
			// text in the HTML string renders correctly.
			wv.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", "UTF-8", null);//UTF-8 support
		}
	}

	
	
	/** override if needed */
	protected void goBackStateChanged(boolean canGoBack) {
		
	}

	protected void onResume() {
		super.onResume();
	};
	
	protected void onStart() {
		super.onStart();
		// Each start is paired with the componentStop in onStop, which keeps the monitor's counter
		// balanced.
		GlobalAppMonitor.componentStart(this);
	};
	
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);
	};
	
	
	class HistoryWebViewClient extends P4PWebViewClient {
												
		/**
		 * Maps a URL to the page title, recorded only when no fixed title was passed in.
		 */
		private HashMap<String, String> pageTitles = new HashMap<String, String>();
		private Stack<String> history = new Stack<String>();
		
		public synchronized boolean hasHistory() {
			return !this.history.isEmpty();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
			
			// A fixed title from the intent takes priority; otherwise the title bar follows each
			// finished page.
			if(title==null) {
				titleTextView.setText(view.getTitle());
				pageTitles.put(url, view.getTitle());
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
						
			AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
	    	// A null description is replaced by a generic error text before it is formatted into
	    	// the message.
	    	if(description==null) description = getString(R.string.unknown_browser_error);
	    	// Not cancelable, so the dialog stays until OK is pressed; the OK listener does
	    	// nothing beyond the default dismiss.
	    	builder.setMessage(getString(R.string.browser_error, description))
	    		.setCancelable(false)
	    	       .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	               
	    	           }
	    	       });
	    	
	    	AlertDialog alert = builder.create();
	    	alert.show();
			
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			
			synchronized (this.history) {
				// A URL equal to the top of the stack is not pushed again and triggers no
				// notification. Example: A, A, B gives [A, B].
				if(!this.history.empty()) {
					if(this.history.peek().equals(url)) {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
				this.history.push(url);
			}
			// Posted with runOnUiThread so that the hook always runs on the UI thread.
			runOnUiThread(new BackStateNotifier());
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	
	}
	
	class BackStateNotifier implements Runnable {

		@Override
		public void run() {
			// Reports false if the client is null.
			goBackStateChanged(client!=null ? client.hasHistory() : false);
		}
		
	}
	
	
	//================================================================================
	
	/**Opens http links of a WebView in this activity, using the current activity if there is one */
	public static class WebViewLinkHandlerWebClient extends P4PWebViewClient {
		
		protected String mTitle;
		protected boolean mZoomAllowed;
		
		public WebViewLinkHandlerWebClient(String title, boolean zoomAllowed) {
			mTitle=title;
			mZoomAllowed=zoomAllowed;
		}
		
		protected ExtraUrlHandler mExtraUrlHandler;
		
		
		public void setExtraUrlHandler(ExtraUrlHandler extraUrlHandler) {
			mExtraUrlHandler = extraUrlHandler;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			//extra override 
			if(mExtraUrlHandler!=null) {
				// The extra handler is asked first; returning true consumes the URL, and the
				// checks below are skipped.
				if (mExtraUrlHandler.handleUrlLoading(view, url)) return true; 
			}
			
			//default handling of P4PWebViewClient
			if(super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}

			// Any URL starting with "http", including https, opens a new browser activity and
			// returns true, so this WebView does not navigate. Other schemes return false and load
			// in place.
			if(url.startsWith("http")) {
		    	// The current activity is preferred, so the slide-in transition is applied;
		    	// otherwise the WebView's context is used.
		    	Context c = App.get().getCurrActivity();//current activity, else the WebView's context
		    	if(c==null) c=view.getContext();
				InappBrowserActivity.openUrl(c, url, mTitle, mZoomAllowed);
		    	return true;
		    }
			
		    return false;
		}
		
		
	}

	//================================================================================
	
	public interface ExtraUrlHandler{
		/** return true if override, otherwise false*/
		public boolean handleUrlLoading(WebView view, String url);
	}

}
