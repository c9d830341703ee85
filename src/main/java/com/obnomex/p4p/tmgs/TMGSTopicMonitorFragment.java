package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The topic monitor: the user's topics (saved search phrases) and the articles found for the active ones.
 * A topic opens its search, it can be deleted; new topics are added via the search.
 */
public class TMGSTopicMonitorFragment extends TMGSFragment implements View.OnClickListener, EvReceiver {

    public static final String FRAGMENT_TAG = "TMGSTopicMonitorFragment";

    protected View mRootView;
    protected RecyclerView mTopicsRecycler;
    protected TopicsAdapter mTopicsAdapter;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected View mAddTopicBtn;
    protected View mNoTopicsText;
    protected View mNoResultsText;
    protected TMGSQuery mCurrQuery;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.tmgs_topic_monitor_fragment, container, false);

        mTopicsAdapter = new TopicsAdapter();
        mTopicsRecycler = mRootView.findViewById(R.id.tmgs_tm_topics_recycler);
        // Topics are shown as a horizontal strip above the article list.
        mTopicsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mTopicsRecycler.setAdapter(mTopicsAdapter);

        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mAddTopicBtn = mRootView.findViewById(R.id.tmgs_tm_add_topic_btn);
        mAddTopicBtn.setOnClickListener(this);

        mNoTopicsText = mRootView.findViewById(R.id.tmgs_tm_no_topics_text);
        mNoResultsText = mRootView.findViewById(R.id.tmgs_tm_no_results_text);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

        // Without a manager, the views keep their inflated state and nothing is loaded.
        if (TMGSManager.get() == null) return;

        // Shows the last topic monitor result right away. The reload below replaces it through
        // EV_QUERY_RESULT_SET_UPDATED.
        mCurrQuery = TMGSManager.get().getLastTmQuery();
        if (mCurrQuery != null && mCurrQuery.getReponse() != null) {
            mAdapter.setDataSource(mCurrQuery);
        }
        updateState();

        // reload the topics' articles; the new articles count changes with it
        TMGSQuery query = TMGSManager.get().getTopicMonitor(mCurrQuery != null ? mCurrQuery.getFilter() : null, TMGSManager.get().getTopicFolders());
        if (query != null) {
            query.loadFromServerAndCache(TMGSManager.CACHE_TM_GET);
        }
        TMGSManager.get().refreshTopicMonitorNewHitsIndicator();
    }

    /**
     * Visibility rules: with no topics, only the no-topics text shows. With topics but no
     * articles, the no-results text shows. The article list turns INVISIBLE rather than GONE, so
     * it keeps its layout space.
     */
    protected void updateState() {
        List<TMGSTopicFolder> folders = TMGSManager.get().getTopicFolders();
        mTopicsAdapter.setFolders(folders);

        boolean noTopics = folders == null || folders.isEmpty();
        // A missing response counts as no results.
        boolean noResults = mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().isEmpty();

        mTopicsRecycler.setVisibility(noTopics ? View.GONE : View.VISIBLE);
        mNoTopicsText.setVisibility(noTopics ? View.VISIBLE : View.GONE);
        mNoResultsText.setVisibility(!noTopics && noResults ? View.VISIBLE : View.GONE);
        mRecycler.setVisibility(noTopics || noResults ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == mAddTopicBtn) {
            // null opens the search empty. A clicked topic passes its phrase instead.
            TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(null);
        }
    }

    protected void onTopicClicked(TMGSTopicFolder folder) {
        TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(folder.getPhrase());
    }

    protected void onTopicDeleteClicked(TMGSTopicFolder folder) {
        TMGSDeleteTopicConfirmFragment fragment = new TMGSDeleteTopicConfirmFragment();
        Bundle args = new Bundle();
        // The confirm dialog gets only the folder's GS id and does the deletion itself.
        args.putString(TMGSDeleteTopicConfirmFragment.ARG_DELETED_TOPIC_GS_ID, folder.getGsFolderId());
        fragment.setArguments(args);
        fragment.show(getActivity().getSupportFragmentManager(), TMGSDeleteTopicConfirmFragment.FRAGMENT_TAG);
    }

    @Override
    public void onLoadMoreTriggered(int position) {
        if (mCurrQuery == null) return;

        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Events are left unhandled while the fragment cannot update its UI.
        if (!canHandleUIEvent()) return false;

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) data;
            // Other query types share this event. Only a successful topic monitor GET with a
            // response replaces the shown query.
            if (query.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_GET && query.isSuccess() && query.getReponse() != null) {
                mCurrQuery = query;
                mAdapter.setDataSource(query);
                updateState();
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            updateState();
        }
        return true;
    }

    /*****************
     * Topics
     */

    protected class TopicsAdapter extends RecyclerView.Adapter<TopicViewHolder> {
        private List<TMGSTopicFolder> mFolders = new ArrayList<>();

        public void setFolders(List<TMGSTopicFolder> folders) {
            // Keeps its own copy, so changes to the caller's list only show after the next
            // setFolders. A null list becomes empty.
            mFolders = folders != null ? new ArrayList<>(folders) : new ArrayList<TMGSTopicFolder>();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mFolders.size();
        }

        @NonNull
        @Override
        public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tmgs_topic_monitor_item, parent, false);
            return new TopicViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
            holder.bind(mFolders.get(position));
        }
    }

    protected class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TMGSTopicFolder mFolder;
        private TextView mTitleText;
        private View mDeleteBtn;

        public TopicViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            mTitleText = v.findViewById(R.id.tmgs_tm_topic_text);
            mDeleteBtn = v.findViewById(R.id.tmgs_tm_topic_delete_btn);
            mDeleteBtn.setOnClickListener(this);
        }

        public void bind(TMGSTopicFolder folder) {
            mFolder = folder;
            String name = folder.getDisplayedName();
            int maxChars = TMGSManager.get().getAppCallback().getMaxTopicDisplayedCharCount();
            // Example: with maxChars 10, a 20 character name becomes its first 10 characters plus
            // an ellipsis. A null name is passed through.
            if (name != null && name.length() > maxChars) {
                name = name.substring(0, maxChars) + "\u2026";
            }
            mTitleText.setText(name);
        }

        @Override
        public void onClick(View view) {
            // The delete button deletes. Any other click on the item opens the topic.
            if (view == mDeleteBtn) {
                onTopicDeleteClicked(mFolder);
            } else {
                onTopicClicked(mFolder);
            }
        }
    }
}
