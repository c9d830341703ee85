/*
 * Shows a vertical list of PDF groups, built from group ids passed in the fragment arguments, and
 * lets the user pick which groups the filter keeps. onCreate turns the id list into mGroups.
 * onCreateView inflates the layout, wires the select-all and unselect-all buttons to this fragment
 * and attaches a new Adapter. The inherited mNewFilterBuilder holds the selection that rows and
 * buttons share. Each bound row reads its activated state from the builder, so the buttons only
 * change the builder and then rebind every row.
 */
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

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class TMGSFilterPdfGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";
    protected List<PdfGroup> mGroups;

    /**
     * Key under which the creator must store an ArrayList<Integer> of group ids before onCreate
     * reads it.
     */
    public static final String ARG_PDF_GROUP_IDS_ARRAY_LIST = "PDF_GROUP_IDS_ARRAY_LIST";

    protected RecyclerView mRecyclerView;
    protected Adapter mAdapter;
    protected View mSelectAllBtn;
    protected View mUnselectAllBtn;

    /**
     * Holder for one group row, where the view's activated state is the visible selection mark.
     */
    protected class Ivh extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected PdfGroup mGroup;
        protected View mView;
        protected TextView mText;

        public Ivh(View itemView) {
            super(itemView);
            mView = itemView;
            mView.setOnClickListener(this);
            mText = mView.findViewById(R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View v) {
            // Takes the current state from the view rather than the builder, then flips both so
            // they stay in step without a rebind.
            boolean selected = mView.isActivated();
            mNewFilterBuilder.setPdfGroupSelected(mGroup, !selected);
            mView.setActivated(!selected);
        }

        public void setGroup(PdfGroup group) {
            mGroup = group;
            mText.setText(mGroup.getName());

            // Set on every bind because a recycled view still carries the activated state of the
            // group it showed before.
            mView.setActivated(mNewFilterBuilder.isPdfGroupSelected(group));
        }
    }

    /**
     * Every holder the adapter makes comes through this method, so a subclass can override it to
     * supply its own row type.
     */
    protected Ivh createItemViewHolder(View v) {
        return new Ivh(v);
    }

    protected class Adapter extends RecyclerView.Adapter<Ivh> {

        protected Adapter() {
            // Item ids are group ids, so RecyclerView can match rows to groups across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // A null mGroups shows an empty list, with no error.
            return (mGroups == null) ? 0 : mGroups.size();
        }

        @Override
        public long getItemId(int position) {
            return (mGroups == null) ? 0 : mGroups.get(position).getGroupId();
        }

        @Override
        public void onBindViewHolder(Ivh holder, int pos) {
            holder.setGroup(mGroups.get(pos));
        }

        @Override
        public Ivh onCreateViewHolder(ViewGroup parent, int viewType) {
            View result = LayoutInflater.from(getContext())
                    .inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);
            return createItemViewHolder(result);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSelectAllBtn) {
            // Marks each group selected one by one, then rebinds all rows so each shows its new
            // state.
            for (PdfGroup group : mGroups) {
                mNewFilterBuilder.setPdfGroupSelected(group, true);
            }
            mAdapter.notifyDataSetChanged();
        } else if (v == mUnselectAllBtn) {
            // The builder clears every group at once, so no loop is needed here.
            mNewFilterBuilder.unselectAllPdfGroups();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must return a Bundle here, so the fragment has to be created with
        // arguments set.
        ArrayList<Integer> pdfGroupIds = args.getIntegerArrayList(ARG_PDF_GROUP_IDS_ARRAY_LIST);
        mGroups = PdfGroup.convertFromIdsArrayList(pdfGroupIds);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);

        mRecyclerView = view.findViewById(R.id.tmgsGroupsFilterRecyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(lm);

        mSelectAllBtn = view.findViewById(R.id.tmgs_filter_select_all_issues);
        mSelectAllBtn.setOnClickListener(this);

        mUnselectAllBtn = view.findViewById(R.id.tmgs_filter_unselect_all_issues);
        mUnselectAllBtn.setOnClickListener(this);

        mRecyclerView.removeAllViews();
        // A new adapter is made for each view creation and kept in mAdapter, so the button
        // handlers can refresh it.
        mRecyclerView.setAdapter(mAdapter = new Adapter());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
