/*
 * Lists the region groups of the app's region model as tappable rows, each showing the group's
 * name and disabled when it is the currently selected group. A tap hands that group to the region
 * model as the new selection. The fragment registers for "evRegionChanged" on each resume; when
 * that event arrives it reloads the list, goes back and hides the menu. A fresh adapter is built
 * and loaded on every resume, so the list follows the model's current groups.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

public class MenuRegionFragment extends BaseFragment implements EvReceiver {
    private RegionAdapter mAdapter;
    protected RecyclerView mRecylerView;

    /** Base */

    public boolean isRecyclerScrollable() {
        // Returns false when the layout manager or adapter is missing or when the first and last
        // items are both fully visible; e.g. 5 items with fully visible positions 0 to 4 are not
        // scrollable, and an empty list gives -1 for both positions, which also yields false.
        LinearLayoutManager ll = (LinearLayoutManager) mRecylerView.getLayoutManager();
        RecyclerView.Adapter adapter = mRecylerView.getAdapter();

        return !(ll == null || adapter == null || (ll.findLastCompletelyVisibleItemPosition() >= adapter.getItemCount() - 1 && ll.findFirstCompletelyVisibleItemPosition() <= 0));
    }

    protected int getLayoutId() {
        return R.layout.menu_regions_fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        mRecylerView = v.findViewById(R.id.region_recyclerView);
        return v;
    }

    /**
     * Runs after the selection has changed, leaving this menu screen and then hiding the menu.
     */
    protected void onRegionChanged() {
        handleBackPressed();
        getMainActivity().hideMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replacing the adapter on each resume picks up any change to the region groups made while
        // paused.
        mAdapter = new RegionAdapter();
        mRecylerView.setAdapter(mAdapter);
        mAdapter.reload();
        EV.register("evRegionChanged", this);
    }

    /*****************
     * Adapter
     */

    protected int getItemLayoutId() {
        return R.layout.menu_region_item;
    }

    private class RegionAdapter extends RecyclerView.Adapter<RegionViewHolder> {
        private java.util.List<PdfGroup> groups;

        public RegionAdapter() {
            this.groups = new ArrayList<>();
            // Stable ids come from getItemId, which uses the group id, or -1 for a position
            // without a group.
            setHasStableIds(true);
        }

        /**
         * Out-of-range positions give null, which bind and getItemId both accept.
         */
        private PdfGroup getGroup(int position) {
            if (position < 0 || position >= groups.size())
                return null;
            else
                return groups.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {
            PdfGroup group = getGroup(position);
            holder.bind(group, BaseApp.get().regionModel().isSelectedRegionPdfGroup(group));
        }

        @NonNull
        @Override
        public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is the item layout id, so it can be inflated directly.
            View v = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            return new RegionViewHolder(v);
        }

        public void reload() {
            java.util.List<PdfGroup> newGroups = BaseApp.get().regionModel().getRegionGroups();
            // Null or empty results leave an empty list; otherwise the adapter keeps its own copy
            // of the groups.
            if (newGroups != null && newGroups.size() > 0) {
                groups = new ArrayList<>(newGroups);
            } else {
                groups = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public long getItemId(int position) {
            PdfGroup group = getGroup(position);
            if (group != null)
                return group.getGroupId();
            else
                return -1;
        }

        // the view type is the item layout resource id
        @Override
        public synchronized int getItemViewType(int position) {
            return getItemLayoutId();
        }
    }

    private class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private PdfGroup group;
        private TextView titleView;

        public RegionViewHolder(View v) {
            super(v);
            group = null;
            v.setOnClickListener(this);
            titleView = v.findViewById(R.id.regionItem_title);
        }

        public void bind(PdfGroup group, boolean selected) {
            this.group = group;
            if (group != null) {
                titleView.setText(group.getName());
                // The selected region's row is shown disabled; a row without a group is always
                // enabled.
                itemView.setEnabled(!selected);
            } else {
                itemView.setEnabled(true);
            }
        }

        @Override
        public void onClick(View view) {
            if (group != null) {
                // The list is not refreshed here; it reloads only when uiEvent receives
                // evRegionChanged.
                BaseApp.get().regionModel().setSelectedRegionPdfGroup(group);
                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitungswahl", "Lokalausgabe", group.getName());
            }
        }
    }

    /*************
     * EV
     */

    @Override
    public boolean uiEvent(final String eventId, Object event) {
        // Returns false once the fragment is detached; otherwise true for every event, including
        // ones it ignores, and the id is compared ignoring case.
        if (!isAdded() || isDetached())
            return false;

        if (eventId != null && eventId.equalsIgnoreCase("evRegionChanged")) {
            if (mAdapter != null)
                mAdapter.reload();
            onRegionChanged();
        }
        return true;
    }
}
