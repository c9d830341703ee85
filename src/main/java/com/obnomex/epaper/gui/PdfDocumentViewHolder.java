/*
 * Binds one PDF issue to a RecyclerView row: it fills the date, region and size texts, loads the
 * cover with Glide, and sets the buy, download, progress and badge views from the reader's access
 * and the issue's ZipDir status. setPdfDocument resolves the issue to its archived form,
 * subscribes to that issue's queue event, fetches the matching ZipDir and ends in
 * updateDocumentState. uiEvent runs updateDocumentState again when access changes, when this zip
 * is removed, or when the queue event delivers a new ZipDir. Subclasses supply the fragment, the
 * date text and click handling. Optional views are null-checked, but the cover image and its
 * progress bar are used unchecked in setPdfDocument, so bound layouts must contain them.
 */
package com.obnomex.epaper.gui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;

/**
 * One instance serves as click listener for the row, cover and buttons, as Glide listener and as
 * receiver on the EV event bus.
 */
public abstract class PdfDocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable>, EvReceiver {


    /**
     * Used for string resources, as the Glide lifecycle owner and to test that the fragment is
     * attached; cover loading and uiEvent check it for null, getDownloadSizeText does not.
     */
    protected abstract Fragment getFragment ();

    protected TextView mDateTextView;
    protected TextView mRegionTextView;
    protected ImageView mCoverImageView;
    protected View mUpdatedView;
    protected View mEarlyView;
    protected View mDownloadView;
    protected ProgressBar mDownloadProgressBar;

    protected TextView mDownloadedSizeTextView;

    protected View mDownloadCancelButton;

    protected View mBuyButton;
    protected View mDownloadButton;

    /**
     * Download directory of mItem; updateDocumentState reads its status whenever mItem is
     * non-null, so it is set together with mItem and replaced from uiEvent.
     */
    protected ZipDir mZip;
    /**
     * Name of the per-issue queue event last subscribed to; uiEvent compares incoming names
     * against it.
     */
    private String mZipDirEventName;

    /**
     * Bound issue, already resolved to its archived form; null when the archive has no entry for
     * it.
     */
    protected PdfDocumentArchived mItem;

    protected View mCoverProgressBar;

    /**
     * The row and cover get this listener only if the layout marks them clickable, while the
     * cancel, buy and download buttons get it whenever they exist.
     */
    public PdfDocumentViewHolder(View itemView) {
        super(itemView);
        if (itemView.isClickable()) {
            itemView.setOnClickListener(this);
        }

        mDateTextView = itemView.findViewById(R.id.issue_dateTextView);
        mRegionTextView = itemView.findViewById(R.id.issue_regionTextView);
        mCoverImageView = itemView.findViewById(R.id.issue_coverImageView);
        if (mCoverImageView != null) {
            if (mCoverImageView.isClickable()) {
                mCoverImageView.setOnClickListener(this);
            }
        }
        mCoverProgressBar = itemView.findViewById(R.id.issue_coverProgressBar);
        mUpdatedView = itemView.findViewById(R.id.issue_updatedEdition);
        mEarlyView = itemView.findViewById(R.id.issue_earlyEdition);

        mDownloadedSizeTextView = itemView.findViewById(R.id.issue_downloadedSizeTextView);

        mDownloadView = itemView.findViewById(R.id.issue_downloadView);
        mDownloadProgressBar = itemView.findViewById(R.id.issue_downloadProgressBar);

        mDownloadCancelButton = itemView.findViewById(R.id.issue_downloadCancelButton);
        if (mDownloadCancelButton != null) {
            mDownloadCancelButton.setOnClickListener(this);
        }
        mBuyButton = itemView.findViewById(R.id.issue_buyButton);
        if (mBuyButton != null) {
            mBuyButton.setOnClickListener(this);
        }
        mDownloadButton = itemView.findViewById(R.id.issue_downloadButton);
        if (mDownloadButton != null) {
            mDownloadButton.setOnClickListener(this);
        }

        // These two global events are registered once per holder, not per bind; uiEvent ignores
        // them while the fragment is detached.
        EV.register("evDocAccessUpdated", this);
        EV.register("evZipDirRemoved", this);
    }

    /**
     * Text between a pair of these markers is shown in bold.
     */
    private static String BOLD_MARKER = "$b$";

