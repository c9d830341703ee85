/*
 * Supplies the filter controller with date bounds, searchable groups and the range-limit parameter
 * by forwarding each call to the app callback that TMGSManager holds at call time.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider {
    @Override
    public Date getMaxSearchDate() {
        return TMGSManager.get().getAppCallback().getMaxSearchDate();
    }

    @Override
    public List<PdfGroup> getSearchablePdfGroups() {
        return TMGSManager.get().getAppCallback().getSearchablePdfGroups();
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
    }

    @Override
    public Date getMinSearchDate() {
        // Uses the selectable minimum, so a configured earliest date takes precedence over the
        // search minimum.
        return TMGSManager.get().getAppCallback().getMinSelectableDate();
    }
}
