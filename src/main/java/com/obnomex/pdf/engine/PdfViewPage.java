/*
 * Wraps one or two PdfRawPage objects as a single displayed page, or describes a custom page
 * through index arrays alone. The constructors fill three index arrays (logical index, logical
 * number, raw index) and pass the logical numbering down to the raw pages. Layout runs in a fixed
 * order: fitToWidth or fitToHeight sets the fit rects, setZoom scales those fit rects into the
 * zoom rects, and translate then offsets the zoom rects. draw and the tap handlers place the
 * second raw page to the right of the first, shifted by the first page's zoomed width, and look up
 * interactive content by each raw page's index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*
 * PdfViewPage = PdfRawPage OR 2 PdfRawPages
 */

public class PdfViewPage {
	
	//FIELDS--------------------------------------------
	
	private boolean mIsCustomPage =false;
	/**
	 * In custom pages all three fields point to one shared array, so they always read the same
	 * values.
	 */
	private int[] 	mLogicalPageIdx, mLogicalPageNo, mRawPageIdx;
	private Object mCustomPageData;

	
	/**
	 * mPage2 is set only by the two-page constructor, and custom pages leave both null. The fit,
	 * zoom-factor and tap methods read mPage1 directly, so they need a page built from raw pages.
	 */
	protected PdfRawPage mPage1 = null, mPage2 = null;
	protected int mFitWidth, mFitHeight; //integer, used for page snapping
	protected Rect mFitRect = new Rect();  //final fit integer rect
	protected RectF mFitRectF = new RectF(); //float rect
	
	protected float mFitWidthF, mFitHeightF;
	protected float mZoom = 1; //Overall zoom value Relative to FitRect
	protected Rect mZoomRect = new Rect(); //Zoom Rect Integer
	protected RectF mZoomRectF = new RectF(); //Zoom Rect float

	/**
	 * Construct a Custom Page
	 * @param firstLogicalPageIdx logical page number of this custom page, relative to other pages
	 * @param rawPageIdxs RawPage indexes to include in this custom page
	 * @param data Optional custom Data
	 */
	public PdfViewPage(int firstLogicalPageIdx, int[] rawPageIdxs, Object data) {
		if(rawPageIdxs == null || rawPageIdxs.length < 1 )
			throw new IllegalArgumentException();
		mIsCustomPage =true;
		mCustomPageData = data;
		
		// Layout is the marker in slot 0, the first logical index in slot 1, then the raw indices.
		// For example, firstLogicalPageIdx 4 with raw pages {7, 8} gives {CUSTOM_VIEW_PAGE_ID, 4,
		// 7, 8}.
		mLogicalPageIdx = new int[rawPageIdxs.length+2];
		mLogicalPageIdx[0] = PdfReaderBaseActivity.CUSTOM_VIEW_PAGE_ID; //Custom pages have no logical page number
		mLogicalPageIdx[1] = firstLogicalPageIdx;	//Set first logical page index
		System.arraycopy(rawPageIdxs, 0, mLogicalPageIdx, 2, rawPageIdxs.length);
		
		mLogicalPageNo = mLogicalPageIdx;
		mRawPageIdx = mLogicalPageNo;
	}
	
	/**
	 * Construct a Custom Page
	 * @param rawPageIdxs RawPage indexes, where index[0] is also the logical page index+1
	 */
	public PdfViewPage(int[] rawPageIdxs) {
		// Requires the same layout the other custom constructor builds: marker, logical index and
		// at least one raw index. The caller's array is stored directly, so later changes by the
		// caller show through here.
		if(rawPageIdxs == null || rawPageIdxs.length < 3 )
			throw new IllegalArgumentException();
		mIsCustomPage =true;
		
		mLogicalPageIdx = rawPageIdxs;
		mLogicalPageNo = rawPageIdxs;
		mRawPageIdx = rawPageIdxs;
	}
	
	//Constructor for Viewer Page containing Exactly 1 PdfRawPage, may be Doublepage (=>twin page) or single page
	public PdfViewPage(PdfRawPage page, int rawPageIdx) {
		this.mPage1 = page;

		// Logical numbers are the indices plus one. For rawPageIdx 5, a single page gets indices
		// {5} and numbers {6}. A double page gets indices {5, 6} and numbers {6, 7}, but still
		// only one raw index, taken from getIdx.
		if(mPage1.isSinglePage()) {
			this.mLogicalPageIdx = new int[1];  mLogicalPageIdx[0] = rawPageIdx;
			this.mLogicalPageNo = new int[1];  mLogicalPageNo[0] = rawPageIdx +1;
			this.mRawPageIdx = new int[1]; mRawPageIdx[0] = mPage1.getIdx();
		}
		else { //double page currentPage
			this.mLogicalPageIdx = new int[2];  mLogicalPageIdx[0] = rawPageIdx; mLogicalPageIdx[1] = rawPageIdx+1;
			this.mLogicalPageNo = new int[2];  mLogicalPageNo[0] = rawPageIdx +1; mLogicalPageNo[1] = rawPageIdx +2;
			this.mRawPageIdx = new int[1]; mRawPageIdx[0] = mPage1.getIdx();
		}

		// The raw page receives these same array objects, not copies.
		mPage1.assingLogicalPageNumber(mLogicalPageNo);
		mPage1.assingLogicalPageIdx(mLogicalPageIdx);
		
	}
	
