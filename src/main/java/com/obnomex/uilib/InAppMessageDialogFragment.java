/*
 * Shows a dialog with either a pageable list of pending in-app messages or up to three fixed HTML
 * texts (hello, update, end-of-life) switched by radio buttons. onCreate reads the layout id, the
 * message list, the three strings and a full-screen flag from the arguments. onCreateView inflates
 * that layout and takes setOnCreateViewForInAppMsg when the list is non-empty, otherwise
 * setOnCreateViewForHelloMsg. In the in-app path the left and right toolbar buttons move
 * mCurrentInAppMsgIdx and call showInAppMsg, which renders the message in the hello web view or in
 * a scrolling TextView and then confirms it to InappMsgService. Links in the web views open either
 * in an external browser through the inner client or through InappBrowserActivity, as the static
 * flag says when the views are built.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {

	
	/**
	 * Static, so it is shared by all instances; it is read only while the web views are set up, so
	 * changing it later does not affect web views that already exist.
	 */
	public static boolean OPENS_LINKS_IN_EXTERNAL_BROWSER = false;
	protected static final String LOG_TAG = InAppMessageDialogFragment.class.getSimpleName();
	
	/**
	 * Also compared with R.layout.in_app_message_dialog2 in both setup paths to choose transparent
	 * web view backgrounds instead of white ones.
	 */
	protected int dialogLayoutResId;
	/**
	 * Null when the argument is missing; null or empty selects the hello/update/end-of-life path
	 * in onCreateView.
	 */
	protected ArrayList<InappMessage> mInAppMsgs = null;
	
	/**
	 * Kept in step with mCurrentInAppMsgIdx by the navigation listener: the message is always
	 * fetched at the new index right after the index changes.
	 */
	protected InappMessage mCurrentInAppMsg = null;
	protected boolean shouldDialogBeFullScreen = false;
	protected int mCurrentInAppMsgIdx;
	
	protected View mCloseButton;
	/**
	 * In the in-app path this web view also displays HTML in-app messages, while the update and
	 * end-of-life web views stay hidden.
	 */
	protected WebView mHelloMessageWebView;
	protected WebView mUpdateMessageWebView;
	protected WebView mEolMessageWebView;
	
	protected TextView mInAppMsgIndicator;
	protected TextView mInAppMsgPlainTextView;
	
	protected ImageButton mInAppMsgLeft;
	protected ImageButton mInAppMsgRight;

	//Views and texts of the hello / update / end-of-life message layout
	protected RadioButton mHelloMessageRadioButton;
    protected RadioButton mUpdateMessageRadioButton;
    protected RadioButton mEolMessageRadioButton;
    protected View mHelloToolbar;
    protected View mInAppToolbar;
    /**
     * A null text disables and hides the matching radio button, and nothing is loaded into its web
     * view.
     */
    protected String updateMessage;
    protected String helloMessage;
    protected String eolMessage;

    /**
     * Goes through onCloseClicked so that a subclass can change what closing does by overriding
     * that protected method.
     */
    protected View.OnClickListener  closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseClicked();
        }
    };

    /**
     * The three checked listeners act only when their button becomes checked and ignore
     * unchecking. Each one shows its own web view and makes the other two INVISIBLE, so they keep
     * their layout space.
     */
    protected CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                mHelloMessageWebView.setVisibility(View.VISIBLE);
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };
    protected CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mUpdateMessageWebView.setVisibility(View.VISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };
    protected CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * The bounds check runs on idx-1 or idx+1 before the pre-decrement or pre-increment, so the
     * index never leaves the list. Example: with 3 messages at index 2, pressing right checks 3,
     * gets false, and nothing changes.
     */
    protected final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	if(v == mInAppMsgLeft){
        		if(checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx-1)){
                	mCurrentInAppMsg = mInAppMsgs.get(--mCurrentInAppMsgIdx);
                	showInAppMsg();
                }            		
        	}else if(v == mInAppMsgRight){
        		if(checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx+1)){
                	mCurrentInAppMsg = mInAppMsgs.get(++mCurrentInAppMsgIdx);
                	showInAppMsg();
                }
        	}
        }
    }; 

    
    /**
     * Returns false while the list is null, so navigation is a no-op when no messages were passed.
     */
    protected boolean checkIsNewInAppIdxIsAvailable(int newIdx){
    	if(mInAppMsgs == null)
    		return false;
    	else
    		return newIdx >= 0 && newIdx < mInAppMsgs.size();
    }
    
	    
    protected void onCloseClicked() {
        dismiss();
    }

    /**
     * The fragment must be created with an arguments bundle, because getArguments() is
     * dereferenced directly. Missing keys give 0, null or false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
        this.mInAppMsgs = getArguments().getParcelableArrayList("pendingMessages");        
        
        this.updateMessage = getArguments().getString("updateMessageString");
        this.helloMessage = getArguments().getString("helloMessageString");
        this.eolMessage = getArguments().getString("eolMessageString");
        this.shouldDialogBeFullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment framework attaches the returned view itself.
    	View rootView = inflater.inflate(this.dialogLayoutResId, container, false);
    	
    	//Has InApp Messages
    	if(mInAppMsgs != null && mInAppMsgs.size() > 0){    		 
    		return setOnCreateViewForInAppMsg(rootView);
    	}else{
    		return setOnCreateViewForHelloMsg(rootView);
    	}
    }
    
    /**
     * Confirms mCurrentInAppMsg rather than the msg parameter; showInAppMsg passes the current
     * message, so the two match for its calls. Subclasses can override this to react when a
     * message has been shown.
     */
    protected void onMessageLoaded(InappMessage msg){    	
    	InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
    }

	/**
	 * getDialog() returns null when the fragment is used as a plain embedded fragment, and then
	 * there is no window to size. The window exists once the dialog is created, which is why
	 * sizing happens here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() == null)
			return;
	
		if(this.shouldDialogBeFullScreen)
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

    
    /**
     * Sets up the tabbed layout: the in-app toolbar is hidden, the plain-text view is removed with
     * GONE, and the three web views receive the three strings.
     */
    protected View setOnCreateViewForHelloMsg(View rootView) {
        
    	this.mHelloToolbar = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
        this.mInAppToolbar = rootView.findViewById(R.id.InAppMsgToolbarLayout);               
        this.mHelloToolbar.setVisibility(View.VISIBLE);
        this.mInAppToolbar.setVisibility(View.INVISIBLE);
        this.mInAppMsgPlainTextView = (TextView)rootView.findViewById(R.id.inAppMsgTxt);
        this.mInAppMsgPlainTextView.setVisibility(View.GONE);
        
    	//setup the close button
        this.mCloseButton = rootView.findViewById(R.id.HelloMessageDialog_CloseButton);
        this.mCloseButton.setOnClickListener(this.closeClickListener);

        //setup the radio buttons
        this.mHelloMessageRadioButton = (RadioButton) rootView.findViewById(R.id.HelloMessageDialog_HelloButton);
        this.mHelloMessageRadioButton.setOnCheckedChangeListener(this.helloButtonListener);

        this.mUpdateMessageRadioButton = (RadioButton) rootView.findViewById(R.id.HelloMessageDialog_UpdateButton);
        this.mUpdateMessageRadioButton.setOnCheckedChangeListener(this.updateButtonListener);

        this.mEolMessageRadioButton = (RadioButton) rootView.findViewById(R.id.HelloMessageDialog_EOLButton);
        this.mEolMessageRadioButton.setOnCheckedChangeListener(this.eolButtonListener);
        
		//setup the webviews with their messages
		this.mHelloMessageWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_HelloWebView);
		this.mHelloMessageWebView.setVisibility(View.INVISIBLE);
		// Tagging the web view with this fragment lets code that holds only the web view reach the
		// fragment through getTag().
		this.mHelloMessageWebView.setTag(this);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER)
			this.mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		else
			InappBrowserActivity.attachAsLinkHandler(this.mHelloMessageWebView, null, true);

		this.mUpdateMessageWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		this.mUpdateMessageWebView.setVisibility(View.INVISIBLE);
		this.mUpdateMessageWebView.setTag(this);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER)
			this.mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		else
			InappBrowserActivity.attachAsLinkHandler(this.mUpdateMessageWebView, null, true);

		this.mEolMessageWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_EOLWebView);
		if (OPENS_LINKS_IN_EXTERNAL_BROWSER)
			this.mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		else
			InappBrowserActivity.attachAsLinkHandler(this.mEolMessageWebView, null, true);
		this.mEolMessageWebView.setVisibility(View.INVISIBLE);
		this.mEolMessageWebView.setTag(this);

		// setLayerType exists only from API 11, hence the version guard. The three web views are
		// drawn with a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		//initialize the views based on what is available
		if (this.helloMessage == null)
		{
			// The hello button's listener is attached above, so setChecked(true) below also fires
			// helloButtonListener, which shows the hello web view.
			this.mHelloMessageRadioButton.setEnabled(false);
		}
		else
		{
			this.mHelloMessageRadioButton.setChecked(true);
			this.mHelloMessageWebView.setVisibility(View.VISIBLE);
		}

		// Preselection priority is hello, then update, then end-of-life. Example: hello null,
		// update and end-of-life present gives a checked update tab, while the end-of-life tab
		// stays enabled but unchecked.
		if (this.updateMessage == null)
		{
			this.mUpdateMessageRadioButton.setEnabled(false);
		}
		else
		{
			if (this.helloMessage == null)
			{
				this.mUpdateMessageRadioButton.setChecked(true);
				this.mUpdateMessageWebView.setVisibility(View.VISIBLE);
			}
		}

		if (this.eolMessage == null)
		{
			this.mEolMessageRadioButton.setEnabled(false);
		}
		else
		{
			if ((this.helloMessage == null) && (this.updateMessage == null))
			{
				this.mEolMessageRadioButton.setChecked(true);
				this.mEolMessageWebView.setVisibility(View.VISIBLE);
			}
		}
		
		//radio buttons of the messages actually shown
		ArrayList<RadioButton> radioButtons = new ArrayList<>(5);
		
		// radioButtons collects the buttons of the messages that are present, in hello, update,
		// end-of-life order; its size drives the styling at the end of this method.
		if (this.helloMessage == null)	
			this.mHelloMessageRadioButton.setVisibility(View.GONE);
		else
		{
			try
			{
				// Base64 with the "base64" encoding argument keeps WebView.loadData from reading
				// characters such as '#' or '%' in the raw HTML as URL syntax. UTF-8 is a charset
				// every Java platform must support, so the catch is not expected to run.
				String encodedHtml = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.mHelloMessageWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			radioButtons.add(mHelloMessageRadioButton);
		}

		if (this.updateMessage == null)
			this.mUpdateMessageRadioButton.setVisibility(View.GONE);
		else
		{
			try
			{
				String encodedHtml = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.mUpdateMessageWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			radioButtons.add(mUpdateMessageRadioButton);
		}

		if (this.eolMessage == null)
			this.mEolMessageRadioButton.setVisibility(View.GONE);
		else
		{
			try
			{
				String encodedHtml = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				this.mEolMessageWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			radioButtons.add(mEolMessageRadioButton);
		}

		// The dialog2 layout drops the in-app toolbar, gives the web views transparent backgrounds
		// and uses no segmented button drawables.
		if (dialogLayoutResId == R.layout.in_app_message_dialog2)
		{
			this.mInAppToolbar.setVisibility(View.GONE);
			// With only one message there is nothing to switch to, so its button is made
			// INVISIBLE; this keeps its space, unlike the GONE used for absent messages.
			if (radioButtons.size() == 1)
			{
				radioButtons.get(0).setVisibility(View.INVISIBLE);
			}
			this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent)); 
			this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent)); 
			this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent)); 
		}
		else
		{
			//set webview bkg color
			this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white)); 
			this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white)); 
			this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white)); 

			// The drawables depend on how many buttons remain. Example: hello and end-of-life
			// present, update null gives size 2, with hello taking the left drawable and
			// end-of-life the right. With 0 buttons nothing changes.
			switch (radioButtons.size())
			{
			case 0:
				break;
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

		return rootView;
	}

    /**
     * Sets up the in-app path, where messages are shown one at a time in the hello web view or the
     * plain-text view.
     */
    protected View setOnCreateViewForInAppMsg(View rootView) {
    	
    	this.mHelloToolbar = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
        this.mInAppToolbar = rootView.findViewById(R.id.InAppMsgToolbarLayout);            	
    	//setup the close button
        this.mCloseButton = rootView.findViewById(R.id.HelloMessageDialog_CloseButton);
        this.mCloseButton.setOnClickListener(this.closeClickListener);
		//setup the webviews with their messages
		this.mHelloMessageWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_HelloWebView);
		
		// File access lets these web views load file: URLs, such as a URL that showInAppMsg may
		// pass to loadUrl.
		this.mHelloMessageWebView.getSettings().setAllowFileAccess(true);
		
		this.mHelloMessageWebView.setVisibility(View.INVISIBLE);
		this.mHelloMessageWebView.setTag(this);
		
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			this.mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else{
			InappBrowserActivity.attachAsLinkHandler(this.mHelloMessageWebView, null, true);
		}
		
		
		this.mUpdateMessageWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		this.mUpdateMessageWebView.getSettings().setAllowFileAccess(true);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			this.mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		}else{
			InappBrowserActivity.attachAsLinkHandler(this.mUpdateMessageWebView, null, true);
		}		
		
		// Only the hello web view is used for in-app messages, so the update and end-of-life views
		// are removed from the layout.
		this.mUpdateMessageWebView.setVisibility(View.GONE);
		this.mUpdateMessageWebView.setTag(this);

		this.mEolMessageWebView = (WebView) rootView.findViewById(R.id.HelloMessageDialog_EOLWebView);
		this.mEolMessageWebView.getSettings().setAllowFileAccess(true);
		if(OPENS_LINKS_IN_EXTERNAL_BROWSER){
			this.mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());			
		}else{
			InappBrowserActivity.attachAsLinkHandler(this.mEolMessageWebView, null, true);
		}
		this.mEolMessageWebView.setVisibility(View.GONE);
		this.mEolMessageWebView.setTag(this);
		
		this.mInAppMsgPlainTextView = (TextView)rootView.findViewById(R.id.inAppMsgTxt);
		this.mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
		// The scrolling movement method lets long plain-text messages scroll inside the TextView.
		this.mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}				
		
		
		this.mHelloToolbar.setVisibility(View.GONE);
				
		// The navigation views are looked up only when there is more than one message.
		// showInAppMsg touches mInAppMsgIndicator only under the same size > 1 condition, so it is
		// never used before assignment.
		if(this.mInAppMsgs != null && mInAppMsgs.size() > 1){
			//InApp messages
			this.mInAppToolbar.setVisibility(View.VISIBLE);
			mInAppMsgLeft = (ImageButton)rootView.findViewById(R.id.InAppMsgToolbarBtnLeft);
			mInAppMsgLeft.setOnClickListener(this.mInAppMsgBtnListener);
			mInAppMsgRight = (ImageButton)rootView.findViewById(R.id.InAppMsgToolbarBtnRight);			
			mInAppMsgRight.setOnClickListener(this.mInAppMsgBtnListener);
			mInAppMsgIndicator = (TextView)rootView.findViewById(R.id.InAppMsgToolbarCountTxt);							
		}else{
			this.mInAppToolbar.setVisibility(View.INVISIBLE);			
		}				
		
		// Navigation always starts at the first message, which is shown right away.
		mCurrentInAppMsgIdx = 0;
		if(this.mInAppMsgs != null && this.mInAppMsgs.size() > 0){
			this.mCurrentInAppMsg = this.mInAppMsgs.get(mCurrentInAppMsgIdx);		
			this.showInAppMsg();
		}
		
		
		// Same background rule as in the hello path: transparent for dialog2, white otherwise.
		if (dialogLayoutResId == R.layout.in_app_message_dialog2){
			this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent)); 
			this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent)); 
			this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent)); 			
		}
		else
		{
			//set webview bkg color
			this.mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white)); 
			this.mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white)); 
			this.mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));		
		}
		
		return rootView;
	}    

    /**
     * Returns early while no message is selected. mInAppMsgs is non-null whenever mCurrentInAppMsg
     * is set, since the message is only ever taken from that list.
     */
    protected void showInAppMsg(){
    	if(this.mCurrentInAppMsg == null)
    		return;
    	
    	if(mInAppMsgs.size() > 1){
			// The indicator is one-based. Example: index 1 of 3 messages shows "2 / 3".
			this.mInAppMsgIndicator.setText((mCurrentInAppMsgIdx+1) + " / " + mInAppMsgs.size());
		}
    	// Only the exact, case-sensitive type "HTML" uses the web view; any other type is shown as
    	// plain text.
    	if(this.mCurrentInAppMsg.getType().equals("HTML")){
    		this.mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
    		this.mHelloMessageWebView.setVisibility(View.VISIBLE);   
    		try{
	    		//prefer the downloaded html file, fall back to the message text
	    		String downloadedURL = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
	    		// Without a downloaded file, the message text itself is passed to loadUrl as the
	    		// URL.
	    		if(downloadedURL == null)
	    			downloadedURL = mCurrentInAppMsg.getMessgeText(); 
	    		this.mHelloMessageWebView.loadUrl(downloadedURL);
	    		
	    		// The message is confirmed only if loadUrl returns without throwing. Any exception
	    		// is swallowed, and the message then stays unconfirmed.
	    		onMessageLoaded(mCurrentInAppMsg);
    		}catch(Exception e){
    			//ignored
    		}
    		
    	}else{
    		
    		// Non-HTML messages swap visibility the other way, show the text, and are confirmed
    		// the same way.
    		try {
	    		this.mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
				this.mHelloMessageWebView.setVisibility(View.INVISIBLE);
	    		this.mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());
	    		onMessageLoaded(mCurrentInAppMsg);
    		}catch(Exception e){
    			//ignored
    		}
    		
    	}
    }
    
    
    /**
     * This is an inner class so it can call the enclosing fragment's startActivity.
     */
    public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient{
    	
    	 @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             
    		 // The superclass gets the first chance; if it consumes the URL, no external intent is
    		 // started.
    		 if(super.shouldOverrideUrlLoading(view, url))
    			 return true; 
    		 
             if (url != null) {
                 try {
                     // Hands the URL to whatever app handles ACTION_VIEW. Any Throwable, such as
                     // ActivityNotFoundException when no app can open it, returns false so the web
                     // view loads the URL itself.
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));                     
                     startActivity(intent);
                     return true;
                 } catch (Throwable t) {
                     return false;
                 }
             }
             return false;
         }

    }
}
