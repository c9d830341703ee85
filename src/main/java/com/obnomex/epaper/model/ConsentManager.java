package com.obnomex.epaper.model;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.BuildConfig;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;

/**
 * The user's tracking consent. The consent view shows the privacy page of the app's server with an
 * accept and a decline button; the choice is stored and handed on to the trackers and ads.
 */
public class ConsentManager implements View.OnClickListener {

	private static final String PREF_CONSENT = "cmpConsentGiven";

	/**
	 * Created on the first call to get(); get() takes no lock.
	 */
	private static ConsentManager mInstance;

	private View mConsentView;
	private WebView mWebView;
	private Button mAcceptButton;
	private Button mDeclineButton;

	public static ConsentManager get() {
		if ( mInstance == null ) {
			mInstance = new ConsentManager();
		}
		return mInstance;
	}

	public boolean isConsentEnabled() {
		return BuildConfig.CMP_ENABLED;
	}

	/** shows the consent view as long as the user has not made a choice */
	public void loadConsentView( MainActivity aActivity ) {
		// Checks contains(), not the stored value, so a stored decline also counts as a choice and
		// the view is not shown again.
		if ( !App.getPreferences().contains( PREF_CONSENT ) ) {
			showConsentView( aActivity );
		}
	}

	@SuppressLint( "SetJavaScriptEnabled" )
	public void showConsentView( FragmentActivity aActivity ) {
		// Only one consent view at a time: a call while it is shown does nothing, and so does a
		// call for a finishing activity.
		if ( aActivity == null || aActivity.isFinishing() || mConsentView != null ) return;

		mWebView = new WebView( aActivity );
		mWebView.getSettings().setJavaScriptEnabled( true );
		// With a WebViewClient set, links open inside this WebView and build its history, which
		// onBackPressed() walks back through.
		mWebView.setWebViewClient( new WebViewClient() );
		mWebView.loadUrl( BaseApp.get().getPrivacyUrl() );

		mDeclineButton = new Button( aActivity );
		mDeclineButton.setText( R.string.tracking_negative_button );
		mDeclineButton.setOnClickListener( this );
		mAcceptButton = new Button( aActivity );
		mAcceptButton.setText( R.string.tracking_positive_button );
		mAcceptButton.setOnClickListener( this );

		LinearLayout buttons = new LinearLayout( aActivity );
		// Width 0 with weight 1 on both buttons splits the row into equal halves.
		buttons.addView( mDeclineButton, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) );
		buttons.addView( mAcceptButton, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) );

		LinearLayout view = new LinearLayout( aActivity );
		view.setOrientation( LinearLayout.VERTICAL );
		view.setBackgroundColor( Color.WHITE );
		// A clickable overlay takes the touches, so the screen beneath it cannot be used until the
		// view is gone.
		view.setClickable( true );
		// Height 0 with weight 1 gives the WebView all the height the button row leaves.
		view.addView( mWebView, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f ) );
		view.addView( buttons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		ViewGroup content = aActivity.findViewById( android.R.id.content );
		// Laid over the whole activity content as its last child.
		content.addView( view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		// Set last. hideConsentView(), onBackPressed() and the guard above treat a non-null view
		// as shown.
		mConsentView = view;
	}

	private void hideConsentView() {
		if ( mConsentView == null ) return;
		( (ViewGroup) mConsentView.getParent() ).removeView( mConsentView );
		mWebView.destroy();
		// All references are cleared, so the next showConsentView() builds a new view and WebView.
		mConsentView = null;
		mWebView = null;
		mAcceptButton = null;
		mDeclineButton = null;
	}

	@Override
	public void onClick( View aView ) {
		if ( aView == mAcceptButton ) {
			setConsent( true );
		} else if ( aView == mDeclineButton ) {
			setConsent( false );
		}
	}

	private void setConsent( boolean aConsent ) {
		// apply() writes in the background, but contains() on these preferences sees the value at
		// once.
		App.editPreferences().putBoolean( PREF_CONSENT, aConsent ).apply();

		// Every tracker and the ad tag manager gets the same flag. A new tracker needs its own
		// line here.
		BaseApp.get().getGA().setTrackingEnabled( aConsent );
		BaseApp.get().getIVW().setTrackingEnabled( aConsent );
		BaseApp.get().getAppCenter().setTrackingEnabled( aConsent );
		BaseApp.get().getP4PTracking().setTrackingEnabled( aConsent );
		AdTagManager.get().setTrackingEnabled( aConsent );

		hideConsentView();
	}

	public boolean onBackPressed() {
		if ( mConsentView == null ) return false;
		// Back first goes back inside the privacy page.
		if ( mWebView.canGoBack() ) {
			mWebView.goBack();
		} else if ( App.getPreferences().contains( PREF_CONSENT ) ) {
			// opened again from the menu: back leaves the choice as it was
			hideConsentView();
		}
		// Back is consumed while the view is shown. On the first run it never closes the view
		// without a choice.
		return true;
	}

	/**
	 * Removes the view without storing a choice. Until there is one, loadConsentView() shows it
	 * again.
	 */
	public void onPause() {
		hideConsentView();
	}

	public void showDebugInfo( FragmentActivity aActivity ) {
		BaseApp app = BaseApp.get();
		SharedPreferences prefs = App.getPreferences();
		// Shows "-" when no choice is stored, otherwise the stored true or false.
		String msg = "consent: " + ( prefs.contains( PREF_CONSENT ) ? prefs.getBoolean( PREF_CONSENT, false ) : "-" )
				+ "\naccountId: " + app.cmpAccountId()
				+ "\npropertyId: " + app.cmpPropertyId()
				+ "\npropertyName: " + app.cmpPropertyName()
				+ "\npmId: " + app.cmpPMId()
				+ "\nprivacyUrl: " + app.getPrivacyUrl()
				+ "\nGA: " + app.getGA().trackingEnabled()
				+ "\nIVW: " + app.getIVW().trackingEnabled()
				+ "\nAppCenter: " + app.getAppCenter().trackingEnabled()
				+ "\nAds: " + AdTagManager.get().trackingEnabled();

		new AlertDialog.Builder( aActivity )
				.setTitle( "CMP" )
				.setMessage( msg )
				.setPositiveButton( R.string.ok, null )
				.show();
	}
}
