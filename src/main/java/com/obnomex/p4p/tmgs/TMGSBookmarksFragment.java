/*
 * Shows the user's bookmarked articles in a list with a filter bar, a headers-only switch and a
 * multi-select delete mode. On resume it takes the last bookmarks query from TMGSManager, saves
 * and syncs the bookmarks, and picks a layout. A filter change starts a new BOOKMARKS_ORGANIZE
 * load, and its result comes back through the EV_QUERY_RESULT_SET_UPDATED event handled in
 * uiEvent. The last run filter is kept in a static field, so a rebuilt view starts with it.
 * setEmptyState chooses one of three layouts: no bookmarks at all, no matches for the filter, or
 * the result list.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.Date;
import java.util.List;

public class TMGSBookmarksFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TMGSFilterController.Callback {

    public static final String FRAGMENT_TAG = "TMGSBookmarksFragment";

    protected TMGSQuery mCurrQuery;

    protected View mRootView;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected TMGSFilterController mFilterController;
    /**
     * Static, so it is shared by every instance of this fragment in the process. It is seeded once
     * from the app's default bookmarks filter, then replaced by the filter of a resumed query's
     * response and by each accepted filter change.
     */
    protected static TMGSFilter mRunPersistedFilter;
    protected AppBarLayoutScrollLock mAppBarScrollLock;

    protected SwitchCompat mHeadersOnlySwitch;
    protected View mSmSwitchBar;
    protected View mTopSeparator;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;

    protected TextView mDeleteMarkAll;
    protected View mDeleteConfirm;
    protected View mDeleteCancel;
    protected View mDeleteActivate;


    /**
     * Set from the timestamp of the query that reloadContent starts.
     */
    protected long mLastReloadRequestTimestampMillis = 0;

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);

        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        // The controller works inside the root view and reports filter edits back to
        // onFiltersChanged.
        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // Falls back to the app default only while nothing has been persisted yet; with no manager
        // the static stays null.
        if (mRunPersistedFilter == null && TMGSManager.get() != null) {
            mRunPersistedFilter = TMGSManager.get().getAppCallback().getDefaultBookmarksFilter();
        }

        mFilterController.setFilter(mRunPersistedFilter, false);

        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            // The adapter's compact mode follows the switch's initial state; layouts without the
            // switch always use full items.
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        } else {
            mAdapter.setCompactItemsMode(false);
        }

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // The delete views are used without null checks, unlike the switch, so the layout must
        // contain all four of them.
        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = (TextView) mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        // The delete-mode controls stay hidden until the delete button is pressed.
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    /**
     * Protected factory, so a subclass can supply its own data provider.
     */
    protected TMGSFilterControllerDataProvider createDataProvider() {
        return new BookmarksFilterDataProvider();
    }

    /**
     * Bounds the filter controls by the app's default bookmarks filter: its start date is the
     * earliest searchable date and its groups are the searchable groups.
     */
    class BookmarksFilterDataProvider extends DefaultTMGSFilterControllerDataProvider {
        @Override
        public Date getMinSearchDate() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getStartDate();
        }

        @Override
        public List<PdfGroup> getSearchablePdfGroups() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getAllPdfGroupsInFilter();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);

        // With no manager, or no earlier query or response, the fragment is shown as having no
        // bookmarks.
        mCurrQuery = TMGSManager.get() != null ? TMGSManager.get().getLastBookmarksQuery() : null;

        if (mCurrQuery == null || mCurrQuery.getReponse() == null) {
            setEmptyState(true);
        } else {
            // The empty check uses the stored bookmark list, not the result size; with bookmarks
            // present, setEmptyState then tells "no matches" from "results".
            setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setDataSource(mCurrQuery);

            // Adopts the filter the response was run with, so the controls match the results on
            // screen.
            if (mCurrQuery.getReponse().getFilter() != null) {
                mRunPersistedFilter = mCurrQuery.getReponse().getFilter();
                mFilterController.setFilter(mRunPersistedFilter, false);
            }
        }

        if (TMGSManager.get() != null) {
            TMGSManager.get().getAppCallback().getBookmarksIO().saveAndSync();

            // on smartphones the app bar with the filter controls gets a scroll lock
            if (TMGSManager.get().getAppCallback().isSmartphone()) {
                // The lock is obtained only on smartphones, and only after setEmptyState has
                // already run above. That first call finds no lock on a first resume, while later
                // calls from uiEvent use it.
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
            }
        }

    }

    /**
     * The result is not returned here; it arrives later through uiEvent as an
     * EV_QUERY_RESULT_SET_UPDATED event.
     */
    private void reloadContent() {
        TMGSQuery q = TMGSManager.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = q.getTimestampMillis();
        q.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }


    @Override
    public void onLoadMoreTriggered(int itemCountBeforeLoadingMore) {
        if (mCurrQuery == null) return;

        // The return value of noNetworkForTMGSAction is ignored here, so the next subset is
        // requested either way.
        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton == mHeadersOnlySwitch) {
            mAdapter.setCompactItemsMode(b);
        }
    }

    @Override
    public void onClick(View view) {
        // Entering delete mode hides the four filter buttons, shows the mark-all, confirm and
        // cancel controls, and clears old marks. Confirm stays disabled until at least one item is
        // marked, and the redraw lets the items show their selection state.
        if (view == mDeleteActivate) {
            mDeleteModeActive = true;
            viewINVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
            mDeleteConfirm.setEnabled(false);
            mMarkedForDelete.clear();
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        } else if (view == mDeleteMarkAll) {
            // Works as a toggle. With 5 items and 5 marked, all marks are cleared; with 3 marked,
            // all 5 items are added.
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getArticleItems() != null && mCurrQuery.getReponse().getArticleItems().size() <= mMarkedForDelete.size()) {
                mMarkedForDelete.clear();
            } else {
                mMarkedForDelete.addAll(mCurrQuery.getReponse().getArticleItems());
            }
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        } else if (view == mDeleteCancel) {
            deactivateDeleteMode();
        } else if (view == mDeleteConfirm) {
            // Deletion needs confirming. Yes removes the bookmarks for the marked items and leaves
            // delete mode; No only closes the dialog and keeps the marks.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TMGSManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });

            builder.setNegativeButton(R.string.no, null);

            builder.create().show();
        }
    }

    public void setEmptyState(boolean empty) {
        // true means the user has no bookmarks at all. The filter options are then removed and the
        // list is hidden.
        if (empty) {
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

            mEmptyInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.lockScrolling(true, true);
            }
        } else {
            // With bookmarks but an empty or missing result, the "no results" text is shown and
            // the filter options stay, so the user can widen the filter.
            if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().size() <= 0) {
                mEmptyInfoText.setVisibility(View.GONE);

                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }

                viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
                viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

                if (mAppBarScrollLock != null) {
                    mAppBarScrollLock.lockScrolling(true, true);
                }
            } else {
                // Results are present: the list, the switch bar and the separator become visible.
                viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
                viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                mRecycler.setVisibility(View.VISIBLE);
                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                if (mTopSeparator != null) {
                    mTopSeparator.setVisibility(View.VISIBLE);
                }

                if (mAppBarScrollLock != null) {
                    // Scrolling is unlocked only in this state; both empty layouts pass true as
                    // the first argument.
                    mAppBarScrollLock.lockScrolling(false, true);
                }
            }
        }

    }

    @Override
    public void setItemMarkedForDelete(TMGSItem item, boolean value) {
        super.setItemMarkedForDelete(item, value);

        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    protected void updateDeleteModeBtns() {
        if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems() == null) {
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            return;
        }

        // Confirm is enabled only when at least one item is marked. With 4 items and 4 marked, the
        // label switches to "unselect all", which matches the mark-all toggle in onClick.
        mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);

        if (mMarkedForDelete.size() < mCurrQuery.getReponse().getArticleItems().size()) {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        } else {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
        }
    }

    /**
     * Restores the filter buttons and redraws, so items drop their delete markers.
     */
    protected synchronized void deactivateDeleteMode() {
        mDeleteModeActive = false;
        mMarkedForDelete.clear();

        viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
        viewVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideKeyboard() {

    }


    @Override
    public boolean uiEvent(String event, Object sender) {
        // Returns false while the fragment can't handle events; otherwise it returns true, even
        // for events it ignores.
        if(!canHandleUIEvent()){
            return false;
        }

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) sender;

            // Only bookmark-organize queries update this screen; other query types are ignored.
            if (query.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {

                if (query.isSuccess() && query.getReponse() != null) {
                    mCurrQuery = query;

                    mAdapter.setDataSource(query);

                    // The button states are refreshed only when updateMarkedItems reports true for
                    // the new item list.
                    if (updateMarkedItems(mCurrQuery.getReponse().getArticleItems())) {
                        updateDeleteModeBtns();
                    }

                    setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
                } else {
                    // On failure the shown results stay, and the controls are set back to the
                    // filter of the displayed query: its own filter first, else its response's.
                    TMGSFilter usedFilter = mCurrQuery != null ? mCurrQuery.getFilter() : null;
                    if (usedFilter == null && mCurrQuery != null && mCurrQuery.getReponse() != null) {
                        usedFilter = mCurrQuery.getReponse().getFilter();
                    }

                    if (usedFilter != null) {
                        mFilterController.setFilter(usedFilter, false);
                    }
                }

            }
        }

        return true;
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        // Offline, the edit is undone by restoring the previous filter, and nothing is reloaded or
        // persisted.
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }

        mRunPersistedFilter = filter;
        reloadContent();
    }
}
