/*
 * Region picker from the menu with onboarding layouts, plus up and down scroll arrows whose
 * visibility follows the list. Each region change makes the host refresh its buttons, which shows
 * the next button once a region is selected.
 */
package com.obnomex.epaper.onboarding;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.R;
import com.obnomex.epaper.menu.MenuRegionFragment;

public class OnboardingRegionFragment extends MenuRegionFragment {

    @Override protected int getLayoutId() {
        return R.layout.onboarding_regions_fragment;
    }
    @Override protected int getItemLayoutId() {
        return R.layout.onboarding_region_item;
    }

    private View mScrollArrowUp;
    private View mScrollArrowDown;

    /**
     * The host's updateBackButton() also sets the next button, which stays hidden until a region
     * is chosen.
     */
    @Override protected void onRegionChanged() {
        if(getNavigationFragment() != null) {
            getNavigationFragment().updateBackButton();
        }
    }

    /**
     * Smartphones never show the arrows; elsewhere they are visible while the list can scroll and
     * INVISIBLE otherwise, keeping their layout space.
     */
    private void updateScrollState() {
        int visibility;
        if(isSmartphone()) {
            visibility = View.GONE;
        } else if(isRecyclerScrollable()) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }

        // The arrows are optional, as a layout without them yields null.
        if(mScrollArrowUp != null) {
            mScrollArrowUp.setVisibility(visibility);
        }
        if(mScrollArrowDown != null) {
            mScrollArrowDown.setVisibility(visibility);
        }
    }

    @Override public void onResume() {
        super.onResume();
        updateScrollState();
    }

    /**
     * Used only below API 23, where View scroll-change listeners are not available.
     */
    private RecyclerView.OnScrollListener mRecyclerViewScroller = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateScrollState();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateScrollState();
        }
    };
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mScrollArrowUp = view.findViewById(R.id.onboarding_region_scrollarrow_up);
        mScrollArrowDown = view.findViewById(R.id.onboarding_region_scrollarrow_down);
        // From API 23 the view-level scroll listener is used; earlier versions get the
        // RecyclerView listener, and both only refresh the arrow state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mRecylerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateScrollState();
                }
            });
        } else {
            mRecylerView.addOnScrollListener(mRecyclerViewScroller);
        }


    }


}
