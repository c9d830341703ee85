/*
 * Shows up to two HTML messages, each in its own WebView, with radio buttons to switch between
 * them when both are given. With only one message, the radio buttons and the other WebView are
 * hidden. With none, only the close button stays visible. The checked-change listeners swap which
 * WebView is visible, and the close button dismisses the dialog.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obnomex.p4plib.R;

public class HelloMessageDialog extends Dialog {
	
	private WebView helloMessageWebView;
	private WebView updateMessageWebView;
	private View closeButton;
	private RadioButton helloMessageRadioButton;
	private RadioButton updateMessageRadioButton;
	
	public HelloMessageDialog(Context context, String helloMessage, String updateMessage, int layoutID) {
		
		super(context, R.style.WebViewDialogTheme);
		
		// The layout must contain views with all five ids looked up below, because each result is
		// used without a null check.
		setContentView(layoutID);
		
		closeButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		closeButton.setOnClickListener(closeClickListener);
		
		helloMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_HelloButton);
		helloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		
		updateMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
		
		helloMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
		
		updateMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
		
		if((helloMessage != null) && (updateMessage != null)){
			helloMessageRadioButton.setVisibility(View.VISIBLE);
			updateMessageRadioButton.setVisibility(View.VISIBLE);
			// Checking hello fires helloButtonListener, which shows the hello view and hides the
			// update view.
			helloMessageRadioButton.setChecked(true);
		}
		else if (helloMessage != null) {
			helloMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setVisibility(View.INVISIBLE);
			helloMessageRadioButton.setChecked(true);
			updateMessageWebView.setVisibility(View.INVISIBLE);
		} 
		else if (updateMessage != null) {
			helloMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setChecked(true);
			helloMessageWebView.setVisibility(View.INVISIBLE);
		}
		else {
			helloMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageRadioButton.setVisibility(View.INVISIBLE);
			updateMessageWebView.setVisibility(View.INVISIBLE);
			helloMessageWebView.setVisibility(View.INVISIBLE);
		}
		
		if (helloMessage != null) {
			
			String mimeType = "text/html; charset=UTF-8";
			// The string is loaded as UTF-8 HTML with no base URL and no history URL.
			helloMessageWebView.loadDataWithBaseURL(null, helloMessage, mimeType, "UTF-8", null);
			
		}
		if (updateMessage != null) {
			
			String mimeType = "text/html; charset=UTF-8";
			updateMessageWebView.loadDataWithBaseURL(null, updateMessage, mimeType, "UTF-8", null);
			
		}
		
	}
	
	
	/**
	 * Field initializers run before the constructor body, so these listeners already exist when
	 * they are registered.
	 */
	private android.view.View.OnClickListener closeClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a button becoming checked is handled; unchecked events are ignored.
			if(isChecked){
				helloMessageWebView.setVisibility(View.VISIBLE);
				updateMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				updateMessageWebView.setVisibility(View.VISIBLE);
				helloMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	
}
