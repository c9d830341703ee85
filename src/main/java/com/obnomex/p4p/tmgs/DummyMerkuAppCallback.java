/*
 * A fixed-data search callback: it reports no downloads, returns five hard-coded groups, a ten-day
 * date window ending today, two accessible issue ids, one user-selected group and fixed app and
 * SSO ids. Range entries still come from the main JSON parameter. Bookmark and article taps are
 * left unhandled by returning false, and image loading goes to the thumbnail manager.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DummyMerkuAppCallback extends TMGSAppCallback {

    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        return new ArrayList<>();
    }

    /**
     * Unlike the configuration-backed callback, a negative range is not filtered out here and
     * still produces one entry per group; a missing or non-numeric value gives 0.
     */
    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE queryType) {
        List<PdfGroup> groups = getSearchablePdfGroups(queryType);
        String maxRangeInDaysStr = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        int maxRangeInDays;
        try {
            maxRangeInDays = Integer.parseInt(maxRangeInDaysStr);
        } catch (Throwable ignore) {
            maxRangeInDays = 0;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            try {
                JSONObject pdfGroupItem = new JSONObject();
                pdfGroupItem.put(Integer.toString(groups.get(i).getGroupId()), maxRangeInDays);
                result.put(pdfGroupItem);
            } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * Today, cut to the start of the day.
     */
    @Override
    public Date genMaxSearchDate() {
        return DateUtils.normalizeToDayStart(new Date());
    }

    /**
     * 864000000 ms is 10 times 86400000 ms per day; the resulting instant is then cut to its day
     * start.
     */
    @Override
    public Date genMinSearchDate() {
        // ten days back
        return DateUtils.normalizeToDayStart(new Date(System.currentTimeMillis() - 864000000L));
    }

    @Override
    public List<PdfGroup> genSearchablePdfGroups() {
        List<PdfGroup> groups = new ArrayList<>();
        // Each id becomes a group named "PdfPlace-" plus the id, for example "PdfPlace-2519", kept
        // in this order.
        int[] mockGroupIds = new int[] {2519, 2517, 2513, 2503, 2527};
        for (int mockGroupId : mockGroupIds) {
            PdfGroup group = PdfGroup.createWithData(mockGroupId, "PdfPlace-" + mockGroupId);
            groups.add(group);
        }
        return groups;
    }

    @Override
    public boolean isIssueAccessible(PdfDocument pdf) {
        // Only the documents with ids 628152 and 628178 count as accessible.
        if (pdf.getId() == 628152)
            return true;
        else return pdf.getId() == 628178;
    }

    @Override
    public boolean isUserSelectedGroup(PdfGroup pdfPlace) {
        // Only group 2517 is treated as selected by the user.
        return pdfPlace.getGroupId() == 2517;
    }

    @Override
    public String getAppId() {
        return "APP_ID_PLACEHOLDER";
    }

    @Override
    public String getSsoid() {
        return "SSO_ID_PLACEHOLDER";
    }

    @Override
    public boolean noNetworkForTMGSAction() {
        // Returns true to signal the action must not run; a failure to show the toast is ignored
        // and the result stays true.
        if (NetworkMonitor.get().isNetworkActive())
            return false;
        else {
            try {
                App.get().getCurrActivity().toastShort("No Network!");
            } catch (Throwable ignore) {}
            return true;
        }
    }

    @Override
    public boolean onBookmarkClicked(P4PFragment fragment, TMGSBookmark bookmark) {
        return false;
    }

    @Override
    public boolean articleClicked(P4PFragment fragment, TMGSArticle article) {
        return false;
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return "https://search-staging.example";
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
