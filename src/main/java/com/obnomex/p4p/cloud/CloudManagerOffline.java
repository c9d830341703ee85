package com.obnomex.p4p.cloud;

import java.io.File;
import java.util.Iterator;

/**
 * Cloud manager without server: values and files are only kept on the device.
 */
public class CloudManagerOffline extends CloudManager {

    public CloudManagerOffline(File dir, String skey) {
        super(dir, skey);
    }

    // there is no server state: start empty
    @Override
    public synchronized void syncResetToServerState() {
        // Saving right after clearing makes the empty state persistent.
        mValuesByName.clear();
        mCloudFilesByName.clear();
        saveLocal();
    }

    // the local state is final: drop deleted entries, the rest is in sync
    @Override
    public synchronized void syncSaveAndUpdate() {
        // Iterator.remove avoids a ConcurrentModificationException while values are dropped.
        Iterator<CloudKV> values = mValuesByName.values().iterator();
        while (values.hasNext()) {
            CloudKV kv = values.next();
            // Deleted entries are dropped for good, because no server must learn of them.
            if (kv.isDeleted()) {
                values.remove();
            } else {
                kv.setSync(true);
            }
        }
        Iterator<CloudFile> files = mCloudFilesByName.values().iterator();
        while (files.hasNext()) {
            CloudFile file = files.next();
            if (file.isDeleted()) {
                files.remove();
            } else {
                file.setSync(true);
            }
        }
        saveLocal();
    }
}
