/*
 * Connects the search feature to the app's main JSON configuration, subscription access, download
 * manager and thumbnail loader. Most getters read a GS parameter from the main JSON and fall back
 * to the superclass value when it is missing or unparsable. The phrase limits and the minimum
 * selectable date are cached in fields. The constructor subscribes to SSO and init events:
 * init-done clears those caches so the next call re-reads the configuration, and an SSO change
 * reloads the topic monitor.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.sso.SSO;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseP4PAppCallback extends TMGSAppCallback implements EvReceiver {

    /**
     * -1 marks a limit not yet read from configuration; uiEvent sets both back to -1 on
     * evAppInitDone.
     */
    private int mMinSearchPhraseLength = -1, mMaxSearchPhraseLength = -1;
    private Date mMinSelectableDate;


    /**
     * Registering here means every subclass instance receives both events in uiEvent from
     * construction on.
     */
    public BaseP4PAppCallback() {
        EV.register("evSsoStateChanged", this);
        EV.register("evAppInitDone", this);
    }

    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        List<PdfDocument> result = new ArrayList<>();
        try {
            PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();
            // Only zip directories in READY state whose PDF id still resolves in the current
            // places count; a throw part way keeps the documents already collected.
            for (ZipDir zipDir : ZipDlManager.get().getAllZipDirs()) {
                if (zipDir.getStatus() == ZipDir.READY) {
                    PdfDocument doc = pdfPlaces.findDocumentById(zipDir.getPdfId());
                    if (doc != null)
                        result.add(doc);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE queryType) {
        String maxRangeInDaysStr = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        int maxRangeInDays;
        try {
            // A missing or non-numeric GSSearchRange becomes 0, so groups still get an entry with
            // range 0.
            maxRangeInDays = Integer.parseInt(maxRangeInDaysStr);
        } catch (Throwable ignore) {
            maxRangeInDays = 0;
        }
        JSONArray result = new JSONArray();
        // A negative configured range disables ranges entirely and yields an empty array.
        if(maxRangeInDays < 0)
            return result;
        List<PdfGroup> searchableGroups = getSearchablePdfGroups(queryType);
        // One single-key object per searchable group, keyed by group id; for example range "30"
        // and groups 12 and 15 give [{"12":30},{"15":30}].
        for (int i = 0; i < searchableGroups.size(); i++) {
            try {
                JSONObject pdfGroupItem = new JSONObject();
                pdfGroupItem.put(Integer.toString(searchableGroups.get(i).getGroupId()), maxRangeInDays);
                result.put(pdfGroupItem);
            } catch (Throwable ignored) {}
        }
        return result;
    }

    @Override
    public boolean isIssueAccessible(PdfDocument pdf) {
        return App.get().abo().hasDocAccess(pdf);
    }

    @Override
    public String getAppId() {
        return Settings.get().getAppId();
    }

    @Override
    public String getSsoid() {
        return Settings.get().getP4PSsoId();
    }

    @Override
    public String getFilterDateSetParam() {
        String dateTypeSearchTemp = App.get().getState().getMainJSON().getParameter("GSDateSet");
        // An empty string is treated like an absent parameter and falls back to the superclass
        // value.
        if(dateTypeSearchTemp != null && dateTypeSearchTemp.length() > 0) {
            return dateTypeSearchTemp;
        } else return super.getFilterDateSetParam();
    }

    @Override
    public int getMaxSearchPhraseLength() {
        if(mMaxSearchPhraseLength < 0) {
            try {
                // GSPhraseLimit is read as "min,max", so "3,100" yields 100 here; a null value or
                // a missing second part throws and the superclass limit is cached instead.
                String gsPhraseLimit = App.get().getState().getMainJSON().getParameter("GSPhraseLimit");
                String[] parts = gsPhraseLimit.split(",");
                mMaxSearchPhraseLength = Integer.parseInt(parts[1]);
            } catch (Throwable e) {
                mMaxSearchPhraseLength = super.getMaxSearchPhraseLength();
            }
        }
        return mMaxSearchPhraseLength;
    }

    @Override
    public int getMinSearchPhraseLength() {
        if(mMinSearchPhraseLength < 0) {
            try {
                String gsPhraseLimit = App.get().getState().getMainJSON().getParameter("GSPhraseLimit");
                String[] parts = gsPhraseLimit.split(",");
                // Same "min,max" parameter; "3,100" yields 3 here.
                mMinSearchPhraseLength = Integer.parseInt(parts[0]);
            } catch (Throwable e) {
                mMinSearchPhraseLength = super.getMinSearchPhraseLength();
            }
        }
        return mMinSearchPhraseLength;
    }

    @Override
    public Date getMinSelectableDate() {
        try {
            String minDateStr = App.get().getState().getMainJSON().getParameter("GSMinDate");
            // Without GSMinDate the callback's own minimum search date is used and nothing is
            // cached.
            if (minDateStr == null)
                return getMinSearchDate();
            else {
                if (mMinSelectableDate == null) {
                    // Parsed once as yyyy-MM-dd and kept until evAppInitDone clears it; a parse
                    // failure returns the minimum search date on every call.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    mMinSelectableDate = sdf.parse(minDateStr);
                }
                return mMinSelectableDate;
            }

        } catch (Throwable e) {
            return getMinSearchDate();
        }
    }

    @Override
    public int getResultsPagingItemsCount() {
        try {
            String pagingItemsCountStr = App.get().getState().getMainJSON().getParameter("GSItemsPerPage");
            return Integer.parseInt(pagingItemsCountStr);
        } catch (Throwable ign) {
            return super.getResultsPagingItemsCount();
        }
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        try {
            // A null parameter is returned as is; only a thrown exception reaches the superclass
            // fallback.
            return App.get().getState().getMainJSON().getParameter("GSRangeLimit");
        } catch (Throwable ignore) {}
        return super.getSelectableDateRangeLimitParam();
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return App.get().getState().getMainJSON().getParameter("GSBaseURL");
    }

    @Override
    public boolean uiEvent(String event, Object extra) {
        // On login the topic monitor is merged before the reload; the reload runs for every SSO
        // state change, logged in or out.
        if (event.equals("evSsoStateChanged")) {
            SSO sso = (SSO)extra;
            if (sso.isLoggedIn())
                TMGSManager.get().executeTopicMonitorMerge();
            TMGSManager.get().loadTopicMonitorOnStart(true);
            return true;
        } else if (event.equals("evAppInitDone")) {
            // Clearing the caches makes the next getter call re-read the configuration that init
            // just loaded.
            mMaxSearchPhraseLength = -1;
            mMinSearchPhraseLength = -1;
            mMinSelectableDate = null;
            return true;
        }

        // Returns false for any other event name.
        return false;
    }

    @Override
    public void loadImage(Activity activity, String imageUrl, String blurKey, ImageView imageTarget) {
        ThumbsManager.get().loadImage(activity, imageUrl, blurKey, imageTarget);
    }

    @Override
    public void loadImage(Fragment fragment, String imageUrl, String blurKey, ImageView imageTarget) {
        ThumbsManager.get().loadImage(fragment, imageUrl, blurKey, imageTarget);
    }
}