    /**
     * Example: "a$b$bc$b$d" gives zStart 1, drops the marker to "abc$b$d", finds zEnd 3, drops it
     * to "abcd" and bolds "bc"; the loop repeats for later pairs. A lone marker makes zEnd -1, the
     * replace throws, and the text returns with that marker removed and no span.
     */
    protected CharSequence formatTextToDisplay(String text) {
        if (text == null) text = "";
        SpannableStringBuilder zRet = new SpannableStringBuilder(text);
        try {
            String zText = zRet.toString();
            int zStart = zText.indexOf(BOLD_MARKER);
            while (zStart != -1) {
                zRet.replace(zStart, zStart + BOLD_MARKER.length(), "");
                zText = zRet.toString();
                int zEnd = zText.indexOf(BOLD_MARKER);
                zRet.replace(zEnd, zEnd + BOLD_MARKER.length(), "");
                // each marked range needs its own span object
                StyleSpan zSpan = new StyleSpan(Typeface.BOLD);
                zRet.setSpan(zSpan, zStart, zEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                zText = zRet.toString();
                zStart = zText.indexOf(BOLD_MARKER);
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return zRet;
    }


    /**
     * Returns the archived form, or null if nothing is bound.
     */
    public PdfDocument getDocument() {
        return mItem;
    }

    protected abstract String getDateText(PdfDocument doc);

    /**
     * Needs an attached fragment, since the format string comes from its resources; the size is
     * converted to megabytes before formatting.
     */
    protected String getDownloadSizeText(PdfDocument doc) {
        String zRet = getFragment().getString(R.string.issue_downloaded_size_format, TextUtils.formatSizeToMB(doc.getPdfSize()));
        return zRet;
    }



    /**
     * Shows the name of the group the issue belongs to.
     */
    protected String getRegionText(PdfDocument doc) {
       return  doc.getGroup().getName();
    }


    @Override
    public void onClick(View v) {
        // Cancel stops the zip download and hides the progress area at once instead of waiting for
        // a status event; any other view goes to onViewClicked.
        if (v == mDownloadCancelButton) {
            mZip.download(true).stop();
            mDownloadView.setVisibility(View.INVISIBLE);
        } else {
            onViewClicked(v);
        }
    }

    public abstract void onViewClicked(View v);


    /**
     * Chooses which cover size getCoverUrl returns; subclasses override it to request the large
     * one.
     */
    protected boolean bigCover(PdfDocument doc) {
        return false;
    }

    public void setPdfDocument(PdfDocument doc) {
        // newDoc becomes false only when the resolved issue equals the bound one; the texts are
        // still refreshed, but the shown cover is kept and no new Glide request starts.
        boolean newDoc = true;

        // Issues that are not archived already are looked up in the archive, which may return
        // null.
        PdfDocumentArchived archivedDoc = (doc instanceof PdfDocumentArchived) ? (PdfDocumentArchived)doc : App.get().archive().getArchivedDoc(doc);
        if (archivedDoc != null && mItem != null && mItem.equals(archivedDoc)) {
            newDoc = false;
        }

        this.mItem = archivedDoc;

        if (mItem != null) {
          // Subscribing here lets a ZipDir created later for this issue reach uiEvent; the name is
          // kept for matching there.
          EV.register(mZipDirEventName = mItem.getEvQueueZipDirEvent(), this);

            mZip = App.get().getZipDirForDoc(mItem);

            if (mDateTextView != null) mDateTextView.setText(formatTextToDisplay(getDateText(mItem)));
            if (mRegionTextView != null) mRegionTextView.setText(formatTextToDisplay(getRegionText(mItem)));
            if (mDownloadedSizeTextView != null) mDownloadedSizeTextView.setText(formatTextToDisplay(getDownloadSizeText(mItem)));


            if (newDoc) {
                // Holders are recycled, so the old cover is cleared before loading or the previous
                // issue's image would stay visible.
                mCoverImageView.setImageDrawable(null);
                mCoverImageView.requestLayout();

                // get cover url:
                String coverUrl = mItem.getCoverUrl(bigCover(mItem));
                // With a null or empty URL, or a detached fragment, the spinner is hidden and the
                // cover stays blank.
                if (coverUrl != null && coverUrl.length() > 0 && getFragment() != null && getFragment().isAdded()) {

                    mCoverProgressBar.setVisibility(View.VISIBLE);

                    if (getFragment() != null  && getFragment().getActivity() != null && getFragment().isAdded()) {
                        try {
                            // Both callbacks hide the spinner and return false so Glide still sets
                            // the image or the error drawable. The cover version is the cache
                            // signature, so a new version misses the disk cache despite
                            // DiskCacheStrategy.ALL. SIZE_ORIGINAL loads the full resolution.
                            Glide.with(getFragment()).asBitmap().load(coverUrl).listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    mCoverProgressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    mCoverProgressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            }).signature(new ObjectKey(mItem.getCoverVersion()))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)

                                    .error(R.drawable.empty_cover).into(mCoverImageView);
                        } catch (Throwable t) {
                            // If the request cannot be built, the cover and spinner are reset,
                            // leaving an empty cover.
                            mCoverImageView.setImageDrawable(null);
                            mCoverImageView.requestLayout();
                            mCoverProgressBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mCoverProgressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // With no archived issue the texts are cleared and the spinner stays visible as a
            // placeholder.
            mZip = null;

            if (mDateTextView != null) mDateTextView.setText(null);
            if (mRegionTextView != null) mRegionTextView.setText(null);
            if (mDownloadedSizeTextView != null) mDownloadedSizeTextView.setText(null);


            mCoverImageView.setImageDrawable(null);
            mCoverImageView.requestLayout();
            mCoverProgressBar.setVisibility(View.VISIBLE);
        }
        updateDocumentState();
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        mCoverProgressBar.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        mCoverProgressBar.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean uiEvent(String event, Object obj) {
        if (event != null && getFragment() != null && getFragment().getActivity() != null && getFragment().isAdded()) {
            try {
                if (event.equals("evDocAccessUpdated")) {
                    updateDocumentState();
                } else if ((mZip != null) && event.equals("evZipDirRemoved") && obj instanceof ZipDir && ((ZipDir)obj).getName().equals(mZip.getName())) {
                    mItem = App.get().archive().getArchivedDoc(mItem);

                    mZip = App.get().getZipDirForDoc(mItem);
                    updateDocumentState();
                } else if (event.equals(mZipDirEventName)) {
                    // The queue event carries the new ZipDir as its payload.
                    mZip = (ZipDir) obj;
                    updateDocumentState();
                    return true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * Example: with access and status READY the size shows and buy and download are hidden; with
     * access and NOT_PRESENT the download button shows; without access only buy shows.
     */
    protected void updateDocumentState() {
        if (mItem != null) {
            int zipStatus = mZip.getStatus();

            boolean hasDoc = App.get().abo().hasDocAccess(mItem);
            if (mDownloadedSizeTextView != null) {
                if (hasDoc && zipStatus == ZipDir.READY) {
                    mDownloadedSizeTextView.setVisibility(View.VISIBLE);
                } else {
                    mDownloadedSizeTextView.setVisibility(View.INVISIBLE);
                }
            }
            if (mBuyButton != null) {
                if (hasDoc) {
                    mBuyButton.setVisibility(View.GONE);
                } else {
                    mBuyButton.setVisibility(View.VISIBLE);
                }
            }
            if (mDownloadButton != null) {
                if (hasDoc && (zipStatus == ZipDir.NOT_PRESENT)) {
                    mDownloadButton.setVisibility(View.VISIBLE);
                } else {
                    mDownloadButton.setVisibility(View.GONE);
                }
            }

            if (mUpdatedView != null) {
                if (mItem.isUpdated()) {
                    mUpdatedView.setVisibility(View.VISIBLE);
                } else {
                    mUpdatedView.setVisibility(View.INVISIBLE);
                }
            }
            if (mEarlyView != null) {
                if (BaseApp.get().regionModel().isEarlyEdition(mItem)) {
                    mEarlyView.setVisibility(View.VISIBLE);
                } else {
                    mEarlyView.setVisibility(View.INVISIBLE);
                }
            }

            // Progress is asked for on the bar's own scale via getMax; outside downloading or
            // queued it is reset to 0 so a recycled row shows no stale progress.
            if (zipStatus == ZipDir.DOWNLOADING || zipStatus == ZipDir.DOWNLOAD_QUEUED) { // download details
                if (mDownloadView != null) mDownloadView.setVisibility(View.VISIBLE);
                if (mDownloadProgressBar != null) mDownloadProgressBar.setProgress(mZip.getDownloadProgress(mDownloadProgressBar.getMax()));

            } else {
                if (mDownloadView != null) mDownloadView.setVisibility(View.INVISIBLE);
                if (mDownloadProgressBar != null) mDownloadProgressBar.setProgress(0);
            }
        } else {
            // With nothing bound every badge, button and progress view is hidden.
            if (mUpdatedView != null) {
                mUpdatedView.setVisibility(View.INVISIBLE);
            }
            if (mDownloadView != null) {
                mDownloadView.setVisibility(View.INVISIBLE);
            }
            if (mDownloadProgressBar != null) {
                mDownloadProgressBar.setProgress(0);
            }
            if (mEarlyView != null) {
                mEarlyView.setVisibility(View.INVISIBLE);
            }
            if (mDownloadedSizeTextView != null) {
                mDownloadedSizeTextView.setVisibility(View.INVISIBLE);
            }
            if (mBuyButton != null) {
                mBuyButton.setVisibility(View.GONE);
            }
            if (mDownloadButton != null) {
                mDownloadButton.setVisibility(View.GONE);
            }

        }

    }

}
