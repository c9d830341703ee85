package com.obnomex.p4p.model;

import java.util.Calendar;

/**
 * Extends PdfDocument with information about updated elements.
 */
public class PdfDocumentArchived extends PdfDocument {

    /**
     * Copies the base document only. All update flags start out false.
     */
    public PdfDocumentArchived(PdfDocument doc){
        this.copyFrom(doc);
    }

    ////////////ARCHIVED DATA/////////////

    /**
     * Whether the pdf was updated (ie newer version from the server)
     */
    protected boolean mPdfUpdated = false;
    /**
     * Whether the media items have been updated
     */
    protected boolean mMediaUpdated = false;

    /**
     * Whether the media json has been updated
     */
    protected boolean mMediaJsonUpdated = false;

    /**
     * Whether this document was updated at all.
     * This will be set if one of mPdfUpdated, mMediaUpdated or mMediaJsonUpdated are set
     */
    protected boolean mUpdated = false;

    /**
     * Merges two versions of one document. Each of the three timestamps that differs sets mUpdated
     * plus its own flag, and the newer value wins. Example: a current pdf time one hour after the
     * archived one gives a positive difference, so everything is copied from current.
     */
    public PdfDocumentArchived(PdfDocument current, PdfDocument archived){
        // mPdfUpdate, mMediaJsonUpdate and mMediaUpdate must be non-null on both documents.
        long pdfDateDiff = current.mPdfUpdate.getTime()-archived.mPdfUpdate.getTime();
        if (pdfDateDiff !=0){
            //Dif in pdf-updatetime, so we assume an update
            this.mUpdated = true;
            this.mPdfUpdated = true;
            //Take the highest date to be accurate
            if (pdfDateDiff >0) copyFrom(current);
            else copyFrom(archived);
        } else {
            //No new pdf here. Copy from current if it has a release date, else from the archived one
            if (current.mReleaseDateFullStr != null) copyFrom(current);
            else copyFrom(archived);
        }
        // Runs after copyFrom so the newer media timestamps chosen here are the ones kept.
        long mediaJsonDateDiff = current.mMediaJsonUpdate.getTime()-archived.mMediaJsonUpdate.getTime();
        if (mediaJsonDateDiff !=0){
            this.mUpdated = true;
            this.mMediaJsonUpdated = true;
            if (mediaJsonDateDiff >0) this.mMediaJsonUpdate = current.mMediaJsonUpdate;
            else this.mMediaJsonUpdate = archived.mMediaJsonUpdate;
        }
        long mediaDateDiff = current.mMediaUpdate.getTime()-archived.mMediaUpdate.getTime();
        if (mediaDateDiff !=0){
            this.mUpdated = true;
            this.mMediaUpdated = true;
            if (mediaDateDiff >0){
                this.mMediaUpdate = current.mMediaUpdate;
                // The media size is taken from the same document as the media timestamp, so the
                // two stay consistent.
                this.mMediaSize = current.mMediaSize;
            } else {
                this.mMediaUpdate = archived.mMediaUpdate;
                this.mMediaSize = archived.mMediaSize;
            }
        }
    }

    /**
     * Whether this pdf has an updated media json.
     * @return whether the pdf has an updated media json
     */
    public boolean isMediaJsonUpdated() {
        return mMediaJsonUpdated;
    }

    /**
     * Whether this pdf has updated media-items.
     * @return whether the pdf has updated media items
     */
    public boolean isMediaUpdated() {
        return mMediaUpdated;
    }

    /**
     * Whether this pdf has updated its content.
     * @return whether this pdf has updated its content
     */
    public boolean isPdfUpdated() {
        return mPdfUpdated;
    }

    /**
     * Whether this pdf was updated in any way
     * @return whether this pdf was updated in any way
     */
    public boolean isUpdated() {
        return mUpdated;
    }

    /**
     * Mark that the user dealt with this docs update. Pdf-docs flags will all be reset.
     */
    public void markUpdateDone(){
        mUpdated = false;
        mPdfUpdated = false;
        mMediaUpdated = false;
        mMediaJsonUpdated = false;
    }

    @Override
    public PdfDocumentArchived cloneWithDate(String date){
        // The copy constructor resets the flags, so they are copied over explicitly.
        PdfDocumentArchived clone = new PdfDocumentArchived(this);
        clone.mUpdated = mUpdated;
        clone.mPdfUpdated = mPdfUpdated;
        clone.mMediaUpdated = mMediaUpdated;
        clone.mMediaJsonUpdated = mMediaJsonUpdated;
        clone.mReleaseDateFullStr = date;
        try {
            // If parsing fails, mReleaseDateFullStr already holds the new date while the parsed
            // date, year and month keep the copied values.
            clone.mReleaseDateFull = rsdf.parse(date);
            //get the month and year
            Calendar c = Calendar.getInstance();
            c.setTime(clone.mReleaseDateFull);
            clone.mYear = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January is 0.
            clone.mMonth = c.get(Calendar.MONTH);
        } catch (Throwable err){}
        return clone;
    }
}
