/*
 * Page fragment that shows an ad slot inside the PDF reader's pager. onCreate reads the ad unit id
 * from the fragment arguments, and onCreateView inflates pdf_ad_page and keeps its container and
 * info text views. The lifecycle overrides only call the superclass, and recordImpression has an
 * empty body.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.epaper.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

public class MOLPdfAdPageFragment extends PageFragment {
    /**
     * Argument key; the fragment must be created with an arguments bundle containing it.
     */
    public static final String ARG_ADUNIT_ID = "adUnitId";
    private static final boolean DBG = false;

    private FrameLayout mAdContainer;
    private TextView mInfoTextView;

    protected String mAdUnitId;

    public MOLPdfReaderActivity getPdfActivity() {
        // Casts the reader singleton and throws ClassCastException if the running reader is not a
        // MOLPdfReaderActivity.
        return (MOLPdfReaderActivity) PdfReaderActivity.get();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so arguments must be set before the fragment is
        // attached. A missing key leaves mAdUnitId null.
        mAdUnitId = getArguments().getString(ARG_ADUNIT_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_ad_page, container, false);

        mAdContainer = (FrameLayout) view.findViewById(R.id.pdfAdContainer);
        mInfoTextView = (TextView) view.findViewById(R.id.pdfAdInfo);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void recordImpression() {
    }
}
