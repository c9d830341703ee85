/*
 * Feeds the results of a TMGSQuery into a RecyclerView with sticky date headers. setDataSource
 * takes the response's displayed items, getItemViewType picks a layout resource from item type and
 * compact mode, and that resource id is inflated directly as the view type. Holder creation and
 * binding go to the host fragment. Binding a load-more row asks the fragment to fetch the next
 * page.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.StickyHeaderRecyclerViewAdapter;

import java.util.List;

public class TMGSAdapter extends StickyHeaderRecyclerViewAdapter<TMGSItemViewHolder> {

    protected boolean mCompactView;
    protected List<TMGSItem> mItems;
    protected int mItemLayoutId;
    protected int mItemCompactLayoutId;
    protected TMGSFragment mHostFragment;
    /**
     * Unique id of the load-more row that last triggered loading, so rebinding the same row does
     * not request the same page again.
     */
    protected long mLastTriggeredLoadMoreItemId;


    public TMGSAdapter(TMGSFragment hostFragment) {
        this(R.layout.p4p_tmgs_item, R.layout.p4p_tmgs_item_compact, hostFragment);
    }

    public TMGSAdapter(int mainLayoutId, int compactLayoutId, TMGSFragment mHostFragment) {
        this.mHostFragment = mHostFragment;
        this.mItemLayoutId = mainLayoutId;
        this.mItemCompactLayoutId = compactLayoutId;
        // Stable ids come from each item's unique id through getItemId.
        setHasStableIds(true);
    }

    public TMGSFragment getHostFragment() {
        return mHostFragment;
    }

    @Override
    public int getItemCount() {
        // With no data source or a response without items, the list shows nothing.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end report id 0 instead of throwing.
        if (position >= mItems.size())
            return 0;
        return mItems.get(position).getUniqueId();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mItems.size())
            return 0;
        TMGSItem item = mItems.get(position);
        // The view type is the layout resource itself; for example, an ARTICLE with an image is
        // the image layout only in normal mode, while compact mode ignores the image and uses the
        // compact article layout.
        switch (item.getType()) {
            case ARTICLE_BOOKMARK:
                return item.getImageUri() != null && !mCompactView ? R.layout.p4p_tmgs_img_item :
                        mCompactView ?
                                R.layout.p4p_tmgs_item_bm_av_compact : R.layout.p4p_tmgs_item_bm_av;
            case ARTICLE:
                return item.getImageUri() != null && !mCompactView ? R.layout.p4p_tmgs_img_item :
                        mCompactView ? R.layout.p4p_tmgs_item_compact : R.layout.p4p_tmgs_item;
            case PAGE_BOOKMARK:
                return mCompactView ? R.layout.p4p_tmgs_item_bm_page_compact : R.layout.p4p_tmgs_item_bm_page;
            case PAGE_CUT_BOOKMARK:
                return mCompactView ? R.layout.p4p_tmgs_item_bm_cut_compact : R.layout.p4p_tmgs_item_bm_cut;
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
            default:
                // Unknown item types map to 0, which is no usable layout resource.
                return 0;
        }
    }

    @Override
    public boolean isStickyHeader(int position) {
        // Only date separators stick as headers.
        return mItems.get(position).getType() == TMGSItem.ItemType.DATE_SEPARATOR;
    }

    @Override
    public TMGSItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout resource id from getItemViewType, so it can be inflated as is.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return mHostFragment.createItemViewHolder(this, v, viewType);
    }

    @Override
    public void onBindViewHolder(TMGSItemViewHolder itemViewHolder, int position) {
        TMGSItem item = mItems.get(position);
        // A new load-more row triggers loading when it is first bound, before the row itself is
        // set up.
        if(item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE &&
            item.getUniqueId() != mLastTriggeredLoadMoreItemId)
        {
            mLastTriggeredLoadMoreItemId = item.getUniqueId();
            mHostFragment.onLoadMoreTriggered(position);
        }
        // Without a host fragment the holder configures itself from the item.
        if(mHostFragment != null)
            mHostFragment.onBindItemViewHolder(itemViewHolder, item);
        else
            itemViewHolder.setup(item);
    }

    public void setCompactItemsMode(boolean compact) {
        mCompactView = compact;
        // A full refresh is needed because compact mode changes view types, so every row must be
        // recreated.
        notifyDataSetChanged();
    }

    public void setDataSource(TMGSQuery query) {
        // A query with no response clears the list, leaving zero items.
        if (query.getReponse() != null)
            mItems = query.getReponse().getDisplayedItems();
        else mItems = null;
        notifyDataSetChanged();
    }
}
