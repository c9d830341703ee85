/*
 * Runs the search screen: the user types a phrase, and a search through TMGSManager starts with
 * the filter from TMGSFilterController. Results arrive later as an "EV_QUERY_RESULT_SET_UPDATED"
 * event, which uiEvent binds to the adapter before calling setEmptyState to pick the visible
 * panels. onCreateView must run first, because it creates every view and controller that the
 * listeners, onResume and uiEvent use. An optional switch adds or removes a topic for the phrase
 * and is kept in step with TMGSManager's topic folders. The static filter field is shared by every
 * instance, so the chosen filter carries over when the screen is opened again.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

public class TMGSSearchFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        EvReceiver, TextView.OnEditorActionListener, TextWatcher, TMGSFilterController.Callback
{

    public static final String FRAGMENT_TAG = "TMGSSearchFragment";

    public static final String ARG_CALLED_TO_ADD_TOPIC = "CALLED_TO_ADD_TOPIC";
    public static final String ARG_PHRASE_TO_FILL_IN = "PHRASE_TO_FILL_IN";

    /**
     * Static, so it outlives any one fragment. onCreateView sets it to the default filter once,
     * when it is still null and TMGSManager exists, and onFiltersChanged replaces it with each
     * accepted filter.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected View mRootView;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected AppCompatEditText mSearchEdit;
    protected View mBackBtn;
    protected View mSearchActionBtn;
    protected SwitchCompat mHeadersOnlySwitch;
    protected SwitchCompat mSetTopicSwitch;
    protected View mClearEditBtn;
    /**
     * The query whose results are shown. uiEvent compares incoming queries against it by identity.
     */
    protected TMGSQuery mCurrQuery;
    protected View mEmptyInfoText, mNoResultsInfoText, mTopSeparator, mSmSwitchBar;
    protected AppBarLayoutScrollLock mAppBarScrollLock;
    protected TMGSFilterController mFilterController;

    public static final String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

    /**
     * Returns without doing anything if there is no network or the phrase is not a valid term.
     * Otherwise it replaces mCurrQuery before asking for the first subset, so results that are
     * still pending for an older query fail the identity check in uiEvent and are dropped.
     */
    private void executeSearch()
    {
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
            return;

        String phrase = mSearchEdit.getText().toString();
        if(!TMGSManager.get().isValidSearchTerm(phrase))
            return;

        mCurrQuery = TMGSManager.get().search(phrase, mFilterController.getCurrentFilter());
        mCurrQuery.loadNextSubset();

        hideKeyboard(mSearchEdit);

        if(TMGSManager.get().shouldShowSearchInfoPopup())
            showSearchInfoFragment();
    }



    protected TMGSFilter createDefaultFilter()
    {
        return new TMGSFilter.Builder().matchUsersSelectedGroups().build();
    }

    /**
     * Checks the switch when the current query's phrase has a topic folder and unchecks it when
     * there is none. It does nothing before the first query exists.
     */
    protected void updateSetTopicSwitch()
    {
        if(mCurrQuery==null)
            return;

        String phrase = mCurrQuery.getPhrase();
        TMGSTopicFolder topicFolder = TMGSManager.get().getTopicFolderByPhrase(phrase);
        boolean isInFavs = topicFolder!=null;
        if(mSetTopicSwitch!=null)
            setTopicSwitchCheckedWithoutCallback(isInFavs);
    }

    /**
     * Removes the listener for the duration of the programmatic change. Otherwise onCheckedChanged
     * would fire and call setTopicForPhrase or unsetTopicForPhrase for a change the user never
     * made.
     */
    private void setTopicSwitchCheckedWithoutCallback(boolean checked)
    {
        mSetTopicSwitch.setOnCheckedChangeListener(null);
        mSetTopicSwitch.setChecked(checked);
        mSetTopicSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void hideKeyboard()
    {
        hideKeyboard(mSearchEdit);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView == mHeadersOnlySwitch)
        {
            mAdapter.setCompactItemsMode(isChecked);
        }
        else if(buttonView==mSetTopicSwitch)
        {
            // Without network, or with an invalid phrase, the user's toggle is reverted silently
            // and no topic change is sent.
            String phrase = mSearchEdit.getText().toString();
            if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction() || !TMGSManager.get().isValidSearchTerm(phrase))
            {
                toggleTopicSwitchWithoutCallback();
            }
            else
            {
                if(mSetTopicSwitch.isChecked())
                    TMGSManager.get().setTopicForPhrase(phrase);
                else
                    TMGSManager.get().unsetTopicForPhrase(phrase);
            }
        }

    }

    protected void toggleTopicSwitchWithoutCallback()
    {
        boolean checked = !mSetTopicSwitch.isChecked();
        setTopicSwitchCheckedWithoutCallback(checked);
    }

    @Override
    public void onClick(View view)
    {
        if(view==mBackBtn)
        {
            TMGSManager.get().getAppCallback().onSearchFragmentBackPressed(this,getP4PActivity());
            // In add-topic mode the stored last query is reset after the back action is handed to
            // the app callback.
            if(getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC))
                TMGSManager.get().resetLastSearchQuery();

            hideKeyboard(mSearchEdit);
        }
        else if(view == mSearchActionBtn)
        {
            executeSearch();
        }
        else if(view==mClearEditBtn)
        {
            // Setting empty text fires onTextChanged, which hides this clear button and unchecks
            // the topic switch if there is no folder for "".
            mSearchEdit.setText("");
            mSearchEdit.performClick();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView  = inflater.inflate(R.layout.p4p_tmgs_search_fragment,container,false);

        mAdapter = new TMGSAdapter(this);

        mRecycler = (RecyclerView)mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        // A default filter is created only when TMGSManager exists. Otherwise the controller may
        // receive a null filter.
        mFilterController = new TMGSFilterController((ViewGroup) mRootView,this);
        if(mRunPersistedFilter==null&&TMGSManager.get()!=null)
            mRunPersistedFilter = createDefaultFilter();

        mFilterController.setFilter(mRunPersistedFilter,false);

        mHeadersOnlySwitch = (SwitchCompat)mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if(mHeadersOnlySwitch != null)
        {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }
        else
        {
            mAdapter.setCompactItemsMode(false);
        }

        // If the topic monitor is inactive, the switch is hidden and the field is set to null.
        // Every later use checks for null, so all topic handling is skipped.
        mSetTopicSwitch = (SwitchCompat)mRootView.findViewById(R.id.tmgsSetThemeSwitch);
        if(mSetTopicSwitch!=null&&TMGSManager.get()!=null)
        {
            if(!TMGSManager.get().getAppCallback().isThemenMonitorActive())
            {
                mSetTopicSwitch.setVisibility(View.GONE);
                mSetTopicSwitch = null;
            }
            else
            {
                mSetTopicSwitch.setOnCheckedChangeListener(this);
            }
        }

        mBackBtn = mRootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        mBackBtn.setOnClickListener(this);

        mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit = (AppCompatEditText) mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this);

        mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);

        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // Restores the last search unless the screen was opened to add a topic. setText fires
        // onTextChanged, and setEmptyState(false) then shows either the results or the no-results
        // text, depending on the stored response.
        if(!shouldClearSearchField() && TMGSManager.get() != null && TMGSManager.get().getLastSearchQuery()!=null)
        {
            mCurrQuery = TMGSManager.get().getLastSearchQuery();
            mSearchEdit.setText(mCurrQuery.getPhrase());
            setEmptyState(false);
        }
        else
        {
            setEmptyState(true);
            mSearchEdit.setText("");
            mSearchEdit.requestFocus();
        }


        // The fragment must be created with an arguments bundle. A valid phrase passed here starts
        // a search straight away and replaces any query restored above.
        String phraseToFillIn = getArguments().getString(ARG_PHRASE_TO_FILL_IN);
        if(TMGSManager.get()!=null&&TMGSManager.get().isValidSearchTerm(phraseToFillIn))
        {
            mSearchEdit.setText(phraseToFillIn);

            executeSearch();

            hideKeyboard(mSearchEdit);
        }


        // Runs last, so the switch reflects whichever query won: the restored one or the filled-in
        // one.
        updateSetTopicSwitch();
        return mRootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the keyboard's search action. Any other action is left to the
        // default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            executeSearch();
            return true;
        }
        return false;
    }

    /**
     * Without network, the controller is put back to its previous filter and no search runs.
     * Otherwise the filter is stored statically, and executeSearch reads it back through
     * getCurrentFilter.
     */
    @Override
    public void onFiltersChanged(TMGSFilter filter)
    {
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
        {
            if(mFilterController.getPreviousFilter()!=null)
                mFilterController.setFilter(mFilterController.getPreviousFilter(),false);

            return;
        }

        mRunPersistedFilter = filter;
        executeSearch();
    }

    /**
     * Called by the adapter when more items are needed. It asks the current query for its next
     * subset, and the new items arrive through the same update event.
     */
    @Override
    public void onLoadMoreTriggered(int itemsOnScreen)
    {
        if(mCurrQuery==null)
            return;

        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both events are delivered to uiEvent.
        EV.register("EV_QUERY_RESULT_SET_UPDATED",this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED",this);

        if(mCurrQuery!=null)
        {
            // Rebinds the adapter when the screen returns, so results loaded for mCurrQuery while
            // it was away are shown.
            mAdapter.setDataSource(mCurrQuery);
        }

        // The scroll lock exists only on smartphones. Because onCreateView runs before the first
        // onResume, the setEmptyState calls there find it null and skip locking.
        if(TMGSManager.get() != null && TMGSManager.get().getAppCallback().isSmartphone())
            mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
    }

    /**
     * Stores only the current query's timestamp, under EXTRA_LAST_RESULT_TS.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        if(mCurrQuery!=null)
            outState.putLong(EXTRA_LAST_RESULT_TS,mCurrQuery.getTimestampMillis());
    }

    /**
     * Runs on every keystroke. The topic switch follows whether the typed text already has a
     * folder, without sending any topic change, and the clear button shows only while there is
     * text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if(mSetTopicSwitch!=null&&TMGSManager.get()!=null)
        {
            TMGSTopicFolder existing = TMGSManager.get().getTopicFolderByPhrase(s.toString());
            setTopicSwitchCheckedWithoutCallback(existing!=null);
        }

        if (s != null && s.length() > 0)
        {
            mClearEditBtn.setVisibility(View.VISIBLE);
        }
        else
            mClearEditBtn.setVisibility(View.GONE);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Picks one of three layouts. "Empty" means no search yet and shows the info text. Non-empty
     * with at least one article shows the list. Non-empty with a null response or zero articles
     * shows the no-results text. When the switch bar exists it is shown or hidden as a whole;
     * otherwise only the topic switch is. The app bar is locked in every layout except the results
     * list.
     */
    public void setEmptyState(boolean isEmpty)
    {
        if(isEmpty)
        {
            mNoResultsInfoText.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.VISIBLE);
            mRecycler.setVisibility(View.INVISIBLE);
            if (mSmSwitchBar != null)
            {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            else if(mSetTopicSwitch!=null)
            {
                mSetTopicSwitch.setVisibility(View.INVISIBLE);
            }
            if(mTopSeparator!=null)mTopSeparator.setVisibility(View.INVISIBLE);

            // In add-topic mode the filter options are hidden and the adding text is shown
            // instead.
            if(getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC))
            {
                viewGONE(mRootView,R.id.tmgs_filter_opts_container);
                viewVISIBLE(mRootView,R.id.p4p_tmgs_adding_tm_text);
            }
            else
            {
                mEmptyInfoText.setVisibility(View.VISIBLE);
                viewGONE(mRootView,R.id.p4p_tmgs_adding_tm_text);
            }

            if(mAppBarScrollLock!=null)
            {
                mAppBarScrollLock.lockScrolling(true, true);
            }
        }
        else
        {
            // For example, a response with zero article items takes the else branch: the
            // no-results text is shown, and the headers-only switch is hidden inside a visible
            // switch bar.
            if(mCurrQuery!=null&& mCurrQuery.getReponse()!=null&& mCurrQuery.getReponse().getArticleItems().size()>0)
            {
                mNoResultsInfoText.setVisibility(View.GONE);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                mRecycler.setVisibility(View.VISIBLE);
                if (mSmSwitchBar != null)
                {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                else  if(mSetTopicSwitch!=null)
                {
                    mSetTopicSwitch.setVisibility(View.VISIBLE);
                }
                if(mTopSeparator != null) mTopSeparator.setVisibility(View.VISIBLE);

                viewVISIBLE(mRootView,R.id.tmgs_filter_opts_container);
                viewGONE(mRootView,R.id.p4p_tmgs_adding_tm_text);

                if(mAppBarScrollLock!=null)
                {
                    mAppBarScrollLock.lockScrolling(false, true);
                }
            }
            else
            {
                mEmptyInfoText.setVisibility(View.GONE);

                if (mSmSwitchBar != null)
                {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                else if(mSetTopicSwitch!=null)
                {
                    mSetTopicSwitch.setVisibility(View.VISIBLE);
                }
                mNoResultsInfoText.setVisibility(View.VISIBLE);
                viewVISIBLE(mRootView,R.id.tmgs_filter_opts_container);
                viewGONE(mRootView,R.id.p4p_tmgs_adding_tm_text);

                if(mAppBarScrollLock!=null)
                {
                    mAppBarScrollLock.lockScrolling(true, true);
                }
            }
        }
    }
    /**
     * Overridable hook. Here it clears the field exactly when the screen was opened to add a
     * topic.
     */
    protected boolean shouldClearSearchField()
    {
        return getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC);
    }

    /**
     * Returns false only when canHandleUIEvent refuses; every other event counts as handled. A
     * result for mCurrQuery rebinds the list, refreshes the layout and syncs the switch. It
     * scrolls to the top when second search results are shown. A TOPIC_MONITOR_ADD query for any
     * other query closes the screen through the back button if it succeeded in add-topic mode, and
     * unchecks the switch if it failed. Results for other query types are ignored.
     */
    @Override
    public boolean uiEvent(String ev, Object data) {
        if(!canHandleUIEvent())
            return false;

        if(ev.equals("EV_QUERY_RESULT_SET_UPDATED"))
        {
            TMGSQuery query = (TMGSQuery) data;
            if(mCurrQuery==query)
            {
                if(mCurrQuery.getReponse()!=null)
                {
                    mAdapter.setDataSource(mCurrQuery);
                    setEmptyState(false);
                    if(mCurrQuery.getReponse().isDisplayingSecondSearchResults())
                    {
                        mRecycler.smoothScrollToPosition(0);
                    }

                    updateSetTopicSwitch();
                }
            }
            else if(query.getType()== TMGSQuery.TYPE.TOPIC_MONITOR_ADD)
            {
                if(getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC)&&query.isSuccess())
                {
                    mBackBtn.performClick();
                }
                else if(!query.isSuccess())
                {
                    setTopicSwitchCheckedWithoutCallback(false);
                }
            }
        }
        else if(ev.equals("EV_TOPIC_FOLDERS_UPDATED"))
        {
            updateSetTopicSwitch();
        }

        return true;
    }

    /**
     * On smartphones the info fragment replaces the fullscreen container's content; otherwise it
     * is shown as a dialog. Any throwable is swallowed, so a failure here never interrupts the
     * search that called it.
     */
    public void showSearchInfoFragment()
    {
        try
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment fragment = TMGSManager.get().getAppCallback().getFragmentFactory().createSearchInfoFragment();

            if(TMGSManager.get().getAppCallback().isSmartphone())
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.p4p_tmgs_search_fragment_fullscreen_container,fragment,"TMGSSearchInfoDialogFragment").commit();
            }
            else
            {
                fragment.show(fm,"TMGSSearchInfoDialogFragment");
            }

        }
        catch(Throwable ignore)
        {}

    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

}
