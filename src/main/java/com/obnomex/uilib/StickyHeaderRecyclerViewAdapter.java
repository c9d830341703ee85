/*
 * Draws the section header of the topmost visible item pinned over the top of the list, and pushes
 * it upward when the next header scrolls into it. Subclasses mark header positions through
 * isStickyHeader, and getHeaderPositionForItem walks backwards from any position to find its
 * header. Attaching installs a HeaderItemDecoration whose onDrawOver binds or reuses a header
 * holder, measures it to the list's width and draws it at the top or shifted up. Holders are
 * cached per view type and the last bound one is remembered, and the data observer clears both on
 * changes. A touch listener sends touches that land on the drawn header to that header's item
 * view.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyHeaderRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected HeaderItemDecoration mHeaderItemDecoration;
    /**
     * Keyed by view type, so all headers of one type share a single holder that is rebound
     * whenever a different header goes on top.
     */
    protected SparseArray<T> mStickyHeadersCache = new SparseArray<>();
    /**
     * Together with the next field, lets getHeaderViewForItem skip rebinding while the same header
     * stays on top; null forces a fresh bind.
     */
    protected T mLastBoundStickyHeader;
    protected int mLastBoundStickyHeaderItemPosition;

    protected RecyclerView mRecyclerView;
    /**
     * Inserts, removes and moves all delegate to onChanged, so a cached header position never
     * outlives a shift of the data.
     */
    protected RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            mStickyHeadersCache.clear();
            mLastBoundStickyHeader = null;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    /**
     * Subclasses return true when the item at position is a header; it is called for every
     * position from an item back to the nearest header, and for children on screen.
     */
    abstract public boolean isStickyHeader(int position);

    /**
     * Scans backward one position at a time, e.g. with headers at 0 and 5, item 8 checks 8, 7, 6,
     * 5 and returns 5; it returns -1 when no header lies at or before the item.
     */
    public int getHeaderPositionForItem(int itemPosition) {
        int headerPosition = itemPosition;
        while (true) {
            if(headerPosition < 0) {
                return -1;
            }

            if(isStickyHeader(headerPosition)) {
                return headerPosition;
            }

            headerPosition --;
        }

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The decoration takes the list so its constructor can register the touch listener on it.
        mHeaderItemDecoration = new HeaderItemDecoration(recyclerView);
        mRecyclerView = recyclerView;
        mRecyclerView.addItemDecoration(mHeaderItemDecoration);

        // Registered here so the caches reset whenever this adapter's data changes while attached.
        registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
        mStickyHeadersCache.clear();
        mLastBoundStickyHeader = null;

        unregisterAdapterDataObserver(mDataObserver);
    }


    public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

        private int mStickyHeaderHeight;
        /**
         * Bottom edge of the header as last drawn; fixLayoutSize resets it to the full height each
         * frame and moveHeader lowers it to the next header's top.
         */
        private int mLastStickyHeaderBottom;

        public HeaderItemDecoration(RecyclerView recyclerView) {
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                    if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // A down event at or above the header's bottom is handed to the header
                        // view, and returning true claims the rest of the gesture so the list does
                        // not scroll.
                        if(mLastBoundStickyHeader != null && motionEvent.getY() <= mLastStickyHeaderBottom) {
                            mLastBoundStickyHeader.itemView.onTouchEvent(motionEvent);
                            return true;
                        }
                    }

                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                    if(mLastBoundStickyHeader != null) {
                        // Every later event of a claimed gesture goes to the header view as well.
                        mLastBoundStickyHeader.itemView.onTouchEvent(motionEvent);
                    }
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean b) {

                }
            });
        }

        /**
         * Returns the already bound view while the same header stays on top; otherwise it takes or
         * creates the holder for the header's view type, binds it and records it. Returns null
         * when no header precedes the item.
         */
        private View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
            int headerPosition = getHeaderPositionForItem(itemPosition);
            if(headerPosition < 0) {
                return null;
            }

            if(mLastBoundStickyHeader != null && mLastBoundStickyHeaderItemPosition == headerPosition) {
                return mLastBoundStickyHeader.itemView;
            }

            int layoutResId = getItemViewType(headerPosition);
            T header = mStickyHeadersCache.get(layoutResId);
            if(header == null) {
                // The created holder is never attached to the list; it is only measured, laid out
                // and drawn by hand here.
                header = onCreateViewHolder(mRecyclerView, layoutResId);
                mStickyHeadersCache.put(layoutResId, header);
            }

            onBindViewHolder(header, headerPosition);

            mLastBoundStickyHeader = header;
            mLastBoundStickyHeaderItemPosition = headerPosition;

            return header.itemView;
        }

        private void drawHeader(Canvas c, View header) {
            c.save();
            c.translate(0, 0);
            header.draw(c);
            c.restore();
        }

        /**
         * The header view is not a child of the list, so layout never measures it; this measures
         * it to the list's width minus padding, with whatever height it asks for. Its item view
         * must carry layout params, since their width and height are read.
         */
        private void fixLayoutSize(ViewGroup parent, View view) {
            // Specs for parent (RecyclerView)
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            // Specs for children (headers)
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

            view.measure(childWidthSpec, childHeightSpec);

            mStickyHeaderHeight = view.getMeasuredHeight();
            mLastStickyHeaderBottom = mStickyHeaderHeight;
            // Placed at the origin so drawHeader and moveHeader only need to translate the canvas.
            view.layout(0, 0, view.getMeasuredWidth(), mStickyHeaderHeight);
        }

        /**
         * Returns the first child whose span from top (inclusive) to bottom (exclusive) contains
         * contactPoint, e.g. a 48px header over children at 0–40 and 40–100 picks the second; null
         * if none does.
         */
        private View getChildInContact(RecyclerView parent, int contactPoint) {
            View childInContactResult = null;
            for(int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if(child.getBottom() > contactPoint) {
                    if(child.getTop() <= contactPoint) {
                        //This child overlaps the contactPoint
                        childInContactResult = child;
                        break;
                    }
                }
            }

            return childInContactResult;
        }

        /**
         * Considers only header children whose top lies between 0 and myHeight inclusive, and
         * keeps the first match unless a later one lies wholly above it.
         */
        private View getStickyHeaderInContact(RecyclerView parent, int myHeight) {
            View stickyHeaderInContactResult = null;
            for(int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if(child.getTop() >= 0 && child.getTop() <= myHeight) {
                    int childPos = parent.getChildAdapterPosition(child);
                    if(childPos >= 0) {
                        boolean isStickyHeader = isStickyHeader(childPos);
                        if(isStickyHeader) {
                            if(stickyHeaderInContactResult == null || stickyHeaderInContactResult.getTop() > child.getBottom()) {
                                stickyHeaderInContactResult = child;
                            }
                        }
                    }
                }
            }
            return stickyHeaderInContactResult;
        }

        /**
         * Aligns the header's bottom with the next header's top, e.g. a 48px header with the next
         * top at 30 is drawn from -18 to 30, and touches then hit it only down to y 30.
         */
        private void moveHeader(Canvas c, View header, View nextHeader) {
            c.save();
            int headerOverlapTop = nextHeader.getTop();
            int headerOverlapBottom = headerOverlapTop;
            int translateHeaderTop = headerOverlapTop - header.getHeight();

            mLastStickyHeaderBottom = headerOverlapBottom;
            c.translate(0, translateHeaderTop);
            header.draw(c);
            c.restore();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            // The first child is taken as the item whose header gets pinned.
            View topChild = parent.getChildAt(0);
            if(topChild == null) {
                return;
            }

            int topChildPosition = parent.getChildAdapterPosition(topChild);
            // -1 means the child has no adapter position yet, so nothing is drawn this frame.
            if(topChildPosition == -1) {
                return;
            }

            View headerView = getHeaderViewForItem(topChildPosition, parent);
            if(headerView == null) {
                return;
            }

            fixLayoutSize(parent, headerView);
            int contactPoint = headerView.getBottom();
            View childInContact = getChildInContact(parent, contactPoint);

            // Nothing is drawn when no child spans the header's bottom line.
            if(childInContact == null) {
                return;
            }

            // If the pinned header's own item sits at the very top (top 0), it is found here too
            // and the copy is drawn wholly above the visible area, leaving the real item showing.
            View stickyHeaderInContact = getStickyHeaderInContact(parent, headerView.getBottom());
            int adapterPos = parent.getChildAdapterPosition(stickyHeaderInContact);
            if(adapterPos >= 0 && isStickyHeader(adapterPos)) {
                moveHeader(c, headerView, stickyHeaderInContact);
            } else {
                drawHeader(c, headerView);
            }
        }


    }

}
