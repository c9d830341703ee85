/*
 * Holds the issue search filter: an availability option, a content type, start and end dates with
 * remembered defaults, a set of selected group ids where an empty set means every group, and two
 * display flags. Filters are changed through Builder, which edits a copy made by the copy
 * constructor and compares it with the original in didChange. The state round-trips through a
 * Parcel and through JSON, and both forms store enums as ordinals and dates as epoch milliseconds.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSFilter implements Parcelable {
    public enum SELECTED_OPTION {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    public enum SELECTED_CONTENT_TYPE {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    /**
     * Edits a private copy, so the source filter is untouched. build applies the pending
     * only-accessible and only-downloaded flags and returns that copy, the same instance on every
     * call, so builder calls made after build also change the returned filter.
     */
    public static class Builder {
        protected TMGSFilter mOriginalFilter;
        protected TMGSFilter mFilter;

        protected Calendar mCal;

        /**
         * Pending flags read only by build, and only when the option is still ALL_ISSUES.
         */
        protected boolean mOnlyAccessible;
        protected boolean mOnlyDownloaded;

        public Builder() {
            mOriginalFilter = new TMGSFilter();
            mFilter = new TMGSFilter();

            // Scratch calendar for the year-month-day setters; it is passed through
            // normalizeToDayStart once here, and afterwards only its year, month and day fields
            // are set.
            mCal = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder(TMGSFilter originalFilter) {
            mOriginalFilter = originalFilter;
            mFilter = new TMGSFilter(originalFilter);

            mCal = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        /**
         * Makes the current start and end dates the defaults, so isNonDefaultDateSetup reports
         * false until a date changes again.
         */
        public Builder assumeCurrentDateSetupIsDefault() {
            mFilter.mDefaultStartDate = mFilter.mStartDate;
            mFilter.mDefaultEndDate = mFilter.mEndDate;
            return this;
        }

        public TMGSFilter build() {
            // An explicitly set option wins over the flags, and among the flags downloaded wins.
            // ALL_ISSUES with both flags set yields DOWNLOADED_ISSUES, while an ACCESSIBLE_ISSUES
            // set directly stays as it is.
            if(mFilter.mOption == SELECTED_OPTION.ALL_ISSUES) {
                if(mOnlyDownloaded) {
                    mFilter.mOption = SELECTED_OPTION.DOWNLOADED_ISSUES;
                }
                else if(mOnlyAccessible) {
                    mFilter.mOption = SELECTED_OPTION.ACCESSIBLE_ISSUES;
                }
            }
            return mFilter;
        }

        /**
         * Uses equals, so changes to the defaults, the display flags or the full group list do not
         * count as a change.
         */
        public boolean didChange() {
            return !mFilter.equals(mOriginalFilter);
        }

        public Date getEndDate() {
            return mFilter.mEndDate;
        }

        public Date getStartDate() {
            return mFilter.mStartDate;
        }

        public boolean isPdfGroupSelected(PdfGroup group) {
            // Missing ids read as false, so an empty selection, which elsewhere means all groups,
            // reports every group as unselected here.
            return mFilter.mSelectedPdfGroupIds.get(group.getGroupId(), false);
        }

        public Builder limitDateRangeKeepingEndDate(String limit) {
            return limitDateRangeKeepingEndDate(TMGSDateRangeLimit.parseParam(limit));
        }

        public Builder limitDateRangeKeepingEndDate(TMGSDateRangeLimit limit) {
            if(limit == null) {
                return this;
            }

            // limitStartDate yields the later of the current start and end minus the limit. If the
            // start is 30 days before the end, "1w" gives end minus 7 days, which is after the
            // start, so the start moves. If the start is 3 days before the end, the current start
            // comes back and nothing changes. A null or unparseable limit leaves the builder
            // unchanged.
            Date start = limit.limitStartDate(getStartDate(), getEndDate());
            if(start.after(getStartDate())) {
                setStartDate(start);
            }
            return this;
        }

        public Builder limitDateRangeKeepingStartDate(String limit) {
            return limitDateRangeKeepingStartDate(TMGSDateRangeLimit.parseParam(limit));
        }

        public Builder limitDateRangeKeepingStartDate(TMGSDateRangeLimit limit) {
            if(limit == null) {
                return this;
            }

            // Symmetric to the method above: the end moves back to start plus the limit only when
            // that is earlier than the current end.
            Date end = limit.limitEndDate(getStartDate(), getEndDate());
            if(end.before(getEndDate())) {
                setEndDate(end);
            }
            return this;
        }

        public Builder matchUsersSelectedGroups() {
            // Without a manager, the empty list just clears the selection, which means all groups.
            return matchUsersSelectedGroups(TMGSManager.get() != null ? TMGSManager.get().getAppCallback().getSearchablePdfGroups(null) : new ArrayList<PdfGroup>());
        }


        public Builder setAllPdfGroups(List<PdfGroup> groups) {
            mFilter.mAllPdfGroupIds = PdfGroup.convertToIdsArrayList(groups);
            return this;
        }

        public Builder setEndDate(Date date) {
            mFilter.mEndDate = DateUtils.normalizeToDayStart(date);
            return this;
        }

        /**
         * Month uses Calendar's zero-based numbering, so 0 is January.
         */
        public Builder setEndDate(int year, int month, int day) {
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, day);
            return setEndDate(mCal.getTime());
        }

        public Builder setHideBoughtIssuesOption(boolean hide) {
            mFilter.mHideBoughtIssuesOption = hide;
            return this;
        }

        public Builder setOnlyAccessible(boolean onlyAccessible) {
            mOnlyAccessible = onlyAccessible;
            return this;
        }


        public Builder setOnlyDownloaded(boolean onlyDownloaded) {
            mOnlyDownloaded = onlyDownloaded;
            return this;
        }

        /**
         * Deselecting removes the key instead of storing false, so this path stores only true
         * entries. Once every group is deselected the array is empty again, which means all
         * groups.
         */
        public Builder setPdfGroupSelected(int groupId, boolean selected) {
            if(selected) {
                mFilter.mSelectedPdfGroupIds.put(groupId, selected);
            } else {
                mFilter.mSelectedPdfGroupIds.delete(groupId);
            }
            return this;
        }

        public Builder setPdfGroupSelected(PdfGroup group, boolean selected) {
            if(selected) {
                mFilter.mSelectedPdfGroupIds.put(group.getGroupId(), selected);
            } else {
                mFilter.mSelectedPdfGroupIds.delete(group.getGroupId());
            }
            return this;
        }

        public Builder setSelectedContentTypeOption(SELECTED_CONTENT_TYPE option) {
            mFilter.mContentTypeOption = option;
            return this;
        }

        /**
         * Any string other than exactly "pdf" or "html" selects all content types; a null string
         * throws.
         */
        public Builder setSelectedContentTypeOption(String type) {
            if(type.equals("pdf")) {
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.PDF_ISSUES;
            } else if(type.equals("html")) {
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.HTML_ISSUES;
            } else {
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
            }
            return this;
        }

        public Builder setSelectedOption(SELECTED_OPTION option) {
            mFilter.mOption = option;
            return this;
        }

        public Builder setShowIssuesTypeOption(boolean show) {
            mFilter.mShowIssuesTypeOption = show;
            return this;
        }

        public Builder setStartDate(Date date) {
            mFilter.mStartDate = DateUtils.normalizeToDayStart(date);
            return this;
        }

        public Builder setStartDate(int year, int month, int day) {
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, day);
            return setStartDate(mCal.getTime());
        }

        public Builder unselectAllPdfGroups() {
            mFilter.mSelectedPdfGroupIds.clear();
            return this;
        }

        /**
         * Rebuilds the selection from scratch. TMGSManager.get() is dereferenced for each group,
         * so a non-empty list requires a manager, while an empty list only leaves the selection
         * empty.
         */
        public Builder matchUsersSelectedGroups(List<PdfGroup> groups) {
            mFilter.mSelectedPdfGroupIds.clear();
            for(PdfGroup group : groups) {
                if(TMGSManager.get().getAppCallback().isUserSelectedGroup(group)) {
                    mFilter.mSelectedPdfGroupIds.put(group.getGroupId(), true);
                }
            }
            return this;
        }
    }

    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel in) {
            return new TMGSFilter(in);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    protected SELECTED_OPTION mOption;
    protected SELECTED_CONTENT_TYPE mContentTypeOption;
    protected Date mStartDate;
    protected Date mDefaultStartDate;
    protected Date mEndDate;
    protected Date mDefaultEndDate;
    /**
     * Maps a group id to a selected flag; empty means no restriction, that is, every group in
     * mAllPdfGroupIds.
     */
    protected SparseBooleanArray mSelectedPdfGroupIds;
    protected boolean mHideBoughtIssuesOption;
    protected boolean mShowIssuesTypeOption;
    protected ArrayList<Integer> mAllPdfGroupIds;

    protected TMGSFilter(){
        mOption = SELECTED_OPTION.ALL_ISSUES;
        mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
        // Without a manager, both dates fall back to the app's current time.
        mStartDate = TMGSManager.get() != null ? TMGSManager.get().getAppCallback().getMinSearchDate() : App.get().getTime();
        mEndDate = TMGSManager.get() != null ? TMGSManager.get().getAppCallback().getMaxSearchDate() : App.get().getTime();
        // Defaults start out equal to the dates, so a fresh filter reports no date change.
        mDefaultStartDate = mStartDate;
        mDefaultEndDate = mEndDate;
        mSelectedPdfGroupIds = new SparseBooleanArray();
        mHideBoughtIssuesOption = false;
        mShowIssuesTypeOption = TMGSManager.get() != null ? TMGSManager.get().getAppCallback().contentTypeFilterEnabled() : false;
        mAllPdfGroupIds = TMGSManager.get() != null ? PdfGroup.convertToIdsArrayList(TMGSManager.get().getAppCallback().getSearchablePdfGroups(null)) : new ArrayList<Integer>();
    }

    /**
     * An empty selection counts as all groups. Otherwise each group converted from the full id
     * list must map to true, and a single missing or false entry returns false.
     */
    public boolean allPdfGroupsSelected() {
        if(mSelectedPdfGroupIds.size() == 0) {
            return true;
        } else {
            for(PdfGroup group : PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds)) {
                if(!mSelectedPdfGroupIds.get(group.getGroupId())) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TMGSFilter filter = (TMGSFilter) o;

        // Compares only the option, content type, dates and selection; hashCode XORs the same five
        // fields, so equal filters hash alike.
        return mOption == filter.mOption
                && mContentTypeOption == filter.mContentTypeOption
                && mStartDate.equals(filter.mStartDate)
                && mEndDate.equals(filter.mEndDate)
                && mSelectedPdfGroupIds.equals(filter.mSelectedPdfGroupIds);
    }

    public List<PdfGroup> getAllPdfGroupsInFilter() {
        return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public boolean getFlagOnlyAccessibleIssues() {
        return mOption == SELECTED_OPTION.ACCESSIBLE_ISSUES;
    }

    public boolean getFlagOnlyDownloadedIssues() {
        return mOption == SELECTED_OPTION.DOWNLOADED_ISSUES;
    }

    public SELECTED_CONTENT_TYPE getSelectedContentTypeOption() {
        return mContentTypeOption;
    }

    @Nullable
    public String getSelectedContentTypeString() {
        switch (mContentTypeOption) {
            case PDF_ISSUES:
                return "pdf";
            case HTML_ISSUES:
                return "html";
            case ALL_ISSUES:
            default:
                return null;
        }
    }

    /**
     * An empty selection counts the full group list; otherwise only true entries are counted, so
     * {3:true, 7:false} gives 1.
     */
    public int getSelectedGroupsCount() {
        if(mSelectedPdfGroupIds.size() == 0) {
            return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds).size();
        } else {
            int selected = 0;
            for(int i = 0; i < mSelectedPdfGroupIds.size(); i++) {
                if(mSelectedPdfGroupIds.valueAt(i)) {
                    selected++;
                }
            }
            return selected;
        }
    }

    public SELECTED_OPTION getSelectedOption() {
        return mOption;
    }

    public List<Integer> getSelectedPdfGroupsIds() {
        List<Integer> ids = new ArrayList<>();

        if(mSelectedPdfGroupIds.size() == 0) {
            for(PdfGroup group : PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds)) {
                ids.add(group.getGroupId());
            }
        } else {
            for(int i = 0; i < mSelectedPdfGroupIds.size(); i++) {
                if(mSelectedPdfGroupIds.valueAt(i)) {
                    ids.add(mSelectedPdfGroupIds.keyAt(i));
                }
            }
        }

        return ids;
    }

    /**
     * Unlike getSelectedPdfGroupsIds, an empty selection gives an empty string rather than all
     * ids. Keys come out in ascending order, so {7:true, 3:true, 9:false} gives "3,7" once the
     * trailing comma is cut.
     */
    public String getSelectedPdfGroupsIdsString() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < mSelectedPdfGroupIds.size(); i++) {
            if(mSelectedPdfGroupIds.valueAt(i)) {
                sb.append(mSelectedPdfGroupIds.keyAt(i));
                sb.append(',');
            }
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public Date getStartDate() {
        return mStartDate;
    }

    @Override
    public int hashCode() {
        return mOption.hashCode()
                ^ mContentTypeOption.hashCode()
                ^ mStartDate.hashCode()
                ^ mEndDate.hashCode()
                ^ mSelectedPdfGroupIds.hashCode();
    }

    public boolean hideBoughtIssuesOption() {
        return mHideBoughtIssuesOption;
    }

    public boolean isNonDefaultDateSetup() {
        return !mStartDate.equals(mDefaultStartDate) || !mEndDate.equals(mDefaultEndDate);
    }

    public boolean isNonDefaultOptionsSetup() {
        return mOption != SELECTED_OPTION.ALL_ISSUES || mContentTypeOption != SELECTED_CONTENT_TYPE.ALL_ISSUES;
    }

    /**
     * Counts any entry, including false values restored from JSON or a Parcel.
     */
    public boolean isNonDefaultSelectedGroupsSetup() {
        return mSelectedPdfGroupIds.size() > 0;
    }

    public Builder modify() {
        return new Builder(this);
    }

    public boolean showIssuesTypeOption() {
        return mShowIssuesTypeOption;
    }

    /**
     * Enums are saved as ordinals, so reordering enum constants changes how stored filters load. A
     * failing group entry is skipped on its own, and any other failure makes the method return
     * null.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject jo = new JSONObject();

            jo.put("option", mOption.ordinal());
            jo.put("contentTypeOption", mContentTypeOption.ordinal());
            jo.put("startDate", mStartDate.getTime());
            jo.put("defaultStartDate", mDefaultStartDate.getTime());
            jo.put("endDate", mEndDate.getTime());
            jo.put("defaultEndDate", mDefaultEndDate.getTime());

            JSONArray ja = new JSONArray();
            for(int i = 0; i < mSelectedPdfGroupIds.size(); i++) {
                try {
                    JSONObject j = new JSONObject();
                    j.put("key", mSelectedPdfGroupIds.keyAt(i));
                    j.put("value", mSelectedPdfGroupIds.valueAt(i));
                    ja.put(j);
                } catch (Throwable e) {}
            }
            jo.put("selectedPdfGroupIds", ja);

            jo.put("hideBoughtIssues", mHideBoughtIssuesOption);
            jo.put("showIssuesTypeOption", mShowIssuesTypeOption);

            JSONArray ja2 = new JSONArray();
            for(int i = 0; i < mAllPdfGroupIds.size(); i++) {
                ja2.put(mAllPdfGroupIds.get(i));
            }
            jo.put("allPdfGroupIds", ja2);

            return jo;
        } catch (Throwable e) {}

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeInt(mOption.ordinal());
        dest.writeInt(mContentTypeOption.ordinal());
        dest.writeLong(mStartDate.getTime());
        dest.writeLong(mDefaultStartDate.getTime());
        dest.writeLong(mEndDate.getTime());
        dest.writeLong(mDefaultEndDate.getTime());
        dest.writeSparseBooleanArray(mSelectedPdfGroupIds);
        // Booleans go through writeValue, so the reader gets Boolean objects and unboxes them.
        dest.writeValue(mHideBoughtIssuesOption);
        dest.writeValue(mShowIssuesTypeOption);
        dest.writeSerializable(mAllPdfGroupIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies the dates, the selection and the group list, so builder edits never reach the
     * original filter.
     */
    protected TMGSFilter(TMGSFilter original) {
        mOption = original.mOption;
        mContentTypeOption = original.mContentTypeOption;
        mStartDate = new Date(original.mStartDate.getTime());
        mDefaultStartDate = new Date(original.mDefaultStartDate.getTime());
        mEndDate = new Date(original.mEndDate.getTime());
        mDefaultEndDate = new Date(original.mDefaultEndDate.getTime());
        mSelectedPdfGroupIds = original.mSelectedPdfGroupIds.clone();
        mHideBoughtIssuesOption = original.mHideBoughtIssuesOption;
        mShowIssuesTypeOption = original.mShowIssuesTypeOption;
        mAllPdfGroupIds = new ArrayList<>(original.mAllPdfGroupIds);
    }

    protected TMGSFilter(Parcel in) {
        mOption = SELECTED_OPTION.values()[in.readInt()];
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[in.readInt()];
        mStartDate = new Date(in.readLong());
        mDefaultStartDate = new Date(in.readLong());
        mEndDate = new Date(in.readLong());
        mDefaultEndDate = new Date(in.readLong());
        mSelectedPdfGroupIds = in.readSparseBooleanArray();
        mHideBoughtIssuesOption = (Boolean) in.readValue(getClass().getClassLoader());
        mShowIssuesTypeOption = (Boolean) in.readValue(getClass().getClassLoader());
        mAllPdfGroupIds = (ArrayList<Integer>) in.readSerializable();
    }

    public TMGSFilter(JSONObject jo) {
        // Missing option fields read as 0, the first enum value; an ordinal beyond the enum's
        // length throws, and this constructor does not catch it. Missing dates become epoch zero.
        mOption = SELECTED_OPTION.values()[jo.optInt("option")];
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[jo.optInt("contentTypeOption")];
        mStartDate = new Date(jo.optLong("startDate"));
        mDefaultStartDate = new Date(jo.optLong("defaultStartDate"));
        mEndDate = new Date(jo.optLong("endDate"));
        mDefaultEndDate = new Date(jo.optLong("defaultEndDate"));

        mSelectedPdfGroupIds = new SparseBooleanArray();
        try {
            // A missing array leaves ja null, so the loop's length call throws into the empty
            // catch and gives an empty selection. A bad entry stops the loop but keeps the entries
            // already read.
            JSONArray ja = jo.optJSONArray("selectedPdfGroupIds");
            for(int i = 0; i < ja.length(); i++) {
                JSONObject j = ja.getJSONObject(i);
                mSelectedPdfGroupIds.put(j.getInt("key"), j.getBoolean("value"));
            }
        } catch (Throwable e) {}

        mHideBoughtIssuesOption = jo.optBoolean("hideBoughtIssues");
        // The fallback argument is evaluated before the lookup, so this line calls
        // TMGSManager.get() even when the key is present and needs a manager in both cases.
        mShowIssuesTypeOption = jo.optBoolean("showIssuesTypeOption", TMGSManager.get().getAppCallback().contentTypeFilterEnabled());

        mAllPdfGroupIds = new ArrayList<>();
        try {
            JSONArray ja2 = jo.optJSONArray("allPdfGroupIds");
            for(int i = 0; i < ja2.length(); i++) {
                // Non-numeric entries read as 0 rather than failing.
                Integer id = ja2.optInt(i);
                mAllPdfGroupIds.add(id);
            }
        } catch (Throwable e) {}
    }
}
