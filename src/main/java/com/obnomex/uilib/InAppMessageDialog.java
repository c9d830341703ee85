/*
 * Shows messages in a dialog in one of two modes, chosen by the constructor. List mode pages
 * through InappMessage objects with left/right buttons. Each message is shown either as a URL
 * loaded into the first WebView or as scrolling plain text, and InappMsgService confirms it once
 * it has been displayed. Three-tab mode loads up to three HTML bodies into three WebViews and
 * switches between them with radio buttons. All three WebViews route links through a static custom
 * URL handler, and each constructor points that handler's dialog reference at itself.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class InAppMessageDialog extends Dialog {

	private View mHelloToolbar;
	private WebView mHelloMessageWebView;
	private RadioButton mHelloMessageRadioButton;
	private WebView mUpdateMessageWebView;
	private RadioButton mUpdateMessageRadioButton;
	private WebView mEolMessageWebView;
	private TextView mInAppMsgPlainTextView;
	private RadioButton mEolMessageRadioButton;
	private View mCloseButton;

	private View mInAppToolbar;
	private TextView mInAppMsgIndicator;
	private ImageButton mInAppMsgLeft;
	private ImageButton mInAppMsgRight;
	/**
	 * Zero-based position in mInAppMsgs of the message on screen; it changes only together with
	 * mCurrentInAppMsg.
	 */
	private int mCurrentInAppMsgIdx;
	/**
	 * Stays null in three-tab mode, so index checks there always fail and arrow navigation does
	 * nothing.
	 */
	private List<InappMessage> mInAppMsgs = null;
	private InappMessage mCurrentInAppMsg = null;
	
	/**
	 * Shared by every instance; replacing it through setCustomUrlHandler affects only dialogs
	 * built afterwards, since constructors attach the object current at that moment.
	 */
	private static InAppMessageCustomUrlHandler mCustomUrlHandler = new InAppMessageCustomUrlHandler();
	private static final String LOG_TAG = InAppMessageDialog.class.getSimpleName(); 
	
	
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InAppMessageDialog.this.dismiss();
		}
	};
	
	/**
	 * Acts only on the checked event because unchecking the previous radio button also fires.
	 * Checking a button shows its WebView and hides the other two.
	 */
	private CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.VISIBLE);
				mUpdateMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mUpdateMessageWebView.setVisibility(View.VISIBLE);
				mEolMessageWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mUpdateMessageWebView.setVisibility(View.INVISIBLE);
				mEolMessageWebView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * One listener serves both arrows and tells them apart by identity. The index moves only when
	 * the target is in range, so left at index 0 or right at the last message does nothing.
	 */
	private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == InAppMessageDialog.this.mInAppMsgLeft) {

				if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
					// The pre-decrement updates the field before the lookup, so the index and the
					// current message stay in step.
					mCurrentInAppMsg = mInAppMsgs.get(--mCurrentInAppMsgIdx);
					showInAppMsg();
				}

			} else if (v == InAppMessageDialog.this.mInAppMsgRight) {
				
				if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
					mCurrentInAppMsg = mInAppMsgs.get(++mCurrentInAppMsgIdx);
					showInAppMsg();
				}

			}
		}
	};
	/**
	 * True only for a non-null list and 0 <= newIdx < size; with 3 messages, indexes 0 to 2 pass
	 * and 3 or -1 fail.
	 */
	private boolean checkIsNewInAppIdxIsAvailable(int newIdx) {
		if (mInAppMsgs==null) { return false; }
		if (newIdx>=0 && newIdx<mInAppMsgs.size()) { 
			return true; 
		} else {
			return false;
		}
	}


	// Constructor for InAppMessage 
	// Handle messages from inappmsg
	public InAppMessageDialog(Context context, List<InappMessage> inAppMsgs, int dialogLayoutId) {
		super(context, R.style.WebViewDialogTheme);
				
		setContentView(dialogLayoutId);
		
		// The handler is static, so from now on its URL callbacks report this dialog, until
		// another dialog is constructed.
		mCustomUrlHandler.mDlg = this; // NOTE: is static
		
		mHelloToolbar = findViewById(R.id.HelloMessageDialog_TopLayout);
		mInAppToolbar = findViewById(R.id.InAppMsgToolbarLayout);

		mCloseButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		mCloseButton.setOnClickListener(closeClickListener);

			
			mHelloMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
			mHelloMessageWebView.setVisibility(View.INVISIBLE);
			// Links in each WebView go through InappBrowserActivity, with the shared custom
			// handler attached as the extra URL handler.
			InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
			mUpdateMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
			InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
			mUpdateMessageWebView.setVisibility(View.GONE);
			mEolMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
			InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
			mEolMessageWebView.setVisibility(View.GONE);
			
			mInAppMsgPlainTextView = (TextView) findViewById(R.id.inAppMsgTxt);
			mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
			mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());
			
			
			
	
			// Guarded because setLayerType exists only from API 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}			
			
			
			// The hello toolbar belongs to three-tab mode only.
			mHelloToolbar.setVisibility(View.GONE);
			
			// The arrows and counter are looked up only for more than one message, so they stay
			// null otherwise; showInAppMsg touches the counter under the same size check.
			if (inAppMsgs!=null && inAppMsgs.size()>1) {
				mInAppToolbar.setVisibility(View.VISIBLE);
				
				mInAppMsgLeft = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnLeft);
				mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
				mInAppMsgRight = (ImageButton) findViewById(R.id.InAppMsgToolbarBtnRight);
				mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
				
				
				mInAppMsgIndicator = (TextView) findViewById(R.id.InAppMsgToolbarCountTxt);				
				
			} else {
				mInAppToolbar.setVisibility(View.INVISIBLE);				
			}
			
			// A null or empty list shows nothing, and the WebView and text view stay invisible.
			mInAppMsgs = inAppMsgs;
			mCurrentInAppMsgIdx = 0;
			if (inAppMsgs!=null && inAppMsgs.size()>0) {
				mCurrentInAppMsg = inAppMsgs.get(mCurrentInAppMsgIdx);
				showInAppMsg();
			}
			
			// The second dialog layout gets transparent WebViews; every other layout gets white
			// ones.
			if (dialogLayoutId==R.layout.in_app_message_dialog2) {
				mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
				mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
				mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));	
				
			} else {
			
			
				mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
				mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
				mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
			
			}
	}
	
	

	public static void setCustomUrlHandler(InAppMessageCustomUrlHandler customUrlHandler) {
		mCustomUrlHandler = customUrlHandler;
	}

	/**
	 * Renders mCurrentInAppMsg and does nothing if it is null.
	 */
	private void showInAppMsg() {
		if (mCurrentInAppMsg==null) { return; }
		if (mInAppMsgs.size() >1) {
			// Shows a one-based counter; index 1 of 3 messages reads "2 / 3".
			mInAppMsgIndicator.setText((mCurrentInAppMsgIdx+1) + " / " + mInAppMsgs.size());
		} 
		
		// Only the exact string "HTML" takes this branch; any other type, including one cased
		// differently, is shown as text.
		if (mCurrentInAppMsg.getType().equals("HTML")) {
				mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
				mHelloMessageWebView.setVisibility(View.VISIBLE);
				try {
					String downloadedHtmlFileName = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
					
					// A downloaded local copy wins; without it the message text itself is loaded
					// as the URL.
					String loadableUrl = (downloadedHtmlFileName!=null) ? downloadedHtmlFileName : mCurrentInAppMsg.getMessgeText();
					
					mHelloMessageWebView.loadUrl(loadableUrl);
					// Confirmation runs on every display, including when the user returns to a
					// message with the arrows. An exception earlier in the block is swallowed and
					// skips it.
					InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
				} catch (Exception e) {
				}
		} else { // Not HTML
			try {
				mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
				mHelloMessageWebView.setVisibility(View.INVISIBLE);
				mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());
				InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
			} catch (Exception e) {
			}
		}
		
	}

	// Constructor for hellomessages
	public InAppMessageDialog(final Context context, String helloMessageBodyHtml, String updateMessageBodyHtml, String eolBodyHtml, int dialogLayoutId) {
		super(context, R.style.WebViewDialogTheme);
		
		setContentView(dialogLayoutId);
		
		mCustomUrlHandler.mDlg = this;

		mHelloToolbar = findViewById(R.id.HelloMessageDialog_TopLayout);
		mInAppToolbar = findViewById(R.id.InAppMsgToolbarLayout);
		// Three-tab mode shows the radio-button toolbar and hides the arrow toolbar.
		mHelloToolbar.setVisibility(View.VISIBLE);
		mInAppToolbar.setVisibility(View.INVISIBLE);
		
		mInAppMsgPlainTextView = (TextView) findViewById(R.id.inAppMsgTxt);
		mInAppMsgPlainTextView.setVisibility(View.GONE);
		
		mCloseButton = findViewById(R.id.HelloMessageDialog_CloseButton);
		mCloseButton.setOnClickListener(closeClickListener);

		mHelloMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_HelloButton);
		mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
		mUpdateMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_UpdateButton);
		mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
		mEolMessageRadioButton = (RadioButton) findViewById(R.id.HelloMessageDialog_EOLButton);
		mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);

		mHelloMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_HelloWebView);
		mHelloMessageWebView.setVisibility(View.INVISIBLE);
		InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
		mUpdateMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_UpdateWebView);
		mUpdateMessageWebView.setVisibility(View.INVISIBLE);
		InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
		mEolMessageWebView = (WebView) findViewById(R.id.HelloMessageDialog_EOLWebView);
		InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true).setExtraUrlHandler(mCustomUrlHandler);
		mEolMessageWebView.setVisibility(View.INVISIBLE);

		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The first non-null body in the order hello, update, EOL becomes the selected tab. Its
		// WebView is made visible directly, in addition to what the checked listener does.
		if (helloMessageBodyHtml == null) {
			mHelloMessageRadioButton.setEnabled(false);
		} else {
			mHelloMessageRadioButton.setChecked(true);
			mHelloMessageWebView.setVisibility(View.VISIBLE);
		}
		
		if (updateMessageBodyHtml == null) {
			mUpdateMessageRadioButton.setEnabled(false);			
		} else {
			if (helloMessageBodyHtml==null) {
				// Set active
				mUpdateMessageRadioButton.setChecked(true);
				mUpdateMessageWebView.setVisibility(View.VISIBLE);
			}
		}
		if (eolBodyHtml == null) {
			mEolMessageRadioButton.setEnabled(false);			
		} else {
			if (helloMessageBodyHtml ==null && updateMessageBodyHtml == null) {
				// Set active
				mEolMessageRadioButton.setChecked(true);
				mEolMessageWebView.setVisibility(View.VISIBLE);
			}
		}
		// Collects the buttons of the present bodies in display order, so their count drives the
		// styling below; the capacity is only an initial size.
		List<RadioButton> radioButtons = new ArrayList<>(5);

		if (helloMessageBodyHtml == null) {
			mHelloMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				// Base64-encoding the UTF-8 bytes and passing "base64" stops loadData from reading
				// characters such as '%' or '#' as URL syntax. The charset tells the WebView how
				// to decode the bytes.
				mHelloMessageWebView.loadData(Base64.encodeToString(helloMessageBodyHtml.getBytes("UTF-8"), Base64.DEFAULT),
						"text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			radioButtons.add(mHelloMessageRadioButton);
		}
		if (updateMessageBodyHtml == null) {
			mUpdateMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				mUpdateMessageWebView.loadData(Base64.encodeToString(updateMessageBodyHtml.getBytes("UTF-8"), Base64.DEFAULT),
						"text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			radioButtons.add(mUpdateMessageRadioButton);
		}
		if (eolBodyHtml == null) {
			mEolMessageRadioButton.setVisibility(View.GONE);
		} else {
			try {
				mEolMessageWebView.loadData(Base64.encodeToString(eolBodyHtml.getBytes("UTF-8"), Base64.DEFAULT),
						"text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			radioButtons.add(mEolMessageRadioButton);
		}
		
		// In the second layout a lone tab button is made invisible rather than gone, so it keeps
		// its space.
		if (dialogLayoutId==R.layout.in_app_message_dialog2) {
			mInAppToolbar.setVisibility(View.GONE);

			if (radioButtons.size()==1) {
				radioButtons.get(0).setVisibility(View.INVISIBLE); 
			}
			
			mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
			mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
			mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));	
			
		} else {

			mHelloMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
			mUpdateMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
			mEolMessageWebView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
			
			// The background is picked by count. With only hello and EOL present the list is
			// [hello, EOL], so hello gets the left background and EOL the right. With no bodies
			// nothing is styled.
			switch (radioButtons.size()) {
			case 1:
				radioButtons.get(0).setVisibility(View.INVISIBLE); 
				break;
			case 2:
				radioButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
				radioButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
				break;
			case 3: 
				radioButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
				radioButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
				radioButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
				break;
			}
		
		}
	}

	/**
	 * Bridges the WebView link callback to a dialog-aware hook; subclasses override
	 * customUrlAction and get the dialog most recently constructed.
	 */
	public static class InAppMessageCustomUrlHandler implements InappBrowserActivity.ExtraUrlHandler {
		
		/**
		 * Set by each constructor and null until the first dialog is built; a newer dialog
		 * overwrites it.
		 */
		private InAppMessageDialog mDlg;

		@Override
		public final boolean handleUrlLoading(WebView v, String url) {
			// Final, so subclasses customize through customUrlAction only; the boolean is passed
			// straight back to the link handler.
			return customUrlAction(mDlg, v, url);
		}

		/** override me */
		public boolean customUrlAction(InAppMessageDialog mDlg, WebView v, String url) {
			// By default this claims no URL and returns false for every URL.
			return false;
		}

	}
}
