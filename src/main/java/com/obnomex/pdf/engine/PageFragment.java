/*
 * A pager page fragment that reads its position from the "pageFragmentIdx" argument and looks up
 * its PdfViewPage through PdfReaderActivity, caching both after the first success. getPostion
 * answers the adapter's position query so that a fragment whose page has moved is recreated. The
 * lifecycle overrides only call super, and the selection, back and invalidate hooks do nothing
 * here.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {

    public static final String ARG_POSITION = "pageFragmentIdx";

    private int mIdx = FragmentStatePagerAdapter.POSITION_NONE;
    protected PdfViewPage mViewPage;

    public PageFragment() {
        setRetainInstance(false);
    }

    /**
     * Reads the argument once. A missing bundle, a missing argument or a POSITION_NONE value is
     * swallowed and POSITION_NONE is returned, so the read is tried again on the next call.
     */
    public final int getPageFragmentIdx() {
        if (mIdx == FragmentStatePagerAdapter.POSITION_NONE) {
            try {
                mIdx = getArguments().getInt(ARG_POSITION,
                        FragmentStatePagerAdapter.POSITION_NONE);

                if (mIdx == FragmentStatePagerAdapter.POSITION_NONE) {
                    throw new IllegalArgumentException(
                            "PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
                }
            } catch (Throwable t) {

            }
        }

        return mIdx;
    }

    /**
     * Returns POSITION_UNCHANGED only when the same view page object sits at this fragment's own
     * index in the list. If the page moved or is absent, the adapter gets POSITION_NONE.
     */
    public int getPostion(List<PdfViewPage> vpages) {
        if (getViewPage() != null) {

            // find the page in the list
            for (int i = 0; i < vpages.size(); i++) {
                if (vpages.get(i) == getViewPage()) {
                    if (i == mIdx && i != FragmentStatePagerAdapter.POSITION_NONE)
                        return FragmentStatePagerAdapter.POSITION_UNCHANGED;
                    else
                        return FragmentStatePagerAdapter.POSITION_NONE;
                }
            }
        }
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    /**
     * A failed lookup leaves mViewPage null, so later calls try again.
     */
    public final PdfViewPage getViewPage() {
        if (mViewPage != null)
            return mViewPage;

        try {

            int position = getPageFragmentIdx();
            mViewPage = PdfReaderActivity.get()
                    .getViewPage(position);
        } catch (Throwable t) {
            mViewPage = null;
        }
        return mViewPage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String toString() {
        return "Fragment: " + getViewPage();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * false means the back press was not handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onDeselected(PageFragment pageFragment) {
    }

    public void onSelected(PageFragment pageFragment) {
    }

    public void postInvalidate(int delay) {
    }

}
