package com.obnomex.p4p;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PDialogFragmentBase;

public class P4PDialogFragment extends P4PDialogFragmentBase {


	/** query for dialog hidden or killed.Valid for checking before dealing with UI*/
	public boolean canHandleUIEvent() {return isResumed() && !isRemoving();} 

	private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**sets event view on onClick this.dismiss        */
	public void addDismissBtn(View source, int id) {
		try{
			// A missing id makes findViewById() return null, and the resulting exception is
			// swallowed.
			source.findViewById(id).setOnClickListener(mDismissFragmentOnClickHandler);         //if not found, just do nothing         
		}catch(final Throwable e) {	    		
		}
	}

	public P4PActivity getP4PActivity() {
		// The host activity must be a P4PActivity or the cast throws.
		return (P4PActivity)getActivity();
	}
	
	/**
	 * Errors are swallowed, e.g. when the fragment is detached and getActivity() is null.
	 */
	public void hideKeyboard(final View v){			try{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);			}
		catch (Throwable e) {}
	}

	/**runs given Runnable on UI Thread of the current Activity*/
	public void runOnUiThread(Runnable r) {final Activity a = getActivity(); if (a != null) a.runOnUiThread(r);}
	
	

//getContentView dependent Functions for View controlling

	/**finds the view in the current contentview and sets its visibility = VISIBLE*/
	public final boolean viewVISIBLE(View contentView, int resId) {
		// contentView must not be null here, unlike in P4PFragment.
		View v = contentView.findViewById(resId);
		if(v==null) {
			return false;
		}else {
			v.setVisibility(View.VISIBLE);
			return true;
		}
	}
		
	/**finds the view in the current contentview and sets its visibility = GONE*/
	public final boolean viewGONE(View contentView, int resId) {
		View v = contentView.findViewById(resId);
		if(v==null) {
			return false;
		}else {
			v.setVisibility(View.GONE);
			return true;
		}
	}
	
	/**finds the view in the current contentview and sets its visibility = INVISIBLE*/
	public final boolean viewINVISIBLE(View contentView, int resId) {
		View v = contentView.findViewById(resId);
		if(v==null) {
			return false;
		}else {
			v.setVisibility(View.INVISIBLE);
			return true;
		}
	}
	
}
