/*
 * Hosts one PdfView inside a pager fragment and serves as its delegate, passing almost every query
 * and event on to the activity returned by PdfReaderActivity.get(). Each forwarder checks for a
 * null activity and swallows exceptions, then returns a fallback: null, false, or true for
 * portrait. The selection callbacks set the view's reset flag from the order of fragment indices,
 * then request redraws. pdfView exists only after onCreateView, so every method that touches it
 * checks for null first.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfViewDelegate, PdfTileListener {
	private static final String TAG = PdfViewPageFragment.class.getSimpleName();
	PdfView pdfView;
	/**
	 * Taken in the constructor if the activity is already available; otherwise getMediaForPage
	 * fetches it on first use.
	 */
	PdfMedia pdfMedia;

	
	public PdfViewPageFragment() {
		super();
		if (PdfReaderActivity.get() != null)
			pdfMedia = PdfReaderActivity.get().getPdfMedia();
	}
	
	/**
	 * Stores the position under the "pageFragmentIdx" argument. Returns null if anything throws,
	 * so callers must handle a null fragment.
	 */
	public static PdfViewPageFragment createForPosition(int position) {
		try {
			PdfViewPageFragment frag = new PdfViewPageFragment();
			Bundle args = new Bundle();
			args.putInt("pageFragmentIdx", position);
			frag.setArguments(args);
			return frag;
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pdf_page_fragment, container, false);
		pdfView = (PdfView) v.findViewById(R.id.pdfView);

		pdfView.setDelegate(this);		
		// The view resets when the current page comes before this fragment's page, or when this
		// fragment holds the current page.
		if (getCurrentPage() != null && getPage() != null)
			pdfView.setShouldReset(getCurrentPage().isBefore(getPage()) || isCurrentPage());
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public boolean onBackPressed() {
		if(pdfView != null) {
			return pdfView.onBackPressed();
		}
		return false;
	}

	@Nullable
	@Override
	public PdfViewPage getCurrentPage() {
		try {
			if (PdfReaderActivity.get() != null)
				return PdfReaderActivity.get().getCurrentViewPage();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public PdfTileManager getTileManager() {
		try {
			if (PdfReaderActivity.get() != null)
				return PdfReaderActivity.get().getTileManager();
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public PdfViewPage getPage() {
		return getViewPage();
	}

	@Override
	public boolean isCurrentPage() {
		try {
			if (PdfReaderActivity.get() == null)
				return false;
			// Compares by reference, so only the same PdfViewPage instance counts as current.
			return PdfReaderActivity.get().getCurrentViewPage() == getPage();
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean getWidth50zoomFlag() {
		try {
			if (PdfReaderActivity.get() != null) {
				// Chooses the portrait or landscape 50% zoom setting to match the orientation.
				// Returns false when there is no activity.
				if (PdfReaderActivity.get().isPortrait())
					return PdfReaderActivity.get().getPdfPortrait50Zoom();
				else
					return PdfReaderActivity.get().getPdfLandscape50Zoom();
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean isPortrait() {
		try {
			if (PdfReaderActivity.get() != null)
				return PdfReaderActivity.get().isPortrait();
		} catch (Exception e) {
		}
		
		// Falls back to portrait when the activity is missing or throws.
		return true;
	}

	@Override
	public boolean handlePdfMediaClick(List<PdfMedia.PdfMediaItem> mediaItems) {
		try {
			if (PdfReaderActivity.get() != null)
				return PdfReaderActivity.get().onPdfMediaClick(mediaItems);
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean trackPdfMediaEvent(List<PdfMedia.PdfMediaItem> mediaItems, String eventType) {
		try {
			if (PdfReaderActivity.get() != null)
				return PdfReaderActivity.get().onPdfMediaGestureEvent(mediaItems, eventType);
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean isOverlayShown() {
		try {
			if (PdfReaderActivity.get() != null)
				return PdfReaderActivity.get().isOverlayShown();
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void hideOverlay() {
		try {
			if (PdfReaderActivity.get() != null)
				PdfReaderActivity.get().hideOverlayFromClick();
		} catch (Exception e) {
		}
	}

	@Override
	public void showOverlay() {
		try {
			if (PdfReaderActivity.get() != null)
				PdfReaderActivity.get().showOverlayFromClick();
		} catch (Exception e) {
		}
	}
	
	@Override
	public List<PdfMedia.PdfMediaItem> getMediaForPage(int pageIdx) {
		// Retries the fetch here, covering fragments constructed before the activity existed.
		if (pdfMedia == null) {
			if (PdfReaderActivity.get() != null)
				pdfMedia = PdfReaderActivity.get().getPdfMedia();
		}
		if (pdfMedia == null)
			return null;
		return pdfMedia.getMediaForPage(pageIdx);
	}

	@Override
	public void postInvalidate(int delay) {
		if (pdfView != null)
			pdfView.postInvalidateDelayed(delay);
	}

	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean highRes) {
		
	}

	@Override
	public void onSelected(PageFragment prevFragment) {
		if (pdfView != null) {
			// Resets when this fragment lies after the previously selected one.
			pdfView.setShouldReset(getPageFragmentIdx() > prevFragment.getPageFragmentIdx());
			pdfView.postInvalidate();
			// A second redraw follows one second later, in addition to the immediate one.
			pdfView.postInvalidateDelayed(1000);
			pdfView.setupCutOptBtns();
			}
	}

	@Override
	public void onDeselected(PageFragment newFragment) {
		if (pdfView != null) {
			// Uses the same ordering rule as onSelected, comparing against the newly selected
			// fragment.
			pdfView.setShouldReset(getPageFragmentIdx() > newFragment.getPageFragmentIdx());
			pdfView.postInvalidate();
			}
		
	}

	public boolean isCutModeActive(){

		if(pdfView != null){
			return (pdfView.isCutModeActive());
		}

		return false;
	}

	public void initCutFreeShapeMode(){

		if(pdfView != null){
			pdfView.startFreeCutMode();
		}
	}

	public void initCutRectMode(){

		if(pdfView != null){
			pdfView.startRectCutMode();
		}
	}

}
