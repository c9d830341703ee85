package com.obnomex.p4p.model;

/**
 *
 * Entity can grant doc access rights depending on its internal specific logic.
 *
 */

public interface DocAccessFilter {

    /**
     *
     * Return doc access valid for this doc at the moment.
     *
     */
    boolean hasDocAccess(PdfDocument pdfDoc);

    /**
     *
     * Return doc access product-ids for the supplied doc.
     *
     */
    String[] getDocAccessProducts(PdfDocument pdfDoc);

}