	//Constructor for Viewer Page containing exactly 2 PdfRawPages (1 from front of doc, 1 from end)
	public PdfViewPage(PdfRawPage page1, PdfRawPage page2, int rawPageIdx) {
		// Two-page views accept only single raw pages, because each side gets exactly one logical
		// slot.
		if(page1.isDoublePage() || page2.isDoublePage())
			throw new IllegalArgumentException();
		
		this.mPage1 = page1;
		this.mPage2 = page2;

		this.mLogicalPageIdx = new int[2]; mLogicalPageIdx[0] = rawPageIdx; mLogicalPageIdx[1] = rawPageIdx+1; 
		this.mLogicalPageNo = new int[2];  mLogicalPageNo[0] = rawPageIdx +1; mLogicalPageNo[1] = rawPageIdx +2; 
		this.mRawPageIdx = new int[2]; mRawPageIdx[0] = mPage1.getIdx(); mRawPageIdx[1] = mPage2.getIdx();

		// Each raw page gets its own one-element arrays holding just its side's logical number and
		// index.
		mPage1.assingLogicalPageNumber(new int[]{mLogicalPageNo[0]});
		mPage2.assingLogicalPageNumber(new int[]{mLogicalPageNo[1]});
		mPage1.assingLogicalPageIdx(new int[]{mLogicalPageIdx[0]});
		mPage2.assingLogicalPageIdx(new int[]{mLogicalPageIdx[1]});
	}


	public void discardTiles() { }

	public void draw(Canvas canvas, PdfView pdfView, boolean drawTiles, boolean isScrollInProgress) {
		// For a single page the caller has already positioned the canvas. The interactive overlay
		// is scaled to the page's current zoom rect size before it draws.
		if(mPage2 == null) {
			mPage1.draw(canvas, pdfView, drawTiles, drawTiles, isScrollInProgress); //canvas is already correct position
            final InteractiveObjectsManager.InteractivePage interactivePage = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());

            if (interactivePage != null) {
            	interactivePage.setupScale(mPage1.getZoomRect().width(), mPage1.getZoomRect().height());
            	interactivePage.draw(canvas, pdfView ,drawTiles, drawTiles, isScrollInProgress);
            }
		}
		else {

			// save and restore keep the translate below from affecting whatever the caller draws
			// afterwards.
			canvas.save();
			mPage1.draw(canvas, pdfView, drawTiles, drawTiles, isScrollInProgress); //1st page stays at left position
            final InteractiveObjectsManager.InteractivePage interactivePage = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());

            if (interactivePage != null) {
				interactivePage.setupScale(mPage1.getZoomRect().width(), mPage1.getZoomRect().height());
				interactivePage.draw(canvas, pdfView, drawTiles, drawTiles, isScrollInProgress);
            }

			// Shifts by the integer zoomed width of the first page, so the second page starts
			// exactly at its right edge.
			canvas.translate(mPage1.getZoomRect().width(), 0); //2nd page is translated to right position
			mPage2.draw(canvas, pdfView, drawTiles, drawTiles, isScrollInProgress);
            final InteractiveObjectsManager.InteractivePage interactivePage2 = InteractiveObjectsManager.get().getInteractivePage(mPage2.getIdx());

