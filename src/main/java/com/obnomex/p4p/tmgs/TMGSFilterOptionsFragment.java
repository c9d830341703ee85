/*
 * Runs a popup with two exclusive button groups: which issues to show (all, bought, downloaded)
 * and which content type (all, PDF, HTML). Each group starts on the ordinal of the committed
 * filter's value, so button order must follow enum declaration order. A choice is written to the
 * inherited builder. The first group dismisses the popup at once unless the content-type group is
 * shown, in which case the user closes it after picking both.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;

public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements SwitchExcl.Callback {
	public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

	public static final String ARG_HIDE_BOUGHT_ISSUES_OPTION = "HIDE_BOUGHT_ISSUES_OPTTION";
	public static final String ARG_SHOW_ISSUES_TYPE_OPTION = "SHOW_MODE_ISSUES_OPTTION";

	protected View mFilterOptBoughtIssues;
	protected View mFilterOptIssuesTypeContainer;

	protected SwitchExcl mOptSwitch;
	protected SwitchExcl mContentTypeSwitch;

	/**
	 * Stays false when there are no arguments; then the type group is hidden and the first choice
	 * closes the popup.
	 */
	protected boolean mShowContentTypeOption = false;

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

		mFilterOptBoughtIssues = baseView.findViewById(R.id.tmgs_filter_opt_bought_issues);

		mFilterOptIssuesTypeContainer = baseView.findViewById(R.id.tmgs_filter_opt_issues_type_container);

		// The ordinal is used as the button index: 0 all, 1 bought, 2 downloaded.
		mOptSwitch = new SwitchExcl(mCurrFilter.getSelectedOption().ordinal(),
				baseView.findViewById(R.id.tmgs_filter_opt_all_issues),
				mFilterOptBoughtIssues,
				baseView.findViewById(R.id.tmgs_filter_opt_downloaded_issues));
		mOptSwitch.setListener(this);

		mContentTypeSwitch = new SwitchExcl(mCurrFilter.getSelectedContentTypeOption().ordinal(),
				baseView.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
				baseView.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
				baseView.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues));
		mContentTypeSwitch.setListener(this);

		if (getArguments() != null) {
			if (getArguments().getBoolean(ARG_HIDE_BOUGHT_ISSUES_OPTION, false)) {
				// Only hidden, not removed, so index 1 still maps to ACCESSIBLE_ISSUES.
				mFilterOptBoughtIssues.setVisibility(View.GONE);
			}
			mShowContentTypeOption = getArguments().getBoolean(ARG_SHOW_ISSUES_TYPE_OPTION, false);
		}

		if (mShowContentTypeOption) {
			mFilterOptIssuesTypeContainer.setVisibility(View.VISIBLE);
		} else {
			mFilterOptIssuesTypeContainer.setVisibility(View.GONE);
		}
		return baseView;
	}

	@Override
	public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int selectedOptionIdx, int id) {

		if (switchExcl == mOptSwitch) {
			// An index outside 0 to 2 leaves the builder unchanged but still dismisses when the
			// type group is hidden.
			switch (selectedOptionIdx) {
				case 0:
					mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.ALL_ISSUES);
					break;
				case 1:
					mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.ACCESSIBLE_ISSUES);
					break;
				case 2:
					mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.DOWNLOADED_ISSUES);
					break;
			}
			if (!mShowContentTypeOption) {
				dismiss();  //single option selected-> confirm selection and hide picker popup
			}
		} else if (switchExcl == mContentTypeSwitch) {
			// A content-type choice never dismisses; the popup stays open for further changes.
			switch (selectedOptionIdx) {
				case 0:
					mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.ALL_ISSUES);
					break;
				case 1:
					mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.PDF_ISSUES);
					break;
				case 2:
					mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.HTML_ISSUES);
					break;
			}
		}
		return true;
	}
}
