/*
 * Has one create method per TMGS screen, and each returns a new instance made with its no-argument
 * constructor. The methods are public and the class is not final, so a subclass can override one
 * to supply a derived fragment. No arguments are set here.
 */
package com.obnomex.p4p.tmgs;

public class TMGSFragmentFactory{

    public TMGSBookmarksFragment createBookmarksFragment() {
        return new TMGSBookmarksFragment();
    }

    public TMGSTopicMonitorFragment createTopicMonitorFragment() {
        return new TMGSTopicMonitorFragment();
    }


    public TMGSFilterOptionsFragment createFilterOptionsFragment() {
        return new TMGSFilterOptionsFragment();
    }

    public TMGSFilterDatesFragment createFilterDatesFragment() {
        return new TMGSFilterDatesFragment();
    }

    /**
     * The caller must add ARG_PDF_GROUP_IDS_ARRAY_LIST arguments before the fragment's onCreate
     * runs.
     */
    public TMGSFilterPdfGroupsFragment createFilterGroupsFragment() {
        return new TMGSFilterPdfGroupsFragment();
    }

    public TMGSSearchFragment createSearchFragment() {
        return new TMGSSearchFragment();
    }

    public TMGSSearchInfoDialogFragment createSearchInfoFragment() {
        return new TMGSSearchInfoDialogFragment();
    }
}
