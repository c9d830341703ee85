/*
 * Holds one page's raw size, its size when fitted to the view, and its zoomed rectangle, and
 * paints the page from tiles supplied by the view's tile manager. fitToWidth or fitToHeight must
 * run before setZoom, because setZoom copies or scales the fit rectangles that draw later reads.
 * draw chooses a large, fit-page or thumbnail tile from the zoom and lock state. It then paints
 * media items and the selected search result, placed by the zoom rectangle's size and origin.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import java.util.List;

public class PdfRawPage
{
	private static final String TAG = PdfRawPage.class.getSimpleName();
	/**
	 * Page index given as pgNo; it keys every tile request and media lookup, and the per-page
	 * library lookup in the core.
	 */
	protected int mIdx;

	/**
	 * Float copies keep the fraction that the integer division in fitToWidth and fitToHeight
	 * drops; the int copies size tiles and clipping.
	 */
	protected float mFitWidthF;
	protected int mFitHeight;
	protected float mFitHeightF;

	protected PdfLib mPdfLib;
	protected PPDCore mPPDCore;

	/**
	 * Both arrays stay null until the matching assign method is called, and the getters return
	 * them as stored.
	 */
	protected int[] mLogicalPageNo;
	protected int[] mLogicalPageIdx;

	protected int mRawWidth;
	protected int mRawHeight;
	protected int mFitWidth;
	protected Rect mFitRect = new Rect();
	protected RectF mFitRectF = new RectF();
	/**
	 * After setZoom this is never below 1; a value of 1 means the page is drawn at fit size.
	 */
	protected float mZoom = 1;
	/**
	 * draw requests a large high-resolution tile only when this is set, zoom is above 1 and
	 * scaleBg is true.
	 */
	protected boolean mIsZoomLocked = false;
	protected Rect mZoomRect = new Rect();
	protected RectF mZoomRectF = new RectF();
	/**
	 * The smooth paint filters scaled bitmaps; the default one does not and is used when draw is
	 * asked for sharp output.
	 */
	protected Paint mTilePaintSmooth = new Paint();
	protected Paint mTilePaintDefault = new Paint();

	/**
	 * Static gray fill shared by all pages, used to paint black-box media items.
	 */
	protected static Paint mBlackBoxPaint;
	protected Paint mMediaPaint = new Paint();

	static
	{
		mBlackBoxPaint = new Paint();
		mBlackBoxPaint.setColor(Color.GRAY);
		mBlackBoxPaint.setStyle(Paint.Style.FILL);
	}

	public PdfRawPage(PdfLib pdfLib, int pgNo, int rawWidth, int rawHeight)
	{
		mPdfLib = pdfLib;
		mIdx = pgNo;
		mRawWidth = rawWidth;
		mRawHeight = rawHeight;

		// Init default values for Paints
		mTilePaintDefault.setAntiAlias(false);
		mTilePaintSmooth.setAntiAlias(false);
		mTilePaintSmooth.setFilterBitmap(true);

	}

	/**
	 * mPdfLib stays null here, so getPdfLib asks the core for this page's library on every call.
	 */
	public PdfRawPage(PPDCore core, int pgNo, int rawWidth, int rawHeight)
	{
		mPdfLib = null;
		mPPDCore = core;
		mIdx     = pgNo;
		mRawWidth = rawWidth;
		mRawHeight = rawHeight;

		// Init default values for Paints
		mTilePaintDefault.setAntiAlias(false);
		mTilePaintSmooth.setAntiAlias(false);
		mTilePaintSmooth.setFilterBitmap(true);
	}

	/**
	 * Fit rectangles always start at 0,0, so setZoom's scaling leaves left and top at 0.
	 */
	private void resetFitRects()
	{
		mFitRectF.left = 0;
		mFitRectF.top = 0;
		mFitRectF.right = mFitWidthF;
		mFitRectF.bottom = mFitHeightF;
		mFitRect.left = 0;
		mFitRect.top = 0;
		mFitRect.right = mFitWidth;
		mFitRect.bottom = mFitHeight;
	}

	public void assingLogicalPageIdx(int[] idx)
	{
		mLogicalPageIdx = idx;
	}

	public void assingLogicalPageNumber(int[] pageNo)
	{
		mLogicalPageNo = pageNo;
	}

	/**
	 * Reused on each draw; getClipBounds overwrites it, then it is narrowed to the part of the
	 * clip that overlaps the zoom rectangle.
	 */
	protected Rect mCurrClipBounds = new Rect();

	public void draw(Canvas canvas, PdfView pdfView, boolean scaleBg, boolean fastMode, boolean sharp)
	{
		try
		{
			final PdfTileManager tilaManager = pdfView.getTilaManager();
			// Thumb and fit tiles are requested before the visibility check, so the tile manager
			// receives these requests even when the page is outside the clip.
			final PdfTileManager.Tile thumbTile = tilaManager.requestThumbTile(mIdx, pdfView);
			final int reqWidth = mFitRect.width();
			final int reqHeight = mFitRect.height();

			final PdfTileManager.Tile fitTile = tilaManager.requestFitPageTile(mIdx, fastMode, scaleBg, reqWidth, reqHeight,
					pdfView);

			canvas.getClipBounds(mCurrClipBounds);
			final Paint paint = sharp ? mTilePaintDefault : mTilePaintSmooth;
			// intersect changes mCurrClipBounds in place; with no overlap nothing is drawn,
			// including media and the search result.
			if (!mCurrClipBounds.intersect(mZoomRect))
			{ return; }

			if (scaleBg && this.mZoom > 1.0f && this.mIsZoomLocked)
			{
				final PdfTileManager.Tile largeTile = tilaManager.requestLargePageTile(mIdx, fastMode, scaleBg, mZoomRect.width(),
						mZoomRect.height(), mCurrClipBounds, pdfView);

				// The large tile is used only when its rendered area holds the whole clip; if it
				// does not cover the required area, the fit or thumb tile is drawn first as
				// background.
				if (largeTile != null && largeTile.getRenderedRect().contains(mCurrClipBounds))
				{
					if (!largeTile.coversRequiredRect(mCurrClipBounds))
					{
						if (fitTile != null && fitTile.getBitmap() != null)
						{
							fitTile.draw(canvas, mZoomRect, paint);
						}
						else if (thumbTile != null && thumbTile.getBitmap() != null)
						{
							thumbTile.draw(canvas, mZoomRect, paint);
						}
					}
					largeTile.draw(canvas, largeTile.getRenderedRect(), paint);
				}
				else
				{
					// Re-rendering for the new clip waits until no scroll is in progress;
					// meanwhile the fit or thumb tile is stretched over the zoom rectangle.
					if (largeTile != null && !pdfView.isViewScrollInProgress()
							&& !pdfView.isAutoScrollInProgress())
					{
						largeTile.setupRenderRectForRequired(mCurrClipBounds);
						tilaManager.requestReRender(largeTile);
					}

					if (fitTile != null && fitTile.getBitmap() != null)
					{
						fitTile.draw(canvas, mZoomRect, paint);
					}
					else if (thumbTile != null && thumbTile.getBitmap() != null)
					{
						thumbTile.draw(canvas, mZoomRect, paint);
					}
				}
			}

			else if (this.mZoom > 1.0f)
			{
				// Zoomed but not locked: the fit tile is stretched only when scaleBg is set,
				// otherwise the thumbnail is used.
				if (scaleBg && fitTile != null && fitTile.getBitmap() != null)
				{
					fitTile.draw(canvas, mZoomRect, paint);
				}
				else if (thumbTile != null && thumbTile.getBitmap() != null)
				{
					thumbTile.draw(canvas, mZoomRect, paint);
				}
			}
			else if (this.mZoom == 1.0f)
			{
				if (fitTile != null && fitTile.getBitmap() != null)
				{
					// A fit tile rendered at exactly the fit size is drawn 1:1; otherwise a large
					// tile at fit size is tried, with the fit tile drawn while it re-renders.
					if (fitTile.getRenderedRect().width() == mFitRect.width()
							&& fitTile.getRenderedRect().height() == mFitRect.height())
					{
						fitTile.draw(canvas, mFitRect, paint);
					}
					else
					{
						final PdfTileManager.Tile largeTile = tilaManager.requestLargePageTile(mIdx, fastMode, scaleBg,
								mFitRect.width(), mFitRect.height(), mCurrClipBounds, pdfView);
						if (largeTile != null && largeTile.isRendered()
								&& largeTile.getRenderedRect().contains(mCurrClipBounds))
						{
							largeTile.draw(canvas, largeTile.getRenderedRect(), paint);
						}
						else
						{
							if (largeTile != null && largeTile.getBitmap() != null
									&& !pdfView.isViewScrollInProgress() && !pdfView.isAutoScrollInProgress())
							{
								largeTile.setupRenderRectForRequired(mCurrClipBounds);
								tilaManager.requestReRender(largeTile);
							}
							fitTile.draw(canvas, mFitRect, paint);
						}
					}
				}
				else if (thumbTile != null && thumbTile.getBitmap() != null)
				{
					thumbTile.draw(canvas, mFitRect, paint);
				}
			}

			final List<PdfMedia.PdfMediaItem> mediaList = pdfView.getMediaForPage(mIdx);

			if (mediaList != null)
			{
				mMediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mMediaPaint.setAntiAlias(true);
				mMediaPaint.setStrokeWidth(0);
				mMediaPaint.setColor(Color.GREEN);
				mMediaPaint.setAlpha(150);

				RectF mediaRectOnPage;
				PdfMediaIcon driver;

				// Media rectangles are scaled to the zoomed float size, so they follow zoom
				// without separate handling.
				float pgWidth = this.mZoomRectF.width();
				float pgHeight = this.mZoomRectF.height();

				for (final PdfMedia.PdfMediaItem med : mediaList)
				{
					mediaRectOnPage = med.getOnPageRect(pgWidth, pgHeight);

					// On PageOffset
					mediaRectOnPage.offset(this.mZoomRectF.left, this.mZoomRectF.top);

					med.getOnScreenRect(mediaRectOnPage, mCurrClipBounds);

					driver = PdfMediaManager.get().getPdfMediaIconByType(med.getType(), true);

					if (med instanceof PdfMedia.PdfBlackBox)
					{
						// Marks black box
						canvas.drawRect(mediaRectOnPage, mBlackBoxPaint);
					}
					else
					{
						// Falls back to the default icon when no icon driver exists or its draw
						// returns false; article items get no icon.
						if (driver == null || !driver.draw(canvas, mediaRectOnPage, mZoom))
						{
							// Default
							if (!(med instanceof PdfMedia.PdfArticleHtml) && !(med instanceof PdfMedia.PdfArticleJson)) // do not draw any default icon for articles
							{
								final Bitmap icon = PdfMediaManager.get().getDefaultRmIcon(
										R.drawable.pdf_media_img_default);

								if (icon != null)
								{
									canvas.drawBitmap(icon, mediaRectOnPage.left, mediaRectOnPage.top, null);
								}
							}

						}
					}

					// Items are compared by reference, so each embedded gallery is registered once
					// however often the page redraws.
					if (med instanceof PdfMedia.PdfGalleryEmbedded)
					{

						boolean exists = false;
						for (int i = 0; i < pdfView.activeGalleryRects.size(); i++)
						{
							if (pdfView.activeGalleryRects.get(i).getMediaItem() == med)
							{
								exists = true;
								break;
							}
						}

						if (!exists)
						{
							final GalleryRect rect = new GalleryRect(false, med);
							pdfView.addActiveGalleryRect(rect);
						}
					}

					pdfView.drawRichMediaRectDecoration(canvas, med, mediaRectOnPage, this.mZoom);
				}
			}



			// **************
			// Draw search result
			// **************
			PdfTextSearchController searchController = PdfReaderActivity.get().getTextSearch();
			// Drawn only when the selected result belongs to this exact page instance.
			if(searchController != null && searchController.getSelectedResult() != null && searchController.getSelectedResult().getRawPage() == this)
			{
				PdfTextSearchResult renderData = searchController.getSelectedResult();


				float pgWidth = this.mZoomRectF.width();
				float pgHeight = this.mZoomRectF.height();
				renderData.draw(canvas,pgWidth,pgHeight,this.mZoomRectF.left,this.mZoomRectF.top);
			}
		}
		catch (final Exception e)
		{
			// drawing errors are ignored
		}
	}

	/**
	 * Width follows the raw aspect ratio; raw 595x842 at height 1000 gives int 595000/842 = 706
	 * and float 706.65.
	 */
	public int fitToHeight(int height)
	{
		mFitHeight = height;
		mFitHeightF = height;
		mFitWidth = mRawWidth * mFitHeight / mRawHeight;
		mFitWidthF = mRawWidth * mFitHeightF / mRawHeight;
		resetFitRects();

		return mFitWidth;
	}

	// ***********************
	// Fit Page
	// ***********************
	public int fitToWidth(int width)
	{
		mFitWidth = width;
		mFitWidthF = width;
		mFitHeight = mRawHeight * mFitWidth / mRawWidth;
		mFitHeightF = mRawHeight * mFitWidthF / mRawWidth;
		resetFitRects();
		return mFitHeight;
	}

	public int getFitHeight()
	{
		return mFitHeight;
	}

	public float getFitHeightF()
	{
		return mFitHeightF;
	}

	public Rect getFitRect()
	{
		return mFitRect;
	}

	public RectF getFitRectF()
	{
		return mFitRectF;
	}

	public int getFitWidth()
	{
		return mFitWidth;
	}

	public float getFitWidthF()
	{
		return mFitWidthF;
	}

	// **************************************************
	// Info
	// **************************************************
	public int getIdx()
	{
		return mIdx;
	}

	public int[] getLogicalPageIdx()
	{
		return mLogicalPageIdx;
	}

	public int[] getLogicalPageNumber()
	{
		return mLogicalPageNo;
	}

	public PdfLib getPdfLib()
	{
		// Uses the library given to the constructor, otherwise looks it up in the core by page
		// index.
		return  (mPdfLib == null) ? mPPDCore.getPdfLibForPage(mIdx) : mPdfLib;
	}

	public int getRawHeight()
	{
		return mRawHeight;
	}

	// **************************************************
	// Raw Info
	// **************************************************

	public int getRawWidth()
	{
		return mRawWidth;
	}

	public Rect getZoomRect()
	{
		return mZoomRect;
	}

	public RectF getZoomRectF()
	{
		return mZoomRectF;
	}

	public boolean isDoublePage()
	{
		return !isSinglePage();
	}

	public boolean isSinglePage()
	{
		// Only pages strictly taller than wide count as single; square and landscape pages count
		// as double.
		return mRawHeight > mRawWidth;
	}

	public void lockZoom()
	{
		// Locks without changing the zoom factor or rectangles.
		mIsZoomLocked = true;
	}

	public void resetZoom()
	{
		// Also locks zoom, because setZoom is called with lock true.
		setZoom(1, true);
	}

	// ***********************
	// Fit Page / Zoom
	// ***********************

	public void setZoom(float zoom, boolean lock)
	{
		this.mIsZoomLocked = lock;

		mZoom = zoom;
		if (mZoom <= 1)
		{
			mZoom = 1;
			mZoomRect.set(this.mFitRect);
			mZoomRectF.set(this.mFitRectF);
		}
		else
		{
			mZoomRectF.left = (mFitRectF.left * mZoom);
			mZoomRectF.top = (mFitRectF.top * mZoom);
			mZoomRectF.right = (mFitRectF.right * mZoom);
			mZoomRectF.bottom = (mFitRectF.bottom * mZoom);

			mZoomRect.left = (int) Math.floor(mZoomRectF.left);
			mZoomRect.top = (int) Math.floor(mZoomRectF.top);
			mZoomRect.right = (int) Math.floor(mZoomRectF.right);
			mZoomRect.bottom = (int) Math.floor(mZoomRectF.bottom);
		}
	}
}
