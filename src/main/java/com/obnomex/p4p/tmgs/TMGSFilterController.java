/*
 * Connects the date, PDF-group and options filter buttons in a container to popup fragments, and
 * keeps the current and previous TMGSFilter. A click activates the button and calls showPopup.
 * showPopup passes the current filter and a unique close-event name to the popup in its arguments,
 * places it relative to the options container, and shows it through the host fragment's child
 * FragmentManager. When the popup raises that event through EV, uiEvent stores any returned
 * filter, refreshes the button states and notifies the host through Callback. setFilter lets the
 * host replace the filter directly, and a data provider, created lazily if unset, supplies the
 * group list and date limits.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class    TMGSFilterController implements View.OnClickListener, EvReceiver {

    //region inner types
    public enum FILTER_POPUP{
        /**
         * Each value selects one popup in showPopup and is passed to the app callback's
         * disableIssuesFilter to decide whether its button is hidden.
         */
        DATE,
        PDFPLACES,
        OPTIONS
    }

    /**
     * The host supplies the fragment whose resources and child FragmentManager are used, hides the
     * keyboard before every popup, and receives each filter change.
     */
    public interface Callback {
        void onFiltersChanged(@NonNull TMGSFilter newFilter);
        Fragment getFragment();
        void hideKeyboard();
    }

    //endregion

    //region Fields
    public static final String EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";
    /**
     * Argument key under which a popup receives the event name it must raise through EV when it
     * closes.
     */
    public static final String ARG_FILTER_POPUP_CLOSE_EVENT = "FILTER_POPUP_CLOSE_EVENT";
    public static final String ARG_FILTER_OBJ = "FILTER_OBJ";

    /**
     * Close-event name of the most recently shown popup; uiEvent ignores every other event code,
     * so each new popup replaces the one listened for.
     */
    protected String mCurrPopupEvent = null;

    protected TMGSFilter mCurrFilter;
    /**
     * The filter that was current before the latest change; null until the first change.
     */
    protected TMGSFilter mPrevFilter;

    protected View mOptionsFilterBtn;
    protected View mOptionsContainer;
    protected View mIssuesFilterBtn;
    protected View mDateFilterBtn;

    protected ViewGroup mRootView;

    protected Callback mHostFragmentCallback;

    /**
     * Tablet-only popup width and upward Y offset, read from dimension resources in pixels.
     */
    protected int mPopupWidthTab;
    protected int mPopupYOffsTab;

    /**
     * Last shown popup that is an AppCompatDialogFragment; hidePopup dismisses it.
     */
    protected AppCompatDialogFragment mCurrPopup;

    protected TMGSFilterControllerDataProvider mTMGSFilterControllerDataProvider;
    //endregion

    //region Constructors
    public TMGSFilterController(
            @NonNull ViewGroup tmgsFilterContainer,
            @NonNull Callback hostFragmentCallback
            ) {
        mRootView = tmgsFilterContainer;
        mHostFragmentCallback = hostFragmentCallback;

        // The date and options buttons are used without null checks, so the container must contain
        // both; only the issues button is optional.
        mDateFilterBtn = tmgsFilterContainer.findViewById(R.id.tmgsFilterBtnDates);
        mDateFilterBtn.setOnClickListener(this);

        mIssuesFilterBtn = tmgsFilterContainer.findViewById(R.id.tmgsFilterBtnIssues);
        if (mIssuesFilterBtn != null)
            mIssuesFilterBtn.setOnClickListener(this);

        mOptionsFilterBtn = tmgsFilterContainer.findViewById(R.id.tmgsFilterBtnOptions);
        mOptionsFilterBtn.setOnClickListener(this);

        mOptionsContainer = tmgsFilterContainer.findViewById(R.id.tmgs_filter_opts_container);

        // Resources are read through the host fragment here, so the callback must already return a
        // usable fragment while the controller is being built.
        mPopupWidthTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
        mPopupYOffsTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

        // The app callback may hide any of the three buttons; INVISIBLE keeps the space each
        // button takes in the layout.
        if (TMGSManager.get() != null && TMGSManager.get().getAppCallback() != null && mHostFragmentCallback != null) {
            if (mIssuesFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.PDFPLACES))
                mIssuesFilterBtn.setVisibility(View.INVISIBLE);
            if (mOptionsFilterBtn!= null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.OPTIONS))
                mOptionsFilterBtn.setVisibility(View.INVISIBLE);
            if (mDateFilterBtn!= null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.DATE))
                mDateFilterBtn.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    @NonNull
    public TMGSFilter getCurrentFilter() {
        // Creates a default filter on first use so callers and the popup arguments never get null;
        // after this, mCurrFilter stays non-null until setFilter is passed null.
        if(mCurrFilter == null)
            mCurrFilter = new TMGSFilter.Builder().build();
        return mCurrFilter;
    }

    public TMGSFilter getPreviousFilter() {
        return mPrevFilter;
    }


    public TMGSFilterControllerDataProvider getTMGSFilterControllerDataProvider() {
        if (mTMGSFilterControllerDataProvider == null) {
            mTMGSFilterControllerDataProvider = new DefaultTMGSFilterControllerDataProvider();
        }

        return mTMGSFilterControllerDataProvider;
    }

    public void hidePopup() {
        if(mCurrPopup != null)
            mCurrPopup.dismiss();
    }

    @Override
    public void onClick(final View v) {
        // Activation shows the button as selected while its popup is open;
        // updateFilterButtonsState later resets it to whether that part of the filter is
        // non-default.
        if (v == mDateFilterBtn) {
            mDateFilterBtn.setActivated(true);
            showPopup(FILTER_POPUP.DATE);

        }else if (v == mIssuesFilterBtn) {
            mIssuesFilterBtn.setActivated(true);
            showPopup(FILTER_POPUP.PDFPLACES);

        }else if (v == mOptionsFilterBtn) {
            mOptionsFilterBtn.setActivated(true);
            showPopup(FILTER_POPUP.OPTIONS);

        }
    }

    protected void registerForPopupCloseEvent(Fragment fr, Bundle args){
        // A millisecond timestamp makes the event name distinct per popup; it is written into the
        // popup's arguments and registered with EV before the popup is shown.
        String popupEvent = EV_FILTER_POPUP_CLOSED_PREFFIX + System.currentTimeMillis();
        args.putString(ARG_FILTER_POPUP_CLOSE_EVENT, popupEvent);
        EV.register(popupEvent, this);
        mCurrPopupEvent = popupEvent;
        // Only dialog fragments are kept for hidePopup; other fragment types still get the close
        // event.
        if (fr instanceof AppCompatDialogFragment)
            mCurrPopup = (AppCompatDialogFragment) fr;
    }

    public void setFilter(final TMGSFilter newFilter, boolean raiseFilterChangedEvent){
        // Counts as equal when both references are the same (including both null) or equals
        // matches; a null current filter with a non-null new one counts as changed.
        final boolean filtersEqual = (mCurrFilter == newFilter || (mCurrFilter != null && mCurrFilter.equals(newFilter)));
        // The previous filter is replaced even when the new filter equals the current one.
        mPrevFilter = mCurrFilter;
        mCurrFilter = newFilter;

        updateFilterButtonsState();

        // The host is notified only when asked to and the filter actually changed; for example,
        // passing an equal copy with true updates the buttons but calls nothing.
        if (raiseFilterChangedEvent && !filtersEqual){
            mHostFragmentCallback.onFiltersChanged(mCurrFilter);
        }
    }

    public void setTMGSFilterControllerDataProvider(final TMGSFilterControllerDataProvider tmgsFilterControllerDataProvider) {
        mTMGSFilterControllerDataProvider = tmgsFilterControllerDataProvider;
    }

    protected void showPopup(FILTER_POPUP popup) {
        mHostFragmentCallback.hideKeyboard();

        switch(popup){
            case DATE:
                // All three popups share the tag "TMGSFilterOptionsFragment", so an existing
                // fragment under that tag is reused, and the factory is used only when none
                // exists.
                FragmentManager fm = mHostFragmentCallback.getFragment().getChildFragmentManager();
                TMGSFilterDatesFragment datesFilterPopup = (TMGSFilterDatesFragment) fm.findFragmentByTag("TMGSFilterOptionsFragment");


                if (datesFilterPopup == null) {
                    datesFilterPopup = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterDatesFragment();
                }
                Bundle args = new Bundle();
                // Registration fills the close-event key in args before the remaining arguments
                // are added and before setArguments.
                registerForPopupCloseEvent(datesFilterPopup, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                // The app callback's predefined date options are passed as a string, and the min
                // and max dates follow as epoch milliseconds, so the provider's dates must be
                // non-null.
                args.putString("PREDEF_OPTIONS_STR", TMGSManager.get().getAppCallback().getFilterDateSetParam());
                //noinspection ConstantConditions
                args.putLong("MIN_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMinSearchDate().getTime());
                //noinspection ConstantConditions
                args.putLong("MAX_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMaxSearchDate().getTime());
                final String selectedDateRangeLimitParam = getTMGSFilterControllerDataProvider().getSelectableDateRangeLimitParam();
                // The range limit is added only when the provider gives one; otherwise the popup
                // receives no limit and any range can be selected.
                if (selectedDateRangeLimitParam != null)
                    args.putString("SELECTED_DATES_RANGE_LIMIT", selectedDateRangeLimitParam);
                datesFilterPopup.setArguments(args);

                datesFilterPopup.setGravity(Gravity.TOP | Gravity.LEFT);

                Rect optionsWidgetRect = new Rect();
                Rect rootViewRect = new Rect();

                // The options container's on-screen rectangle and the window's visible frame are
                // the reference points for every popup position below.
                mOptionsContainer.getGlobalVisibleRect(optionsWidgetRect);
                mRootView.getWindowVisibleDisplayFrame(rootViewRect);

                //Smartphone:
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    // On smartphones the popup spans the visible window width, starts at the
                    // container's left edge relative to the frame, and opens at the container's
                    // bottom.
                    datesFilterPopup.setPositionX(optionsWidgetRect.left - rootViewRect.left, mOptionsContainer);
                    datesFilterPopup.setPositionY(optionsWidgetRect.bottom, mOptionsContainer);
                    datesFilterPopup.setWidth(rootViewRect.width());

                } else {//Tablet:
                    //Y Pos:
                    datesFilterPopup.setPositionY(optionsWidgetRect.bottom + (-mPopupYOffsTab), mOptionsContainer);

                    Rect datesWidgetRect = new Rect();
                    mDateFilterBtn.getGlobalVisibleRect(datesWidgetRect);

                    // Centers the popup on the button: with button left 500, frame left 0, popup
                    // width 400 and button width 120, xPos = 500 - 200 + 60 = 360, so both centers
                    // sit at 560.
                    int xPos = datesWidgetRect.left - rootViewRect.left - (mPopupWidthTab >> 1) + (mDateFilterBtn.getMeasuredWidth() >> 1);//Popup centered under the button
                    datesFilterPopup.setPositionX(xPos, mOptionsContainer);

                    datesFilterPopup.setWidth(mPopupWidthTab);
                }
                // A fragment that is already added is not shown again; its arguments and position
                // have still been updated above.
                if(!datesFilterPopup.isAdded())
                    datesFilterPopup.show(fm, "TMGSFilterOptionsFragment");
                break;
            case PDFPLACES:
                // Without an issues button in the layout, the group popup is never opened.
                if (mIssuesFilterBtn == null)
                    break;

                fm = mHostFragmentCallback.getFragment().getChildFragmentManager();
                TMGSFilterPdfGroupsFragment groupsFilterPopup = (TMGSFilterPdfGroupsFragment) fm.findFragmentByTag("TMGSFilterOptionsFragment");

                if (groupsFilterPopup == null) {
                    groupsFilterPopup = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterGroupsFragment();
                }
                args = new Bundle();
                registerForPopupCloseEvent(groupsFilterPopup, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                // The provider's searchable groups are sent to the popup as a list of their ids.
                final List<PdfGroup> searchablePdfGroups = getTMGSFilterControllerDataProvider().getSearchablePdfGroups();
                //noinspection ConstantConditions
                args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", PdfGroup.convertToIdsArrayList(searchablePdfGroups));
                groupsFilterPopup.setArguments(args);

                groupsFilterPopup.setGravity(Gravity.TOP | Gravity.LEFT);

                optionsWidgetRect = new Rect();
                rootViewRect = new Rect();

                mOptionsContainer.getGlobalVisibleRect(optionsWidgetRect);
                mRootView.getWindowVisibleDisplayFrame(rootViewRect);

                //Smartphone:
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    groupsFilterPopup.setPositionY(optionsWidgetRect.bottom, mOptionsContainer);
                    groupsFilterPopup.setPositionX(optionsWidgetRect.left - rootViewRect.left, mOptionsContainer);

                    groupsFilterPopup.setWidth(rootViewRect.width());

                } else {//Tablet:
                    //Y Pos:
                    groupsFilterPopup.setPositionY(optionsWidgetRect.bottom + (-mPopupYOffsTab), mOptionsContainer);

                    Rect issuesBtnRect = new Rect();
                    mIssuesFilterBtn.getGlobalVisibleRect(issuesBtnRect);

                    int xPos = issuesBtnRect.left - rootViewRect.left - (mPopupWidthTab >> 1) + (mIssuesFilterBtn.getMeasuredWidth() >> 1);//Popup centered under the button
                    groupsFilterPopup.setPositionX(xPos, mOptionsContainer);

                    groupsFilterPopup.setWidth(mPopupWidthTab);
                }
                if(!groupsFilterPopup.isAdded())
                    groupsFilterPopup.show(fm, "TMGSFilterOptionsFragment");
                break;
            case OPTIONS:
                fm = mHostFragmentCallback.getFragment().getChildFragmentManager();

                TMGSFilterOptionsFragment optionsFilterPopup = (TMGSFilterOptionsFragment) fm.findFragmentByTag("TMGSFilterOptionsFragment");

                if (optionsFilterPopup == null) {
                    optionsFilterPopup = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterOptionsFragment();
                }
                args = new Bundle();
                registerForPopupCloseEvent(optionsFilterPopup, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                // The two flags taken from the current filter control which options the popup
                // offers.
                args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().hideBoughtIssuesOption());
                args.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().showIssuesTypeOption());
                optionsFilterPopup.setArguments(args);

                optionsFilterPopup.setGravity(Gravity.TOP | Gravity.LEFT);

                optionsWidgetRect = new Rect();
                rootViewRect = new Rect();

                mOptionsContainer.getGlobalVisibleRect(optionsWidgetRect);
                mRootView.getWindowVisibleDisplayFrame(rootViewRect);

                //Smartphone:
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    optionsFilterPopup.setPositionY(optionsWidgetRect.bottom, mOptionsContainer);

                    optionsFilterPopup.setPositionX(optionsWidgetRect.left - rootViewRect.left, mOptionsContainer);
                    optionsFilterPopup.setWidth(rootViewRect.width());

                } else {//Tablet:
                    //Y Pos:
                    optionsFilterPopup.setPositionY(optionsWidgetRect.bottom + (-mPopupYOffsTab), mOptionsContainer);

                    final Rect optionsBtnRect = new Rect();
                    mOptionsFilterBtn.getGlobalVisibleRect(optionsBtnRect);

                    final int xPos = optionsBtnRect.left - rootViewRect.left - (mPopupWidthTab >> 1) + (mOptionsFilterBtn.getMeasuredWidth() >> 1);//Popup centered under the button
                    optionsFilterPopup.setPositionX(xPos, mOptionsContainer);

                    optionsFilterPopup.setWidth(mPopupWidthTab);
                }
                if(!optionsFilterPopup.isAdded())
                    optionsFilterPopup.show(fm, "TMGSFilterOptionsFragment");
                break;
        }
    }

    @Override
    public boolean uiEvent(String eventCode, Object evData) {
        // Only the close event of the latest popup is handled; any other code falls through to the
        // final return.
        if (eventCode.equals(mCurrPopupEvent)) {
            // Null event data means the popup closed without a new filter, so only the buttons are
            // refreshed.
            if (evData != null) {// Popup returned a new filter
                TMGSFilter newFilter = (TMGSFilter) evData;
                // getCurrentFilter makes the previous filter non-null here; unlike setFilter, the
                // host is notified even if the returned filter equals the current one.
                mPrevFilter = getCurrentFilter();
                mCurrFilter = newFilter;
                updateFilterButtonsState();

                mHostFragmentCallback.onFiltersChanged(mCurrFilter);
            }

            //Also update the buttons state:
            updateFilterButtonsState();
            // Both paths return false for every event code.
            return false;
        }

        return false;
    }

    public void updateFilterButtonsState() {
        // Each button is activated only when its part of the current filter differs from the
        // default; with no filter, every button is deactivated.
        mDateFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultDateSetup());
        if (mIssuesFilterBtn != null)
            mIssuesFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultSelectedGroupsSetup());
        mOptionsFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultOptionsSetup());

    }


}
