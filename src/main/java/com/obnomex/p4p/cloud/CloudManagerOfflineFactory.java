/*
 * Supplies a local-only CloudManagerOffline stored in one fixed directory derived from a constant
 * and the company app id, and never replaces an existing instance.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;

import java.io.File;

public class CloudManagerOfflineFactory extends CloudManagerFactory {

    public static final String OFFLINE_APPID_SSOID_SUPPLEMENT = "OFFLINE_CLOUD";

    @Override
    public CloudManager createAndInitCloudManager(CloudManager old) {
        // Any existing manager is returned unchanged, without the save-and-sync the online factory
        // triggers.
        if (old != null) {
            return old;
        }
        CloudManager cm;
        try {
            File base = App.get().getBaseStorageDir();
            String compAppId = C.get.getCompanyAppId();
            // The directory name ignores the app and SSO ids, so every user shares the same
            // offline store.
            File dir = new File(base, "cm" + Settings.calculateMD5(OFFLINE_APPID_SSOID_SUPPLEMENT + compAppId));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String key = C.get.ARCHIVE_STORE_SK;
            cm = new CloudManagerOffline(dir, key);
            cm.initInstance();
        } catch (Throwable t) {
            CloudError.initError(null, t);
            cm = null;
        }
        return cm;
    }

}
