/*
 * Holds one rendered piece of a raw PDF page, identified by its raw page index and whether it is a
 * thumbnail. It keeps the bitmap, the area it occupies inside that bitmap and the page area it
 * renders. Listeners are tracked weakly, and adding or listing them is synchronized on the tile.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

/**
 * PDF tile representation
 *
 */
public class PdfTile {
	protected int mPageWidth;
	protected int mPageHeight;

	public PdfTile(int pageIdx, PdfTileListener listener, boolean forThumb) {
		this.mRawPageIdx = pageIdx;
		// The raw page is looked up in the reader activity's page array, so an index outside that
		// array throws ArrayIndexOutOfBoundsException.
		this.mPdfRawPage = PdfReaderActivity.get().getAllPdfRawPages()[pageIdx];

		// Listeners are weak keys with null values, so a listener no longer referenced elsewhere
		// drops out without being removed.
		this.mListeners = new WeakHashMap<>();
		if (listener != null) {
			this.mListeners.put(listener, null);
		}

		this.mIsThumb = forThumb;

		this.mInBitmapRect = new Rect();
		this.mRenderedRect = new Rect();
	}

	public synchronized void addListener (PdfTileListener listener) {
		if (listener != null && !mListeners.keySet().contains(listener)) {
			mListeners.put(listener, null);
		}
	}

	public synchronized void addListeners (Collection<PdfTileListener> listeners) {
		if (listeners != null) {
			for (PdfTileListener listener : listeners) {
				this.addListener(listener);
			}
		}
	}

	public Bitmap getBitmap() {
		// A recycled bitmap can no longer be drawn, so it is forgotten and null is returned, as if
		// none had been set.
		if (this.mBitmap != null && this.mBitmap.isRecycled()) {
			this.mBitmap = null;
		}

		return mBitmap;
	}

	public final Rect getInBitmapRect () {
		return mInBitmapRect;
	}

	/**
	 * Returns a copy, so callers can iterate it outside the lock while weak keys are being
	 * cleared.
	 */
	public final synchronized Collection<PdfTileListener> getListeners () {
		final List<PdfTileListener> list = new ArrayList<>();

		for (PdfTileListener listener : this.mListeners.keySet()) {
			if (listener != null) {
				list.add(listener);
			}
		}
		return list;
	}

	public final int getPageHeight() {
		return mPageHeight;
	}

	public final int getPageWidth() {
		return mPageWidth;
	}

	public final int getRawPageIdx () {
		return mRawPageIdx;
	}

	public final Rect getRenderedRect() {
		return mRenderedRect;
	}

	public final boolean isThumb() {
		return mIsThumb;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	protected Bitmap mBitmap;
	protected int mRawPageIdx;
	protected PdfRawPage mPdfRawPage;
	protected WeakHashMap<PdfTileListener, Void> mListeners;
	protected boolean mIsThumb;
	protected Rect mInBitmapRect;

	/**
	 * Rectangle area represented as left, top, right bottom coordinates.
	 */
	protected Rect mRenderedRect;

}
