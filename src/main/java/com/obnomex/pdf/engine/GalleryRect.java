/*
 * Lays out and draws either one photo or a horizontally scrolling strip of photos for a PDF media
 * item, inside the item's on-page rectangle or fullscreen over the whole canvas. setMedia fills
 * parallel per-item arrays of files, descriptions and titles. draw requests a tile for each
 * visible file from the view's tile manager, fits it into these bounds with
 * adjustTileRectForBitmap(s), and then eases the scroll offset toward the current item. onScroll
 * drags the offset directly, onFling changes the current index and target offset, and
 * onAllTouchReleased lets the easing resume. A static field holds the gallery currently shown
 * fullscreen.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextImageRenderer;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
    Matrix transformMatrix = new Matrix();
    private static final boolean DBG = false;
    /**
     * Shared by all instances; it is read and written only through the two static accessors below.
     */
    private static GalleryRect mCurrActive = null;
    private static Paint mPaint;
    private PdfMedia.PdfMediaItem mMediaItem;
    /**
     * mFiles, mDescBitmaps, mDescriptions and mTitles are indexed by item and sized together in
     * setMedia; with the default empty mFiles, draw draws nothing.
     */
    private File[] mFiles = new File[0];
    /**
     * Lazily rendered description images, filled by getDescriptionBitmap and emptied by
     * destroyCache.
     */
    private Bitmap[] mDescBitmaps = null;
    private String[] mDescriptions = new String[0];
    private String[] mTitles = new String[0];
    /**
     * Scratch destination rectangle, rewritten for every tile drawn; mDescRect receives the
     * description area below it.
     */
    private RectF mRect = new RectF();
    private RectF mDescRect = new RectF();
    private RectF mTmpRect = new RectF();
    private Rect mTmpIntRect = new Rect();
    /**
     * Index the gallery settles on; it is changed only by the index constructor and onFling.
     */
    private int mCurrIdx = 0;
    /**
     * Horizontal scroll in pixels, where item i sits at i * width(); mTargetOffset is the value
     * draw eases toward.
     */
    private float mOffset = 0;
    /**
     * True while a drag is under way, which stops draw from easing the offset.
     */
    private boolean mTouch = false;
    private boolean mFullscreen;
    /**
     * Makes the first draw snap the offset to the current item instead of animating from 0.
     */
    private boolean mAlignOffsetOnDraw = true;
    private float mTargetOffset;

    private Bitmap mCloseBtnBitmap;

    private int mMarginTop;
    private int mMarginBottom;
    private int mCloseBtnMargin;

    /**
     * Canvas size seen by the previous draw, used to detect a fullscreen size change.
     */
    private int mLastW;
    private int mLastH;

    /**
     * Index 0 is drawn for inactive items and index 1 for the current one.
     */
    private Bitmap[] mMediaIndicatorDots;

    /**
     * The passed bounds are replaced on every draw. The resource lookups come after setMedia
     * because they take mMediaItem.
     */
    public GalleryRect(float left, float top, float right, float bottom, boolean fullscreen, PdfMedia.PdfMediaItem item) {
        super(left, top, right, bottom);
        mFullscreen = fullscreen;

        setMedia(item);

        mCloseBtnMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        mMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        mMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        mCloseBtnBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
        mMediaIndicatorDots = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mMediaItem);
    }

    /**
     * An out-of-range itemIdx is ignored and leaves index 0. It is checked after setMedia so that
     * mFiles already has its final length.
     */
    public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem item, int itemIdx) {
        this.mFullscreen = fullscreen;

        setMedia(item);

        if (itemIdx >= 0 && itemIdx < mFiles.length) {
            this.mCurrIdx = itemIdx;
        }

        mCloseBtnMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        mMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        mMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        mCloseBtnBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
        mMediaIndicatorDots = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mMediaItem);
    }

    /**
     * Bounds stay empty until the first draw sets them.
     */
    public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem item) {
        this.mFullscreen = fullscreen;

        setMedia(item);

        mCloseBtnMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        mMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        mMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        mCloseBtnBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mMediaItem);
        mMediaIndicatorDots = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mMediaItem);
    }

    public static GalleryRect getCurrActiveFullscreenGallery() {
        return mCurrActive;
    }

    public static void setActiveFullscreenGallery(GalleryRect gal) {
        mCurrActive = gal;
    }

    /**
     * Renders the description once per index at the display width and caches it; returns null when
     * that item has no description. Requires mDescBitmaps to be allocated and imgIdx to be in
     * range.
     */
    private Bitmap getDescriptionBitmap(int imgIdx, RectF dispRect) {
        if (mDescBitmaps[imgIdx] == null && mDescriptions[imgIdx] != null) {
            TextImageRenderer renderer = PdfReaderActivity.get().getPhotoDescriptionImageRenderer(mMediaItem);
            renderer.setWidth((int) dispRect.width());
            mDescBitmaps[imgIdx] = renderer.createBitmapWithText(mDescriptions[imgIdx]);
        }
        return mDescBitmaps[imgIdx];
    }

    /**
     * Rounds the offset to the nearest item using width() - 1 as the pitch. Example: width 101
     * gives ww 100; offset 260 gives 2 with remainder 60 > 50, so the result is 3. A negative
     * offset truncates toward 0, and draw clamps the result.
     */
    private int getMainItemForCurrOffset() {
        int currOffset = (int) mOffset;
        int ww = ((int) width()) - 1;

        int firstIdx = currOffset / ww;

        boolean toRight = currOffset % ww > ww >> 1;
        if (toRight) {
            firstIdx++;
        }

        return firstIdx;
    }

    /**
     * Together with getMinOffset, this allows half an item of overscroll past each end; for 3
     * files of width 100 the range is -50 to 250.
     */
    private float getMaxOffset() {
        return width() * (mFiles.length - 1) + width() * 0.5f;
    }

    private float getMinOffset() {
        return width() * -0.5f;
    }

    private float getOffsetForCurrItem() {
        return width() * mCurrIdx;
    }

    /**
     * Fits the bitmap inside the bounds keeping its aspect ratio, centres it, and shifts it right
     * by index * width() to its slot in the strip. Example: bounds 200x100 at 0,0 and a 400x100
     * bitmap (ratio 4 > 2) give 200x50 with ty 25; index 1 places it at x 199.5 to 399.5.
     */
    protected void adjustTileRectForBitmap(int index, Bitmap tile) {
        float iab = (float) tile.getWidth() / tile.getHeight();
        float mab = width() / height();
        if (iab > mab) {
            mRect.set(left, top, width() + left, top + tile.getHeight() * width() / tile.getWidth());
        } else {
            mRect.set(left, top, tile.getWidth() * height() / tile.getHeight() + left, top + height());
        }

        float ty = (height() - mRect.height()) / 2;
        float tx = Math.abs(mRect.width() - width()) / 2;

        mRect.offset(index * width() + tx - 0.5f, ty - 0.5f);
    }

    /**
     * Like adjustTileRectForBitmap, but it fits the image plus its description, scaled to the
     * image width, as one block, then splits the block. Example: a 400x300 tile and a 200x50
     * description give descHeight 100 and a 400x400 block. In 200x100 bounds this becomes 100x100,
     * with the top 75 for the image and the bottom 25 for the text.
     */
    protected void adjustTileRectForBitmaps(int index, Bitmap tile, Bitmap descBitmap) {
        int descHeight = tile.getWidth() * descBitmap.getHeight() / descBitmap.getWidth();

        mTmpRect.set(0, 0, tile.getWidth(), tile.getHeight() + descHeight);

        float iab = mTmpRect.width() / mTmpRect.height();
        float mab = width() / height();
        if (iab > mab) {
            mRect.set(left, top, width() + left, top + mTmpRect.height() * width() / mTmpRect.width());
        } else {
            mRect.set(left, top, mTmpRect.width() * height() / mTmpRect.height() + left, top + height());
        }

        float ty = (height() - mRect.height()) / 2;
        float tx = Math.abs(mRect.width() - width()) / 2;

        mRect.offset(index * width() + tx - 0.5f, ty - 0.5f);

        mDescRect.set(mRect);
        // The split keeps the image and description in their unscaled height proportion.
        mDescRect.top = mRect.top + (mRect.height() * tile.getHeight()) / (tile.getHeight() + descHeight);

        mRect.bottom = mDescRect.top;
    }

    /**
     * Slots are nulled before recycling, so no slot holds a recycled bitmap, and
     * getDescriptionBitmap renders it again on the next draw. Any Throwable is swallowed.
     */
    public void destroyCache() {
        try {
            //try to destroy cache
            if (mDescBitmaps != null) {
                for (int i = 0; i < mDescBitmaps.length; i++) {
                    if (mDescBitmaps[i] != null) {
                        Bitmap bm = mDescBitmaps[i];
                        mDescBitmaps[i] = null;
                        bm.recycle();
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns true while the offset has not yet reached its target, meaning the slide animation is
     * still running.
     */
    public boolean draw(final Canvas canvas, final PdfView view) {
        boolean change = false;

        canvas.save();

        // In page mode this is replaced below by a comparison of the on-page rectangle with the
        // previous bounds, made before they are overwritten.
        boolean mustInitMediaRect = mLastW != canvas.getWidth() || mLastH != canvas.getHeight();

        // Fullscreen bounds are the clip bounds minus the top and bottom margins, over a black
        // backdrop at alpha 100 of 255.
        if (mFullscreen) {
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            set(canvas.getClipBounds());
            top += mMarginTop;
            bottom -= mMarginBottom;
            canvas.drawARGB(100, 0, 0, 0);
        } else {
            mustInitMediaRect = !(mMediaItem.getLastOnPageRect().width() == width() && mMediaItem.getLastOnPageRect().height() == height());
            set(mMediaItem.getLastOnPageRect());
            canvas.clipRect(this);
        }
        mLastW = canvas.getWidth();
        mLastH = canvas.getHeight();

        // Runs only once, so the first frame starts on mCurrIdx without sliding from item 0.
        if (mAlignOffsetOnDraw) {
            mAlignOffsetOnDraw = false;
            mOffset = getOffsetForCurrItem();
            mTargetOffset = getOffsetForCurrItem();
        }

        if (mFiles == null || mFiles.length == 0) {
        } else if (mFiles.length == 1) {
            //no scrolling in the gallery

            PdfTileManager.Tile tile = view.getTilaManager().requestGalleryFileTile(mFiles[0], mMediaItem.getRawPageIdx(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
            if (tile != null) {
                adjustTileRectForBitmap(0, tile.getBitmap());
                Bitmap descBitmap = getDescriptionBitmap(0, mRect);
                if (descBitmap != null && mFullscreen) {
                    adjustTileRectForBitmaps(0, tile.getBitmap(), descBitmap);
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                    mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                    canvas.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                } else {
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                }
                if (mFullscreen) {
                    canvas.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                }
            }
        } else {
            //draw the neighbouring tiles first, then the main tile on top
            canvas.save();

            // Clamped because overscroll of up to half an item can round past either end.
            int mainItemIdx = getMainItemForCurrOffset();
            if (mainItemIdx >= mFiles.length) {
                mainItemIdx = mFiles.length - 1;
            }
            if (mainItemIdx < 0) {
                mainItemIdx = 0;
            }

            // Recomputed every frame so the target follows width changes.
            mTargetOffset = getOffsetForCurrItem();

            // After a size change the offset jumps to the target instead of animating with stale
            // pixel values.
            if (mustInitMediaRect) {
                mOffset = mTargetOffset;
            }

            // Shifts the strip so that the item at i * width() lands inside the bounds when
            // mOffset equals i * width().
            canvas.translate(-mOffset, 0);

            // The neighbours are drawn before the main item, so the main item ends up on top.
            if (mainItemIdx > 0) {
                int n = mainItemIdx - 1;
                PdfTileManager.Tile tile = view.getTilaManager().requestGalleryFileTile(mFiles[n], mMediaItem.getRawPageIdx(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
                if (tile != null) {
                    adjustTileRectForBitmap(n, tile.getBitmap());
                    Bitmap descBitmap = getDescriptionBitmap(n, mRect);
                    if (descBitmap != null && mFullscreen) {
                        adjustTileRectForBitmaps(n, tile.getBitmap(), descBitmap);
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                        mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                        canvas.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                    } else {
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                    }
                    if (mFullscreen) {
                        canvas.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                    }
                }
            }
            if (mainItemIdx < mFiles.length - 1) {
                int n = mainItemIdx + 1;
                PdfTileManager.Tile tile = view.getTilaManager().requestGalleryFileTile(mFiles[n], mMediaItem.getRawPageIdx(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
                if (tile != null) {
                    adjustTileRectForBitmap(n, tile.getBitmap());
                    Bitmap descBitmap = getDescriptionBitmap(n, mRect);
                    if (descBitmap != null && mFullscreen) {
                        adjustTileRectForBitmaps(n, tile.getBitmap(), descBitmap);
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                        mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                        canvas.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                    } else {
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                    }
                    if (mFullscreen) {
                        canvas.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                    }
                }
            }

            PdfTileManager.Tile tile = view.getTilaManager().requestGalleryFileTile(mFiles[mainItemIdx], mMediaItem.getRawPageIdx(), view.getCanvasRect().width(), view.getCanvasRect().height(), view);
            if (tile != null) {
                adjustTileRectForBitmap(mainItemIdx, tile.getBitmap());
                Bitmap descBitmap = getDescriptionBitmap(mainItemIdx, mRect);
                if (descBitmap != null && mFullscreen) {
                    adjustTileRectForBitmaps(mainItemIdx, tile.getBitmap(), descBitmap);
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                    mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                    canvas.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                } else {
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), mRect, mPaint);
                }
                if (mFullscreen) {
                    canvas.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                }
            }
            canvas.restore();

            // The dots are centred on width() and placed half the bottom margin below the bounds.
            // Example: 3 dots of width 10 with spacing 20 span 70, so in a width of 300 they start
            // at x 115.
            if (mFiles.length > 1 && mFullscreen) {
                int dotWidth = mMediaIndicatorDots[0].getWidth();
                int dotHeight = mMediaIndicatorDots[0].getHeight();
                int dotSpacing = mMarginBottom >> 1;
                float dotY = this.bottom + dotSpacing - (dotHeight >> 1);
                int completeDotsWidth = (mFiles.length * dotWidth + (mFiles.length - 1) * dotSpacing);
                float startDotsX = (width() - completeDotsWidth) / 2;
                float currDotX = startDotsX;
                for (int i = 0; i < mFiles.length; i++) {

                    int dotDrawableIdx = i == mainItemIdx ? 1 : 0;

                    canvas.drawBitmap(mMediaIndicatorDots[dotDrawableIdx], currDotX, dotY, mPaint);

                    currDotX += dotWidth + dotSpacing;
                }
            }
        }

        canvas.restore();

        // This is checked before the easing step, so the final snapping frame still reports a
        // change.
        if (mOffset != mTargetOffset) {
            change = true;
        }

        // Each frame moves 20% of the remaining distance and snaps once it is under 1% of width.
        // Example: with width 100, from 100 toward 200 the offset goes 120, 136, 148.8 and so on.
        if (!mTouch) {
            float diff = mTargetOffset - mOffset;
            mOffset += diff * .2;

            if (Math.abs(diff) < width() * .01) {
                mOffset = mTargetOffset;
            }
        }

        return change;
    }

    /**
     * Two galleries are equal when they show the same media item instance in the same mode; the
     * bounds are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o instanceof GalleryRect) {
                GalleryRect rect = (GalleryRect) o;
                return mMediaItem == rect.mMediaItem && mFullscreen == rect.mFullscreen;
            }
        }

        return false;
    }

    public int getCurrIdx() {
        return mCurrIdx;
    }

    public PdfMedia.PdfMediaItem getMediaItem() {
        return mMediaItem;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    /**
     * Clears the drag flag so draw eases the offset back to the current item's position.
     */
    public void onAllTouchReleased() {
        mTouch = false;
    }

    /**
     * Fullscreen bounds are already in event coordinates, so the parent offset applies only in
     * page mode. The tap is consumed when it falls inside the bounds, with no other effect.
     */
    public boolean onDoubleTap(float parentOffsetX, float parentOffsetY, MotionEvent e1) {
        if (mFullscreen) {
            parentOffsetX = 0;
            parentOffsetY = 0;
        }

        if (this.contains(e1.getX() + parentOffsetX, e1.getY() + parentOffsetY)) {

            return true;
        }

        return false;
    }

    /**
     * A negative distanceX moves to the next item and a positive one to the previous, stopping at
     * either end. Setting the target lets draw animate the change. The fling counts only when it
     * starts inside the bounds.
     */
    public boolean onFling(float parentOffsetX, float parentOffsetY, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mFullscreen) {
            parentOffsetX = 0;
            parentOffsetY = 0;
        }

        if (this.contains(e1.getX() + parentOffsetX, e1.getY() + parentOffsetY)) {
            if (distanceX < 0) {
                if (mCurrIdx < mFiles.length - 1) {
                    mCurrIdx++;
                }
            }

            if (distanceX > 0) {
                if (mCurrIdx > 0) {
                    mCurrIdx--;
                }
            }

            mTargetOffset = getOffsetForCurrItem();
            return true;
        }

        return false;
    }

    /**
     * The drag moves the offset directly, clamped to the overscroll range, and mTouch pauses
     * easing. mCurrIdx is unchanged, so after release the strip eases back unless a fling changed
     * it.
     */
    public boolean onScroll(float parentOffsetX, float parentOffsetY, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mFullscreen) {
            parentOffsetX = 0;
            parentOffsetY = 0;
        }

        if (this.contains(e1.getX() + parentOffsetX, e1.getY() + parentOffsetY)) {
            mTouch = true;

            mOffset += distanceX;

            if (mOffset > getMaxOffset()) {
                mOffset = getMaxOffset();
            }

            if (mOffset < getMinOffset()) {
                mOffset = getMinOffset();
            }

            return true;
        }

        return false;
    }

    /**
     * Taps are never consumed.
     */
    public boolean onSingleTapConfirmed(float parentOffsetX, float parentOffsetY, MotionEvent e) {
        return false;
    }

    public void setFullscreen(boolean full) {
        mFullscreen = full;
    }

    /**
     * A photo gives one file; a gallery gives copies of its files. Descriptions and titles are
     * copied up to their own lengths, and any remaining slots stay null. A gallery with null
     * files, or another media type, leaves the previous arrays, and mCurrIdx is never reset.
     */
    public void setMedia(PdfMedia.PdfMediaItem phmedia) {
        mMediaItem = phmedia;
        if (phmedia instanceof PdfMedia.PdfPhoto) {
            PdfMedia.PdfPhoto ph = (PdfMedia.PdfPhoto) phmedia;
            mFiles = new File[1];
            mDescBitmaps = new Bitmap[1];
            mDescriptions = new String[1];
            mTitles = new String[1];
            mFiles[0] = ph.getPhotoFile();
        } else if (phmedia instanceof PdfMedia.PdfGallery) {
            PdfMedia.PdfGallery gal = (PdfMedia.PdfGallery) phmedia;
            File[] photoFiles = gal.getPhotoFiles();
            if (photoFiles != null) {
                mFiles = new File[photoFiles.length];
                mDescBitmaps = new Bitmap[photoFiles.length];
                System.arraycopy(photoFiles, 0, mFiles, 0, photoFiles.length);
                mDescriptions = new String[photoFiles.length];
                System.arraycopy(gal.getDescriptions(), 0, mDescriptions, 0, gal.getDescriptions().length);
                mTitles = new String[photoFiles.length];
                System.arraycopy(gal.getTitles(), 0, mTitles, 0, gal.getTitles().length);
            }
        }
    }

    static Paint defaultPaint = new Paint();

}
