package com.obnomex.epaper.gui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps a RecyclerView laid out by a PagedLinearLayoutManager to the start of a page.
 */
public class PageSnapHelper extends SnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // Horizontal only: the distance that aligns the view's left edge with the padding.
        return new int[] { layoutManager.getDecoratedLeft(targetView) - layoutManager.getPaddingLeft(), 0 };
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Other layout managers never snap.
        if (!(layoutManager instanceof PagedLinearLayoutManager)) {
            return null;
        }
        PagedLinearLayoutManager pagedManager = (PagedLinearLayoutManager) layoutManager;
        return pagedManager.findViewByPosition(pagedManager.getFirstPositionInPage(pagedManager.getCurrentPage()));
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View current = findSnapView(layoutManager);
        if (current == null) {
            return RecyclerView.NO_POSITION;
        }
        PagedLinearLayoutManager pagedManager = (PagedLinearLayoutManager) layoutManager;
        int page = pagedManager.getCurrentPage();
        int offset = layoutManager.getDecoratedLeft(current) - layoutManager.getPaddingLeft();

        // a fling towards the partly shown neighbour page moves there, otherwise back to the current page
        if (velocityX > 0 && offset <= 0) {
            page++;
        } else if (velocityX < 0 && offset >= 0) {
            page--;
        }
        // Clamped to 0..totalPages-1. With no pages, min gives -1 and max turns that into 0.
        page = Math.max(0, Math.min(page, pagedManager.getTotalPages() - 1));
        return pagedManager.getFirstPositionInPage(page);
    }
}
