/*
 * Runs a date-range popup where the user picks a filter's start and end day, either by tapping one
 * of the predefined options or through an inline picker for each end. On Lollipop and later the
 * inline pickers are DatePickers; on older releases they are CalendarViews, and either kind is
 * only created on the first tap of its button. Each manual change is written to the inherited
 * mNewFilterBuilder, which keeps start not after end and applies the optional range limit. Each
 * change also rewrites both labels and re-highlights the matching predefined option. Picking a
 * predefined option copies its dates into the builder and dismisses the popup. onCreate must run
 * before onCreateView, because the option buttons are built from the options parsed out of the
 * arguments.
 */
package com.obnomex.p4p.tmgs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener, CalendarView.OnDateChangeListener, SwitchExcl.Callback, DatePicker.OnDateChangedListener {
	public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

	public static final String ARG_SELECTED_DATES_RANGE_LIMIT = "SELECTED_DATES_RANGE_LIMIT";

	public static final String ARG_MIN_SEARCH_DATE_LONG = "MIN_SEARCH_DATE_LONG";
	public static final String ARG_MAX_SEARCH_DATE_LONG = "MAX_SEARCH_DATE_LONG";
	public static final String ARG_PREDEF_OPTIONS_STR = "PREDEF_OPTIONS_STR";

	protected View mStartDateBtn;
	protected View mEndDateBtn;
	protected TextView mStartDateText;
	protected TextView mEndDateText;
	protected ViewGroup mDateFromCalendarContainer;
	protected ViewGroup mDateToCalendarContainer;
	protected ViewGroup mOptionsContainer;

	protected CalendarView mStartDateCalendar;
	protected CalendarView mEndDateCalendar;
	protected DatePicker mStartDateDatePicker;
	protected DatePicker mEndDateDatePicker;
	/**
	 * Built in onCreate; its pattern wraps the day and month in single and double asterisks, which
	 * setDateFormatted turns into bold markup.
	 */
	protected SimpleDateFormat mSdf;
	protected SwitchExcl mPredefOptSwitch;

	/**
	 * Search bounds taken from the arguments as milliseconds; they clamp every picker and also
	 * mark the default setup, which needs exact millisecond equality in
	 * getSelectedPredefDateOptionIdx.
	 */
	protected Date mMinSearchDate;
	protected Date mMaxSearchDate;

	/**
	 * The order of this list gives the order of the option buttons, so a list index is also a
	 * SwitchExcl index.
	 */
	protected List<TMGSDateOption> mPredefOptions;
	/**
	 * Null when no limit was given, which turns off all range clamping after manual changes.
	 */
	protected TMGSDateRangeLimit mDateRangeLimit;

	private void setDateFormatted(TextView v, Date date) {
		// "**" must be replaced before "*": in the other order each closing pair would become two
		// opening tags. Traced, "*d. MMMM**" becomes "<b>d. MMMM</b>".
		v.setText(Html.fromHtml(mSdf.format(date).replace("**", "</b>").replace("*", "<b>")), TextView.BufferType.SPANNABLE);
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

		mStartDateBtn = baseView.findViewById(R.id.tmgs_zeitraum_date_from_btn);
		mStartDateBtn.setOnClickListener(this);
		mEndDateBtn = baseView.findViewById(R.id.tmgs_zeitraum_date_to_btn);
		mEndDateBtn.setOnClickListener(this);
		mStartDateText = baseView.findViewById(R.id.tmgs_zeitraum_date_from_text);
		mEndDateText = baseView.findViewById(R.id.tmgs_zeitraum_date_to_text);
		mDateFromCalendarContainer = baseView.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
		mDateToCalendarContainer = baseView.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

		mOptionsContainer = baseView.findViewById(R.id.tmgs_zeitraum_opts_container);

		// Clears whatever the layout holds, so the container ends up with exactly one button per
		// parsed option.
		mOptionsContainer.removeAllViews();

		final int NO_OF_OPTIONS = mPredefOptions.size();
		View[] optionBtns = new View[NO_OF_OPTIONS];

		for (int i = 0; i < NO_OF_OPTIONS; i++) {

			View optionBtn = inflater.inflate(R.layout.p4p_tmgs_option_btn, mOptionsContainer, false);
			optionBtns[i] = optionBtn;

			mOptionsContainer.addView(optionBtn);

			((TextView)optionBtn).setText(mPredefOptions.get(i).getOptionText(getContext()));

		}

		// If the committed filter still has its default dates, the flag is false and the
		// ALL_VALID_DATES option is highlighted. Otherwise the builder's dates must exactly match
		// an option, or the index is -1.
		int preselectedIdx = getSelectedPredefDateOptionIdx(mCurrFilter.isNonDefaultDateSetup());
		mPredefOptSwitch = new SwitchExcl(preselectedIdx, optionBtns);
		mPredefOptSwitch.setListener(this);
		return baseView;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (view == mStartDateDatePicker) {

			mNewFilterBuilder.setStartDate(year, monthOfYear, dayOfMonth);

			/*
			/If start date is after end date, end date gets same as start date.
			/Otherwise end date stays, limited to the date range limit if one is set.
			 */
			Date newStartDate = mNewFilterBuilder.getStartDate();
			// When the new start passes the end, the end is moved onto the start. Only in the
			// other case is the range limit applied, and it moves the end while keeping the start.
			if (newStartDate.after(mNewFilterBuilder.getEndDate())) {
				mNewFilterBuilder.setEndDate(newStartDate);
				// The end picker is null until the end button has been tapped once, so only the
				// builder changes in that case.
				if (mEndDateDatePicker != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(newStartDate);
					// updateDate is only called when the picker shows a different day, which
					// avoids a needless update and any listener callback it would fire back into
					// this method.
					if ((mEndDateDatePicker.getYear() != c.get(Calendar.YEAR)) || (mEndDateDatePicker.getMonth() != c.get(Calendar.MONTH)) ||
							(mEndDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))) {
						mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					}
				}
			} else if (mDateRangeLimit != null) {
				mNewFilterBuilder.limitDateRangeKeepingStartDate(mDateRangeLimit);

				if (mEndDateDatePicker != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(mNewFilterBuilder.getEndDate());
					if ((mEndDateDatePicker.getYear() != c.get(Calendar.YEAR)) || (mEndDateDatePicker.getMonth() != c.get(Calendar.MONTH)) ||
							(mEndDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))) {
						mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					}
				}
			}
		} else if (view == mEndDateDatePicker) {
			mNewFilterBuilder.setEndDate(year, monthOfYear, dayOfMonth);

			/*
			/If end date is before start date, start date gets same as end date.
			/Otherwise start date stays, limited to the date range limit if one is set.
			 */
			Date newEndDate = mNewFilterBuilder.getEndDate();
			// Mirror of the start case: an end before the start drags the start along, otherwise
			// the limit moves the start while keeping the end.
			if (newEndDate.before(mNewFilterBuilder.getStartDate())) {
				mNewFilterBuilder.setStartDate(newEndDate);
				if (mStartDateDatePicker != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(newEndDate);
					if ((mStartDateDatePicker.getYear() != c.get(Calendar.YEAR)) || (mStartDateDatePicker.getMonth() != c.get(Calendar.MONTH)) ||
							(mStartDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))) {
						mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					}
				}
			} else if (mDateRangeLimit != null) {
				mNewFilterBuilder.limitDateRangeKeepingEndDate(mDateRangeLimit);

				Calendar c = Calendar.getInstance();
				c.setTime(mNewFilterBuilder.getStartDate());
				// Here the null check is folded into the condition, so the Calendar is filled even
				// when no start picker exists yet.
				if (mStartDateDatePicker != null && ((mStartDateDatePicker.getYear() != c.get(Calendar.YEAR)) || (mStartDateDatePicker.getMonth() != c.get(Calendar.MONTH)) ||
						(mStartDateDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH)))) {
					mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			}
		}

		// Both labels are refreshed from the builder in every branch, because either end may have
		// been moved by clamping.
		setDateFormatted(mStartDateText, mNewFilterBuilder.getStartDate());
		setDateFormatted(mEndDateText, mNewFilterBuilder.getEndDate());

		final boolean FORCE_NON_EMPTY_SWITCH_SELECTION = true;
		// Forced mode: a range equal to the full search bounds maps to the ALL_VALID_DATES option,
		// any other range needs an exact option match, and no match gives -1, which clears the
		// highlight.
		int preselectedIdx = getSelectedPredefDateOptionIdx(FORCE_NON_EMPTY_SWITCH_SELECTION);  //recompute to display most relevant predef. option after manual change
		mPredefOptSwitch.setSelection(preselectedIdx, false);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the committed filter's dates, not the builder's. Before a picker button has been
		// tapped the pickers are null, so only the labels get set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setupDates(mStartDateDatePicker, mStartDateText, mCurrFilter.getStartDate(), mMinSearchDate, mMaxSearchDate);
			setupDates(mEndDateDatePicker, mEndDateText, mCurrFilter.getEndDate(), mMinSearchDate, mMaxSearchDate);
		} else {
			setupDates(mStartDateCalendar, mStartDateText, mCurrFilter.getStartDate(), mMinSearchDate, mMaxSearchDate);
			setupDates(mEndDateCalendar, mEndDateText, mCurrFilter.getEndDate(), mMinSearchDate, mMaxSearchDate);
		}
	}

	/**
	 * The selected day is set from its start-of-day value. The maximum is set to the end of the
	 * last day, so that whole day stays selectable.
	 */
	protected void setupDates(DatePicker datePicker, TextView textField, Date selectedDate, Date minSearchDate, Date maxSearchDate) {
		if (datePicker != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(DateUtils.normalizeToDayStart(selectedDate));
			datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			datePicker.setMinDate(DateUtils.normalizeToDayStart(minSearchDate).getTime());
			datePicker.setMaxDate(DateUtils.normalizeToDayEnd(maxSearchDate).getTime());
		}
		if (textField != null) {
			setDateFormatted(textField, selectedDate);
		}
	}

	protected void setupDates(CalendarView calendarView, TextView textField, Date selectedDate, Date minSearchDate, Date maxSearchDate) {
		if (calendarView != null) {
			// 2 equals Calendar.MONDAY; the check skips the setter when the week already starts on
			// Monday.
			if (calendarView.getFirstDayOfWeek() != 2) {
				calendarView.setFirstDayOfWeek(2); //monday
			}
			calendarView.setMinDate(DateUtils.normalizeToDayStart(minSearchDate).getTime());
			calendarView.setMaxDate(DateUtils.normalizeToDayEnd(maxSearchDate).getTime());
			calendarView.setDate(selectedDate.getTime());
		}
		if (textField != null) {
			setDateFormatted(textField, selectedDate);
		}
	}


	@Override
	public void onClick(View v) {
		// Opening one inline picker closes the other, so at most one is ever visible; tapping an
		// open one just hides it.
		if (v == mStartDateBtn) {
			//toggle contextual date-from calendar picker
			if (mDateFromCalendarContainer.getVisibility() == View.VISIBLE) {
				mDateFromCalendarContainer.setVisibility(View.GONE);
			} else {
				mDateFromCalendarContainer.setVisibility(View.VISIBLE);
				mDateToCalendarContainer.setVisibility(View.GONE);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Created once and then reused; later taps only toggle visibility and reload the
				// dates through setupDates.
				if (mStartDateDatePicker == null) {
					mStartDateDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style);
					mStartDateDatePicker.setCalendarViewShown(false);
					Calendar now = Calendar.getInstance();
					now.setTime(DateUtils.normalizeToDayStart(mNewFilterBuilder.getStartDate()));
					mStartDateDatePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), this);

					mDateFromCalendarContainer.addView(mStartDateDatePicker);
				}
			} else {
				if (mStartDateCalendar == null) {
					mStartDateCalendar = new CalendarView(getContext());
					mStartDateCalendar.setOnDateChangeListener(this);

					mDateFromCalendarContainer.addView(mStartDateCalendar);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setupDates(mStartDateDatePicker, mStartDateText, mNewFilterBuilder.getStartDate(), mMinSearchDate, mMaxSearchDate);
			} else {
				setupDates(mStartDateCalendar, mStartDateText, mNewFilterBuilder.getStartDate(), mMinSearchDate, mMaxSearchDate);
			}

			// Opening a manual picker clears the predefined highlight; the date listeners set it
			// again after a change.
			mPredefOptSwitch.setSelection(-1, false);

		} else if (v == mEndDateBtn) {
			//toggle contextual date-to calendar picker
			if (mDateToCalendarContainer.getVisibility() == View.VISIBLE) {
				mDateToCalendarContainer.setVisibility(View.GONE);
			} else {
				mDateToCalendarContainer.setVisibility(View.VISIBLE);
				mDateFromCalendarContainer.setVisibility(View.GONE);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mEndDateDatePicker == null) {
					mEndDateDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
					mEndDateDatePicker.setCalendarViewShown(false);
					Calendar now = Calendar.getInstance();
					now.setTime(DateUtils.normalizeToDayStart(mNewFilterBuilder.getStartDate()));
					mEndDateDatePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), this);

					mDateToCalendarContainer.addView(mEndDateDatePicker);
				}
			} else {
				if (mEndDateCalendar == null) {
					mEndDateCalendar = new CalendarView(getContext());
					mEndDateCalendar.setOnDateChangeListener(this);
					mDateToCalendarContainer.addView(mEndDateCalendar);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setupDates(mEndDateDatePicker, mEndDateText, mNewFilterBuilder.getEndDate(), mMinSearchDate, mMaxSearchDate);
			} else {
				setupDates(mEndDateCalendar, mEndDateText, mNewFilterBuilder.getEndDate(), mMinSearchDate, mMaxSearchDate);
			}

			mPredefOptSwitch.setSelection(-1, false);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the device locale, so day and month names follow the system language.
		mSdf = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());

		// getArguments() must not be null here. A missing key yields 0, which becomes the epoch
		// date.
		mMinSearchDate = new Date(getArguments().getLong(ARG_MIN_SEARCH_DATE_LONG));
		mMaxSearchDate = new Date(getArguments().getLong(ARG_MAX_SEARCH_DATE_LONG));

		mPredefOptions = TMGSDateOption.parseOptions(getArguments().getString(ARG_PREDEF_OPTIONS_STR), mMinSearchDate, mMaxSearchDate);

		// A null result leaves mDateRangeLimit unset, which turns clamping off.
		mDateRangeLimit = TMGSDateRangeLimit.parseParam(getArguments().getString(ARG_SELECTED_DATES_RANGE_LIMIT));
	}

	@Override
	public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
		if (view == mStartDateCalendar) {
			mNewFilterBuilder.setStartDate(year, month, dayOfMonth);

			/*
			/If start date is after end date, end date gets same as start date.
			/Otherwise end date stays, limited to the date range limit if one is set.
			 */
			Date newStartDate = mNewFilterBuilder.getStartDate();
			if (newStartDate.after(mNewFilterBuilder.getEndDate())) {
				mNewFilterBuilder.setEndDate(newStartDate);
				view.setDate(newStartDate.getTime());
			} else if (mDateRangeLimit != null) {
				mNewFilterBuilder.limitDateRangeKeepingStartDate(mDateRangeLimit);
				if (mEndDateCalendar != null) {
					mEndDateCalendar.setDate(mNewFilterBuilder.getEndDate().getTime());
				}
			}

			//hide calendar after date selection
			mStartDateBtn.performClick();

		} else if (view == mEndDateCalendar) {
			mNewFilterBuilder.setEndDate(year, month, dayOfMonth);

			/*
			/If end date is before start date, start date gets same as end date.
			/Otherwise start date stays, limited to the date range limit if one is set.
			 */
			Date newEndDate = mNewFilterBuilder.getEndDate();
			if (newEndDate.before(mNewFilterBuilder.getStartDate())) {
				mNewFilterBuilder.setStartDate(newEndDate);
				view.setDate(newEndDate.getTime());
			} else if (mDateRangeLimit != null) {
				mNewFilterBuilder.limitDateRangeKeepingEndDate(mDateRangeLimit);
				if (mStartDateCalendar != null) {
					mStartDateCalendar.setDate(mNewFilterBuilder.getStartDate().getTime());
				}
			}

			//hide calendar after date selection
			mEndDateBtn.performClick();
		}

		setDateFormatted(mStartDateText, mNewFilterBuilder.getStartDate());
		setDateFormatted(mEndDateText, mNewFilterBuilder.getEndDate());

		final boolean FORCE_NON_EMPTY_SWITCH_SELECTION = true;
		int preselectedIdx = getSelectedPredefDateOptionIdx(FORCE_NON_EMPTY_SWITCH_SELECTION);  //recompute to display most relevant predef. option after manual change
		mPredefOptSwitch.setSelection(preselectedIdx, false);
	}


	/** Determines currently selected filter date range and returns idx of matching TMGSDateOption or -1 if no match is found.
	* @return idx of predefined date option matching currently selected filter dates or -1 if no match is found. */
	protected int getSelectedPredefDateOptionIdx(boolean forceNonEmptySelection) {
		Date filterStartDate = mNewFilterBuilder.getStartDate();
		Date filterEndDate = mNewFilterBuilder.getEndDate();

		boolean isNonDefaultDateSetup = true;
		// Default setup means the builder still spans exactly the full search bounds.
		if (filterStartDate.equals(mMinSearchDate) && filterEndDate.equals(mMaxSearchDate)) {
			isNonDefaultDateSetup = false;
		}

		// Without forcing, or with the default range, the first ALL_VALID_DATES option wins
		// whatever the dates are.
		if (!forceNonEmptySelection || !isNonDefaultDateSetup) {
			for (int i = 0; i < mPredefOptions.size(); i++) {
				TMGSDateOption dateOpt = mPredefOptions.get(i);
				if (dateOpt.mType == TMGSDateOption.TYPE.ALL_VALID_DATES) {
					return i;
				}
			}

		} else {

			// Otherwise the first option whose start and end both equal the builder's dates is
			// chosen; with duplicate options the lower index wins.
			for (int i = 0; i < mPredefOptions.size(); i++) {
				TMGSDateOption dateOpt = mPredefOptions.get(i);
				Date preSetStartDate = dateOpt.getStartDate();
				Date preSetEndDate = dateOpt.getEndDate();
				if (preSetStartDate.equals(filterStartDate) && preSetEndDate.equals(filterEndDate)) {
					return i;
				}
			}
		}

		return -1;
	}

	@Override
	public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int selectedOptionIdx, int id) {
		// A negative index means the selection was cleared, for example by opening a manual
		// picker, so nothing changes.
		if (selectedOptionIdx < 0) {
			return true;
		}

		//hide calendar views after predef. date selection
		mDateToCalendarContainer.setVisibility(View.GONE);
		mDateFromCalendarContainer.setVisibility(View.GONE);

		TMGSDateOption dateOpt = mPredefOptions.get(selectedOptionIdx);
		Date preSetStartDate = dateOpt.getStartDate();
		Date preSetEndDate = dateOpt.getEndDate();

		setDateFormatted(mStartDateText, preSetStartDate);
		setDateFormatted(mEndDateText, preSetEndDate);

		//update calendar views with preselected option dates
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mStartDateDatePicker != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(preSetStartDate);
				mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
			if (mEndDateDatePicker != null) {
				Calendar c = Calendar.getInstance();
				c.setTime(preSetEndDate);
				mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
		} else {
			if (mStartDateCalendar != null) {
				mStartDateCalendar.setDate(preSetStartDate.getTime());
			}
			if (mEndDateCalendar != null) {
				mEndDateCalendar.setDate(preSetEndDate.getTime());
			}
		}
		//update filter with pre-selected option
		mNewFilterBuilder.setStartDate(preSetStartDate);
		mNewFilterBuilder.setEndDate(preSetEndDate);

		dismiss();  //predefined option selected-> confirm selection and hide picker popup
		return true;
	}
}
