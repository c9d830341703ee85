/*
 * Runs a multi-select delete mode on top of a list or grid: entering the mode swaps two sets of
 * views, and the caller marks entries through toggleMark, which enables the delete button once
 * anything is marked. Pressing delete either shows a yes/no dialog or deletes at once. In both
 * cases onDeleteConfirm gets a copy of the marked set and the progress dialog, and then the cancel
 * path leaves the mode and clears the marks. Subclasses supply onDeleteConfirm and
 * onEditModeStateChanged; setEditMode calls the latter on every switch, and isEditMode reports the
 * state.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obnomex.p4plib.R;

import java.util.HashSet;

public abstract class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {
	protected View mDeleteConfirmButton;
	protected AlertDialog mConfirmDialog;
	protected ProgressDialog mDeleteProgressDialog;
	protected View mActivateButton;
	protected View mCancelButton;
	protected View[] mViewsToShowOnEdit;
	protected View[] mViewsToHideOnEdit;
	protected boolean mIsEditMode = false;
	/**
	 * Entries the user has marked while in edit mode; deactivate empties it.
	 */
	protected HashSet<Object> mMarked = new HashSet<Object>();

	public EditModeController() {
	}

	/**
	 * The cancel and delete buttons must be non-null because listeners are set on them directly,
	 * while the activate button may be null, leaving activate() as the only way in. A null
	 * confirmMessage leaves mConfirmDialog null, so delete runs with no question asked. The
	 * progress dialog is indeterminate and cannot be dismissed by the user; it is only handed to
	 * onDeleteConfirm.
	 */
	public EditModeController(Activity context, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence saveMessage) {
		mActivateButton = activateButton;
		if (activateButton != null) mActivateButton.setOnClickListener(this);
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		if (confirmMessage != null) {
			mConfirmDialog = new AlertDialog.Builder(context).setMessage(confirmMessage).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		mDeleteProgressDialog = new ProgressDialog(context);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(saveMessage);
	}

	/**
	 * Same as the constructor above, but the confirmation dialog also gets a title.
	 */
	public EditModeController(Activity context, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence saveMessage, CharSequence title) {
		mActivateButton = activateButton;
		if (activateButton != null) mActivateButton.setOnClickListener(this);
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		if (confirmMessage != null) {
			mConfirmDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(confirmMessage).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		mDeleteProgressDialog = new ProgressDialog(context);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(saveMessage);
	}

	/**
	 * Unlike the Activity variants, this one always builds the confirmation dialog, even when
	 * confirmMessage is null.
	 */
	public EditModeController(Context context, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence saveMessage) {
		mActivateButton = activateButton;
		if (activateButton != null) mActivateButton.setOnClickListener(this);
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);
		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);
		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;
		mConfirmDialog = new AlertDialog.Builder(context).setMessage(confirmMessage).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		mDeleteProgressDialog = new ProgressDialog(context);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(saveMessage);
	}

	public void activate() {
		for (int i = 0; i < mViewsToHideOnEdit.length; ++i) {
			mViewsToHideOnEdit[i].setVisibility(View.INVISIBLE);
		}
		for (int i = 0; i < mViewsToShowOnEdit.length; ++i) {
			mViewsToShowOnEdit[i].setVisibility(View.VISIBLE);
		}
		// Delete stays disabled until toggleMark adds the first entry.
		mDeleteConfirmButton.setEnabled(false);
		setEditMode(true);
	}

	public void cancel() {
		// Going through onClick gives a programmatic cancel exactly the same effect as tapping the
		// cancel button.
		onClick(mCancelButton);
	}

	public void deactivate() {
		for (int i = 0; i < mViewsToShowOnEdit.length; ++i) {
			mViewsToShowOnEdit[i].setVisibility(View.INVISIBLE);
		}
		for (int i = 0; i < mViewsToHideOnEdit.length; ++i) {
			mViewsToHideOnEdit[i].setVisibility(View.VISIBLE);
		}
		setEditMode(false);
		// The marks are cleared after onEditModeStateChanged(false), so the callback can still
		// read them.
		mMarked.clear();
	}

	/**
	 * Returns the live set, not a copy, and changes made through it do not update the delete
	 * button.
	 */
	public HashSet<Object> getMarked() {
		return mMarked;
	}

	public boolean isEditMode() {
		return mIsEditMode;
	}

	public boolean isMarked(Object entry) {
		return mMarked.contains(entry);
	}

	/**
	 * Buttons are matched by reference, so any other view passed in is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == mActivateButton) {
			activate();
		}
		else
		if (view == mCancelButton) {
			deactivate();
		}
		else
		if (view == mDeleteConfirmButton) {
			if (mConfirmDialog == null) {
				// A copy is passed because the onClick(mCancelButton) right after it clears
				// mMarked through deactivate.
				onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
				onClick(mCancelButton);
			}
			else {
				mConfirmDialog.show();
			}
		}
	}

	public abstract void onDeleteConfirm(HashSet<Object> entries, ProgressDialog saveProgressDialog);

	public void onDeleteCancel() {

	}

	public abstract void onEditModeStateChanged(boolean isEditMode);

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			onClick(mCancelButton);
		}
		else
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			onDeleteCancel();
		}
	}

	public void onSaveInstanceState(Bundle outState) {

	}

	protected void setEditMode(boolean editMode) {
		// The flag is set before the callback, so isEditMode already returns the new state inside
		// onEditModeStateChanged.
		mIsEditMode = editMode;
		onEditModeStateChanged(editMode);
	}

	/**
	 * Returns true if the entry is now marked. For example, marking A on an empty set enables
	 * delete; unmarking A empties the set and disables delete again. Removing one of several marks
	 * keeps the button enabled.
	 */
	public boolean toggleMark(Object listEntry) {
		if (mMarked.remove(listEntry)) {
			if (mMarked.size() == 0) {
				mDeleteConfirmButton.setEnabled(false);
				mDeleteConfirmButton.postInvalidate();
			}
			return false;
		}
		else {
			mMarked.add(listEntry);
			mDeleteConfirmButton.setEnabled(true);
			mDeleteConfirmButton.postInvalidate();
			return true;
		}
	}

}
