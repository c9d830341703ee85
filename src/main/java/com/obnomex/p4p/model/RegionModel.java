/*
 * Holds a list of regions, each with a code, a display name and a PDF group, plus the currently
 * selected one. The main region is created by the constructor and is only in mAllRegions; regions
 * added later go into both mRegions and mAllRegions. The selection starts at the main region, and
 * selectRegion falls back to it for a null or unknown code. Region is an inner class so that
 * isSelected can compare itself with its model's selection.
 */
package com.obnomex.p4p.model;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class RegionModel {

    public class Region {

        private String mCode;
        private String mName;

        private PdfGroup mGroup;

        public Region(String code, String nm, PdfGroup grp) {
            mCode = code;
            mName = nm;
            mGroup = grp;
        }

        public String getCode() {
            return mCode;
        }
        public PdfGroup getGroup() {
            return mGroup;
        }
        public String getName() {
            return mName;
        }
        /**
         * Compares by identity with the owning model's selection, which defaults to the main
         * region.
         */
        public boolean isSelected() {
            return this == getSelectedRegion();
        }
    }

    // ----------------------------------------
    // VARS
    // ----------------------------------------
    private Vector<Region> mRegions;
    private Vector<Region> mAllRegions;

    private Region mMain;
    private Region mSelected;

    // ----------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------
    private static Comparator<Region> NAME_AZ_COMPARATOR = new Comparator<Region>() {
        @Override
        public int compare(Region l, Region r) {
            return Collator.getInstance().compare(l.getName(), r.getName());
        }
    };
    public RegionModel(String first_code, String first_name, PdfGroup g) {

        mRegions = new Vector<Region>();
        mAllRegions = new Vector<Region>();
        mMain = new Region(first_code, first_name, g);

        mAllRegions.add(mMain);
    }

    // ----------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------
    public boolean addRegion(String code, String nm, PdfGroup g) {
        if (code == null || nm == null || g == null)
            return false;

        Region r = new Region(code, nm, g);
        mRegions.add(r);
        mAllRegions.add(r);

        return true;
    }


    public Vector<Region> getAllRegions() {
        return mAllRegions;
    }
    public Region getMain() {
        return mMain;
    }
    public Vector<Region> getRegions() {
        return mRegions;
    }
    public Region getSelectedRegion() {
        if (mSelected == null)
            mSelected = mMain;

        return mSelected;
    }

    public Region selectRegion(String region) {
        // The main code is checked first, so an added region that reuses the main code can never
        // be selected.
        if (region == null || mMain.mCode.equals(region))
            return mSelected = mMain;

        for (int i = 0; i < mRegions.size(); ++i) {
            Region reg = mRegions.elementAt(i);
            if (reg.mCode.equals(region)) {
                return mSelected = reg;
            }
        }

        // unknown code: fall back to the main region
        return mSelected = mMain;
    }

    /**
     * Sorts both lists, so the main region may no longer be first in mAllRegions.
     */
    public void sortRegionsByName() {
        Collections.sort(mRegions, NAME_AZ_COMPARATOR);
        Collections.sort(mAllRegions, NAME_AZ_COMPARATOR);
    }
}
