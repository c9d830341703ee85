/*
 * Parses the "download" object of an action's JSON into arrays of document ids and group ids, and
 * builds a DefaultAutoDownloadAction from them. Any exception during parsing is logged, and the
 * method then returns null instead of an action. The factory also builds two notifications for the
 * auto-download service: one for initialization and one for a failed start with no suitable
 * network. It reports high importance for the service's notifications.
 */
package com.obnomex.p4p.autodownload;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.util.FLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultAutoDownloadActionFactory implements AutoDownloadService.ActionFactory {


    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_DOWNLOAD_PDF_IDS = "pdfDocumentIds";
    public static final String ACTION_DOWNLOAD_GROUP_IDS = "pdfPlaceIds";

    /**
     * These fields are kept on the factory between calls. They are overwritten only when the
     * matching key is present, so an array parsed in an earlier call carries over to a later call
     * whose JSON lacks that key.
     */
    private int[] mPdfGroupIds;
    private int[] mPdfIds;

    @Override
    public AutoDownloadService.Action autoDownloadCreateAction(Map<String, String> params,
                                                               JSONObject actionJson) {

        try {
            // getJSONObject throws when the "download" key is missing or is not an object. The
            // catch below turns that into a null return.
            final JSONObject downloadObj = actionJson.getJSONObject(ACTION_DOWNLOAD);
            if (downloadObj != null) {
                // optJSONArray yields null when the key is absent or not an array, so either list
                // can stay unset. For example, {"download":{"pdfDocumentIds":[12,15]}} gives
                // mPdfIds {12, 15} and leaves mPdfGroupIds as it was.
                final JSONArray pdfsArr = downloadObj.optJSONArray(ACTION_DOWNLOAD_PDF_IDS);
                if (pdfsArr != null) {
                    mPdfIds = new int[pdfsArr.length()];
                    for (int i = 0; i < pdfsArr.length(); ++i) {
                        // getInt throws for an entry that cannot be read as an int. That aborts
                        // the whole action, not just this entry.
                        mPdfIds[i] = pdfsArr.getInt(i);
                    }
                }

                final JSONArray groupsArr = downloadObj.optJSONArray(ACTION_DOWNLOAD_GROUP_IDS);
                if (groupsArr != null) {
                    mPdfGroupIds = new int[groupsArr.length()];
                    for (int i = 0; i < groupsArr.length(); ++i) {
                        mPdfGroupIds[i] = groupsArr.getInt(i);
                    }
                }
            }

            final DefaultAutoDownloadAction action =
                    new DefaultAutoDownloadAction(mPdfIds, mPdfGroupIds);

            FLog.log("AutoDownloadService", DefaultAutoDownloadActionFactory.class.getSimpleName()
                    + ".autoDownloadCreateAction OK");

            return action;
        } catch (Throwable e) {
            FLog.log("AutoDownloadService", DefaultAutoDownloadActionFactory.class.getSimpleName()
                    + ".autoDownloadCreateAction EX", e);
        }

        return null;
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification() {
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(App.get());

        builder.setContentTitle(App.get().getString(R.string.app_name));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);

        // When mobile networks are not allowed, the Wi-Fi-only wording is chosen, so the message
        // matches the network rule that blocked the start.
        final String notifMsg = App.get().getString(
                AutoDownloadService.isMobileNetworkAllowed()
                        ? R.string.autoDownloadNotifyInitFailedNoProperNetwork
                        : R.string.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly);

        builder.setTicker(notifMsg);
        builder.setContentText(notifMsg);

        return builder;
    }

    @Override
    public NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification() {
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(App.get());

        builder.setContentTitle(App.get().getString(R.string.app_name));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);

        final String initMsg =
                App.get().getString(R.string.autoDownloadNotifyInitializing);

        builder.setTicker(initMsg);
        builder.setContentText(initMsg);

        return builder;
    }



    @Override
    public int autoDownloadNotificationImportance() {
        // NotificationManager.IMPORTANCE_HIGH is the platform constant for notifications that may
        // make noise and show as heads-up.
        return NotificationManager.IMPORTANCE_HIGH;
    }

}