            if (interactivePage2 != null) {
				interactivePage2.setupScale(mPage2.getZoomRect().width(), mPage2.getZoomRect().height());
				interactivePage2.draw(canvas, pdfView, drawTiles, drawTiles, isScrollInProgress);
            }
			canvas.restore();
		}
	}

	public int fitToHeight(int height) {
		this.mFitHeight = height;
		
		if(mPage2 == null) {
			mFitWidth = mPage1.fitToHeight(height);  
			mFitRect.set(mPage1.getFitRect());
			mFitRectF.set(mPage1.getFitRectF());
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		}
		else {
			// Both pages are fitted to the same height and their widths are summed. The integer
			// rect uses the summed int widths and the given height, while the float rect uses the
			// float widths and the taller float height.
			mFitWidth = mPage1.fitToHeight(height);
			mFitWidth += mPage2.fitToHeight(height);
			mFitRect.set(0,0,mFitWidth,mFitHeight);
			mFitRectF.set(0,0,mPage1.getFitRectF().width() + mPage2.getFitRectF().width(), Math.max(mPage1.getFitRectF().height(),mPage2.getFitRectF().height())); //Setup combined rect from 2 pages
            mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		}
		return mFitWidth;
	}
	
	public int fitToWidth(int width, boolean width50PcntZoom) {
		// For example, width 600 with a double page and the 50% flag becomes 1200, so each half of
		// the spread gets the full view width.
		if(mPage1.isDoublePage() && width50PcntZoom) {
			width = width *2; //Make space for 2 pages if Doublepage
		}
		
		if(mPage2 == null) { //Only 1 PdfRawPage page 
			mFitWidth = width;
			mFitHeight = mPage1.fitToWidth(mFitWidth);
			mFitRectF.set(mPage1.getFitRectF());
			mFitRect.set(mPage1.getFitRect());
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();

		}
		else {
			mFitWidth = width;
			// Each page gets half the width, rounded down: 1201 gives 600 per page, while
			// mFitWidth keeps 1201. The fit height is the taller of the two results.
			width = width >>1; //"halve"
			mFitHeight = mPage1.fitToWidth(width);
			
			//Choose the higher of the 2 heights
			mFitHeight = Math.max(mFitHeight, mPage2.fitToWidth(width));
			mFitRect.set(0,0,mFitWidth,mFitHeight);
			mFitRectF.set(0,0,mPage1.getFitRectF().width() +mPage2.getFitRectF().width(),Math.max(mPage1.getFitRectF().height(),mPage2.getFitRectF().height())); //Setup combined rect from 2 pages
			mFitWidthF = mFitRectF.width();
			mFitHeightF = mFitRectF.height();
		}
		return mFitHeight; //Height must be final
	}
	/**
	 * Scroll the Page BY xy-value
	 */
	public void translate(float x, float y) {
		mZoomRectF.offset(x, y);
		// The integer rect is recomputed by truncating the float rect each time, so fractional
		// scroll amounts build up only in the float rect.
		mZoomRect.set((int)mZoomRectF.left, (int)mZoomRectF.top, (int)mZoomRectF.right, (int)mZoomRectF.bottom);
	}

	/**
	 * Reset the zoom back to the fit rect
	 */
	public void resetZoom() {
		setZoom(1,true);
	}
	
	public void lockZoom() {
		if(mPage1 != null)mPage1.lockZoom();
		if(mPage2 != null)mPage2.lockZoom();
	}

	public void setZoom(float zoomFactor, boolean bypassLock) {
		mZoom = zoomFactor;
		
		if(mPage1 != null)mPage1.setZoom(zoomFactor, bypassLock);
		if(mPage2 != null)mPage2.setZoom(zoomFactor, bypassLock);
		
		
		
		// Zoom at or below 1 makes the view's rects equal the fit rects, though the raw pages
		// still receive the factor unchanged. Above 1 every edge is scaled: a fit rect of
		// (0,0,600,800) at zoom 1.5 becomes (0,0,900,1200).
		if(mZoom <= 1)	{
			mZoomRect.set(mFitRect);
			mZoomRectF.set(mFitRectF);
		}
		else {
			mZoomRectF.left = mFitRectF.left *mZoom;
			mZoomRectF.top = mFitRectF.top *mZoom;
			mZoomRectF.right = mFitRectF.right *mZoom;
			mZoomRectF.bottom = mFitRectF.bottom *mZoom;

			mZoomRect.left = (int) mZoomRectF.left;
			mZoomRect.top = (int) mZoomRectF.top;
			mZoomRect.right = (int) mZoomRectF.right;
			mZoomRect.bottom = (int) mZoomRectF.bottom;
		}
	}
	
	//DP Friendly zoomfactors
	public float getZoomFactor(float dpZoomFactor) {
		// Divides by the first page's fit width. For example, dp 900 over a fit width of 600 gives
		// 1.5; for a double page the dp value is doubled first, giving 3.
		if(mPage1.isDoublePage())
			dpZoomFactor = dpZoomFactor *2;
		return dpZoomFactor / mPage1.getFitWidthF();
	}
	
	public boolean isBefore(PdfViewPage otherPage) {
		// Compares this page's last logical index with the other's first. If the two ranges
		// overlap, neither isBefore nor isAfter holds.
		return mLogicalPageIdx[mLogicalPageIdx.length-1] < otherPage.mLogicalPageIdx[0];	
	}

	public boolean isAfter(PdfViewPage otherPage) {
		return mLogicalPageIdx[0] > otherPage.mLogicalPageIdx[otherPage.mLogicalPageIdx.length-1];	
	}
	
	public int getNextLogicalPageIdx() {
		// For indices {4, 5} this returns 6.
		return getLogicalPageIdx()[getLogicalPageIdx().length-1]+1;
	}
	
	public float getFitWidthF() {
		return mFitWidthF;
	}

	public float getFitHeightF() {
		return mFitHeightF;
	}

	public int getFitWidth() {
		return mFitWidth;
	}

	public int getFitHeight() {
		return mFitHeight;
	}

	/**
	 * Returns the live rect, not a copy, so a caller that writes to it changes this page's layout.
	 */
	public Rect getFitRect() {
		return mFitRect;
	}

	public RectF getFitRectF() {
		return mFitRectF;
	}

	public Rect getZoomRect() {
		return mZoomRect;
	}

	public RectF getZoomRectF() {
		return mZoomRectF;
	}

	public int[] getLogicalPageIdx() {
		return mLogicalPageIdx;
	}

	public int[] getRawPageIdx() {
		return mRawPageIdx;
	}

	public int[] getLogicalPageNo() {
		return mLogicalPageNo;
	}

	@Nullable
	public PdfRawPage getPage1() {
		return mPage1;
	}

	@Nullable
	public PdfRawPage getPage2() {
		return mPage2;
	}
	
	public boolean isCustomPage() {
		return mIsCustomPage;
	}
	
	//Return null for default CustomPage class
	public Object getCustomPageData() {
		return mCustomPageData;
	}

	public List<InteractiveObject> handleInteractiveObjectSingleTap(PdfViewDelegate delegate, float touchX, float touchY) {
		final int[] rawPageIdx = getRawPageIdx();
        final List<InteractiveObject> hitObjects = new ArrayList<>();

        // The first page is queried with false and the second with true, both with the same touch
        // coordinates. Hits are returned with the first page's results ahead of the second's.
        final InteractiveObjectsManager.InteractivePage page1 = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());
        if (page1 != null) {
            final List<InteractiveObject> objectsAtPage1Coords = page1.objectsAtScaledCoords(touchX, touchY, false);
            hitObjects.addAll(objectsAtPage1Coords);
        }

        if(mPage2 == null) {
            return hitObjects;
        }

        final InteractiveObjectsManager.InteractivePage page2 = InteractiveObjectsManager.get().getInteractivePage(mPage2.getIdx());
        if (page2 != null) {
            final List<InteractiveObject> objectsAtPage2Coords = page2.objectsAtScaledCoords(touchX, touchY, true);
            hitObjects.addAll(objectsAtPage2Coords);
        }

		return hitObjects;
    }

	/**
	 * @return list of media items hit by the tap, by smallest (=assumed top) first
	 */
	public List<PdfMedia.PdfMediaItem> handleRichMediaSingleTap(PdfViewDelegate delegate, float touchX, float touchY) {
		
		int[] rawPageIdx = getRawPageIdx();
		List<PdfMedia.PdfMediaItem> outList = new ArrayList<>();
		// Media lookup uses the entries of mRawPageIdx, not mPage1 and mPage2. A second lookup
		// happens only when more than one raw index is stored.
		List<PdfMedia.PdfMediaItem> pmi1 =  delegate.getMediaForPage(rawPageIdx[0]);
		if(pmi1 != null) {
			for(int i=0; i < pmi1.size(); i++) {
				PdfMedia.PdfMediaItem item = pmi1.get(i);
				if(item.getLastOnPageRect().contains(touchX, touchY))
					outList.add(item);
			}
		}
		List<PdfMedia.PdfMediaItem> pmi2 =  rawPageIdx.length >1?  delegate.getMediaForPage(rawPageIdx[1]): null; //Secound page exists?
		if(pmi2 != null) {
			for(int i=0; i < pmi2.size(); i++) {
				PdfMedia.PdfMediaItem item = pmi2.get(i);
				// Right-page hits are tested after subtracting the first page's float zoomed
				// width. For example, a first-page width of 500 and a touch at x 650 tests x 150.
				if(item.getLastOnPageRect().contains(
						touchX -mPage1.getZoomRectF().width() //ensure right page coords
						, touchY
						))
					outList.add(item);
			}
		}
		
		
		if(outList.isEmpty())
			return outList;
		
		// Sorting by rect area puts the smallest, assumed topmost, item first.
		Collections.sort(outList, PdfMedia.PMI_RECT_AREA_COMPARATOR); //Top-most Item FIRST (smallest area)
		
		
		return outList;
	}

	@Override
	public String toString() {
		return "PdfViewPage [mIsCustomPage=" + mIsCustomPage
				+ ", mLogicalPageIdx=" + Arrays.toString(mLogicalPageIdx)
				+ ", mLogicalPageNo=" + Arrays.toString(mLogicalPageNo)
				+ ", mRawPageIdx=" + Arrays.toString(mRawPageIdx)
				+ "]";
	}
}
