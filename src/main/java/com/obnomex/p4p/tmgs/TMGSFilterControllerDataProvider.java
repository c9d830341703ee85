package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * Supplies the groups and date bounds that the filter popups offer.
 */
public interface TMGSFilterControllerDataProvider {

    List<PdfGroup> getSearchablePdfGroups();

    Date getMinSearchDate();

    Date getMaxSearchDate();

    /**
     * should return null to allow any range to be selected
     */
    String getSelectableDateRangeLimitParam();

}
