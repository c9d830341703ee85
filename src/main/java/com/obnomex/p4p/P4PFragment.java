package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.p4p.model.PdfDocument;

public class P4PFragment extends P4PFragmentBase {


	/** query for fragment hidden or killed.Valid for checking before dealing with UI*/
	public boolean canHandleUIEvent() {return isResumed() && !isRemoving();} 


	public P4PActivity getP4PActivity() {
		return (P4PActivity)getActivity();
	}
	
	
	/** issues update popups via the P4PActivity when the user opens a document*/
	protected void issueUpdatePopupOnOpen(PdfDocument doc, Object cookie){
		// All issueUpdatePopup methods require an attached P4PActivity host.
		getP4PActivity().issueUpdatePopupOnOpen(doc,cookie);
	}
	
	/** issues update popups via the P4PActivity when the user updates a document*/
	protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object cookie){
		getP4PActivity().issueUpdatePopupOnUpdate(doc,cookie);
	}
	
	/**simple version, returns true if update popup was issued, false otherwise*/
	protected boolean issueUpdatePopupShow(PdfDocument doc, Object cookie){										 
		return getP4PActivity().issueUpdatePopupShow(this, doc,cookie);
	}

	
	/** hideKeyboard*/
	public void hideKeyboard(final View v){
		
		try{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
		catch (Throwable e) {}
	}

	/**runs given Runnable on UI Thread (if Activity!=null in current Fragment)*/
	public void runOnUiThread(Runnable r) {if(getActivity()!=null)getActivity().runOnUiThread(r);}

	public int getScreenWidthPx() {
		// Screen sizes come from the host activity, so this needs an attached P4PActivity.
		return getP4PActivity().getScreenWidthPx();
	}

	public int getScreenHeightPx() {
		return getP4PActivity().getScreenHeightPx();
	}


	/**
	 * finds the view on the current content-view and sets its visibility = VISIBLE
	 * @return  false, if id is not on this content view, otherwise true
	 */
	public final boolean viewVISIBLE(View contentView, int resId) {

		// A null content view counts as "not found" instead of throwing.
		if (contentView==null) return false;

		View v = contentView.findViewById(resId);
		if(v==null) {
			return false;
		}else {
			v.setVisibility(View.VISIBLE);
			return true;
		}
	}

	/**
	 * finds the view on the current content-view and sets its visibility = GONE
	 * @return  false, if id is not on this content view, otherwise true
	 */
	public final boolean viewGONE(View contentView, int resId) {

		if (contentView==null) return false;

		View v = contentView.findViewById(resId);
		if(v==null) {
			return false;
		}else {
			v.setVisibility(View.GONE);
			return true;
		}
	}

	/**
	 * finds the view on the current content-view and sets its visibility = INVISIBLE
	 * @return  false, if id is not on this content view, otherwise true
	 */
	public final boolean viewINVISIBLE(View contentView, int resId) {

		if (contentView==null) return false;

		View v = contentView.findViewById(resId);
		if(v==null) {
			return false;
		}else {
			v.setVisibility(View.INVISIBLE);
			return true;
		}
	}

	// versions with resArray
	//-----------------------------------------------------------------

	/**
	 * finds the views on the current content-view and sets their visibility = VISIBLE
	 * @return  false, if the content view is null or no ids are given, otherwise true
	 */
	public final boolean viewVISIBLE(View contentView, int... resIds) {

		// A single id resolves to the (View, int) overload, whose result reports a missing view.
		if (contentView==null) return false;
		if (resIds==null || resIds.length==0) return false;

		for (int i = 0; i < resIds.length; i++) {
			final View v = contentView.findViewById(resIds[i]);
			if (v!=null) {
				v.setVisibility(View.VISIBLE);
			}
		}

		// This is true even if none of the ids were found; only a null view or an empty id list
		// gives false.
		return true;
	}

	/**
	 * finds the views on the current content-view and sets their visibility = GONE
	 * @return  false, if the content view is null or no ids are given, otherwise true
	 */
	public final boolean viewGONE(View contentView, int... resIds) {

		if (contentView==null) return false;
		if (resIds==null || resIds.length==0) return false;

		for (int i = 0; i < resIds.length; i++) {
			final View v = contentView.findViewById(resIds[i]);
			if (v!=null) {
				v.setVisibility(View.GONE);
			}
		}

		// This is true even if none of the ids were found.
		return true;
	}

	/**
	 * finds the views on the current content-view and sets their visibility = INVISIBLE
	 * @return  false, if the content view is null or no ids are given, otherwise true
	 */
	public final boolean viewINVISIBLE(View contentView, int... resIds) {

		if (contentView==null) return false;
		if (resIds==null || resIds.length==0) return false;

		for (int i = 0; i < resIds.length; i++) {
			final View v = contentView.findViewById(resIds[i]);
			if (v!=null) {
				v.setVisibility(View.INVISIBLE);
			}
		}

		// This is true even if none of the ids were found.
		return true;
	}

	// versions with views
	//-----------------------------------------------------------------

	/**sets the visibility of the given views = VISIBLE
	 * @return  false, if no views are given, otherwise true
	 */
	public final boolean viewVISIBLE(View... views) {

		// Null entries are skipped, and the result is true as long as the array is non-empty.
		if (views==null || views.length==0) return false;

		for (int i = 0; i < views.length; i++) {
			final View v = views[i];
			if (v!=null) {
				v.setVisibility(View.VISIBLE);
			}
		}

		return true;
	}

	/**sets the visibility of the given views = GONE
	 * @return  false, if no views are given, otherwise true
	 */
	public final boolean viewGONE(View... views) {

		if (views==null || views.length==0) return false;

		for (int i = 0; i < views.length; i++) {
			final View v = views[i];
			if (v!=null) {
				v.setVisibility(View.GONE);
			}
		}

		return true;
	}

	/**
	 * sets the visibility of the given views = INVISIBLE
	 * @return  false, if no views are given, otherwise true
	 */
	public final boolean viewINVISIBLE(View... views) {

		if (views==null || views.length==0) return false;

		for (int i = 0; i < views.length; i++) {
			final View v = views[i];
			if (v!=null) {
				v.setVisibility(View.INVISIBLE);
			}
		}

		return true;
	}
}
