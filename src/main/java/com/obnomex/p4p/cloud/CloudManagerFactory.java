/*
 * Builds the live CloudManager from the service and content base URLs in the main JSON parameters
 * and from the current app and SSO ids. When both ids match the previous instance, it reuses that
 * instance and only triggers a save-and-sync. For a new identity it picks a storage directory from
 * an MD5 of the id, asks for an SSO merge right after a login, and starts initialization. Any
 * failure is reported and yields null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.MainJSON;

import java.io.File;

public class CloudManagerFactory {

    public static final String BASE_PITC_URL_KEY = "PITCService";
    public static final String BASE_PITC_CONTENT_URL_KEY = "PITCContentUrl";

    public CloudManager createAndInitCloudManager(CloudManager old) {
        CloudManager cm;
        try {
            MainJSON mainJson = App.get().getState().getMainJSON();
            String pItcService = mainJson.getParameter(BASE_PITC_URL_KEY);
            // Ensures a trailing slash because CloudManager appends endpoint names directly:
            // "base" becomes "base/".
            if (!pItcService.endsWith("/")) {
                pItcService = pItcService + "/";
            }
            String pItcContentUrl = mainJson.getParameter(BASE_PITC_CONTENT_URL_KEY);
            if (!pItcContentUrl.endsWith("/")) {
                pItcContentUrl = pItcContentUrl + "/";
            }
            String appId = Settings.get().getAppId();
            String ssoId = Settings.get().getP4PSsoId();
            // Null-safe identity check: the app ids must be equal and the SSO ids must be equal or
            // both null.
            if (old != null && (old.getAppId().equals(appId)) && ((ssoId == null && old.getSsoId() == null) || (ssoId != null && ssoId.equals(old.getSsoId())))) {
                old.syncSaveAndUpdate();
                return old;
            }
            File base = App.get().getBaseStorageDir();
            String compAppId = C.get.getCompanyAppId();
            // Directory "cm" + MD5(id + company app id), where id is the ssoId when present, else
            // the appId; logging in therefore switches to a separate directory.
            File dir = new File(base, "cm" + Settings.calculateMD5(((ssoId == null) ? (appId) : (ssoId)) + compAppId));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String key = C.get.ARCHIVE_STORE_SK;
            cm = new CloudManager(dir, P4PConsts.get.PITC_CLOUD_MANAGER_SALT,
                    key, pItcService, pItcContentUrl,
                    appId, ssoId);
            // Same app, no SSO id before, one now: the user has just logged in, and the merge is
            // queued before initInstance so it runs first.
            if (old != null && old.getAppId().equals(cm.getAppId()) && old.getSsoId() == null && cm.getSsoId() != null) {
                //The user logged in right now and had local data - merge to server
                cm.mergeToSso(old);
            }
            cm.initInstance();
        } catch (Throwable t) {
            CloudError.initError(null, t);
            cm = null;
        }
        return cm;
    }

}
