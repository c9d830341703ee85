/*
 * Shows a local HTML5 bundle in a WebView. showHtml5Box starts the configured activity class with
 * the bundle's index file URI. onCreate reads that URI back, derives the folder prefix, and
 * finishes unless the URI uses the file scheme. onStart sets up the WebView and loads the page.
 * Links inside the folder stay in the WebView, other links go to an external viewer, and a load
 * error closes the activity.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class PdfHTML5Activity extends PdfReaderBaseActivity {
	
	public static final String TAG = PdfHTML5Activity.class.getSimpleName();
	private String mUrl = null;
	/**
	 * URL prefix of the index file's folder. While it is empty, every URL starts with it, so every
	 * link loads in the WebView.
	 */
	private String mCommonPreffix = "";
	private WebView wv;
	private ProgressBar loadingProgressBar;
	
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onConsoleMessage(final String msg, final int lineNumber, final String sourceID) {
            Log.i(TAG, sourceID + "/line:" + lineNumber + "/msg: " + msg);
        }	
    };
	 
    public static final String EXTRA_URI = "EXTRA_URI";
    
	/**
	 * Shows the progress bar while a page loads. onStart looks up the bar before it calls loadUrl.
	 */
	private WebViewClient client = new WebViewClient() {
	
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
		
		// A load error ends the viewer. Both the OK button and cancelling the dialog call
		// closeActivity, and touches outside the dialog are ignored.
		@Override
		public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
			
			AlertDialog.Builder errorAlert = new AlertDialog.Builder(PdfHTML5Activity.this);
			String errorDescription = description == null ? getString(R.string.unknown_browser_error) : description;
			errorAlert.setMessage(getString(R.string.browser_error, errorDescription));
			errorAlert.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					closeActivity(null);
				}
			});
						
			errorAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					closeActivity(null);
				}
			});
			
			AlertDialog dialog = errorAlert.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load pages from the bundle's folder. Any other URL
			// goes to an ACTION_VIEW intent, and the method returns true even when no app can open
			// it, so the WebView never leaves the bundle.
			if(url.startsWith(mCommonPreffix))
				return false;
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
        	try{
        		startActivity(intent);
        	}catch(ActivityNotFoundException e){
        		Log.w(TAG, "No activity found to open " + url, e);
        	}
        	return true;
		}
	};
	
	/**
	 * Returns true once the activity is started. It returns false when PdfReader has no HTML5
	 * activity class, when the URI is null, or when anything throws. The slide-in animation is
	 * skipped only for a PdfReaderBaseActivity caller that reports no custom animation support.
	 */
	public static boolean showHtml5Box(Activity context, PdfMedia.PdfHtml5 pdfHtml5, PdfMedia pdfMedia){
		try{
			if(PdfReader.get().mHTML5ActivityClass == null)
				return false;
			File fileLocation = pdfHtml5.getIndexHtmlFile();
			Uri indexUri = Uri.fromFile(fileLocation);
			if(indexUri == null)
				return false;
        	Intent intent = new Intent(context, PdfReader.get().mHTML5ActivityClass);
        	intent.putExtra(EXTRA_URI, indexUri.toString());
        	context.startActivity(intent);
            if(!(context instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)context).supportsCustomAnimations() )
        	    context.overridePendingTransition(R.anim.slide_in, 0);
        	return true;
		}catch(Throwable t){
			Log.e(TAG, "Error launching article", t);
		}
		return false;
	}
	
	
	/**
	 * Takes a View so it can also serve as a layout click handler. Calls in code pass null.
	 */
	public void closeActivity(View view){
		finish();
        if(supportsCustomAnimations() )
		    overridePendingTransition(0, R.anim.slide_out);
	}
		
	@Override
	public void onBackPressed(){
		closeActivity(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			mUrl = getIntent().getStringExtra(EXTRA_URI);
		}catch(Throwable t){}
		
		try{
			Uri u = Uri.parse(mUrl);
			mCommonPreffix = mUrl.substring(0, mUrl.lastIndexOf(u.getLastPathSegment()));
		}catch(Throwable t){}
		
		// Finishes before inflating the layout unless a file URI was supplied.
		if(mUrl == null || !"file".equalsIgnoreCase(Uri.parse(mUrl).getScheme())){
			finish();
			return;
		}
		setContentView(R.layout.pdf_html5_activity);
		wv = (WebView)findViewById(R.id.webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		wv.getSettings().setBuiltInZoomControls(false);
		wv.getSettings().setSupportZoom(false);
		wv.setWebViewClient(client);
		wv.setWebChromeClient(chromeClient);
		
	    //setting zoom controller attributes
		wv.getSettings().setBuiltInZoomControls(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			wv.getSettings().setDisplayZoomControls(false);
		loadingProgressBar = (ProgressBar)findViewById(R.id.webViewProgressBar);
		wv.loadUrl(mUrl);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Blanks the view and drops the in-memory cache (false keeps disk files). onStart loads
		// the URL again when the activity returns.
		wv.clearView();
		wv.clearCache(false);
	}
}
