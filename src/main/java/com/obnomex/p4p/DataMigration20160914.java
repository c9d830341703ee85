/*
 * Opens encrypted stores written in an earlier on-disk layout, one loader per store type. Each
 * loader builds a file name as the MD5 of the current user id, the Wi-Fi MAC and a type suffix,
 * and builds a key through a C.get key method from the user id plus a device string. It returns
 * the CryptedStorage only when load() succeeds and returns null on any failure, swallowing
 * exceptions. The lazily created singleton reads the device identifiers once, so App.get() and
 * C.get must already exist when it is first used.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * loads crypted storages written by older models
 *
 */
public class DataMigration20160914 {

    private static DataMigration20160914 mSingleton = null;

    private static final String TAG = "DM-20160914";
    private static final boolean DBG = false;
    public static final String SETTINGS_FILE_NAME = ".settings";

    protected DataMigration20160914() {
        // The device string is the Android id followed by the SD card CID; when the CID cannot be
        // read, string concatenation appends the literal "null", and keys derived from it stay
        // consistent only while that holds.
        mDeviceStr = Settings.getANDROID_ID(App.get().getApplicationContext()) + getSdcardCID();
        mMac = Settings.getWifiMacAddress(App.get().getApplicationContext());
    }

    public static DataMigration20160914 get() {
        if (mSingleton == null) {
            mSingleton = new DataMigration20160914();
        }
        return mSingleton;
    }

    private final String mDeviceStr;
    private final String mMac;

    /**
     * Reads the first line of the sysfs CID file for the first MMC block device; any failure, for
     * example a missing file, returns null.
     */
    public static String getSdcardCID() {
        String cid = null;
        try {
            File CIDFile = new File("/sys/block/mmcblk0/device/cid");
            BufferedReader reader = new BufferedReader(new FileReader(CIDFile));
            cid = reader.readLine();
        } catch (Throwable tr) {
            //
        }
        return cid;
    }

    /**
     * use this method to load model
     */
    public CryptedStorage loadBZVExternalAboModelCryptedStorage() {
        try {

            // File name and key both depend on the current user id, so a different signed-in user
            // yields different storage, or none.
            String userId = PayLib.get().getCurrentUserId();
            String fileName = Settings.calculateMD5(userId + mMac + ".exam");
            File f = new File(App.get().getBaseStorageDir(), fileName);
            // Uses the same ABO key as loadOldAboModelCryptedStorage; only the ".exam" file-name
            // suffix differs.
            CryptedStorage s = new CryptedStorage(f.getAbsolutePath(), C.get.ABO_STORE_SK(userId + mDeviceStr));
            if (DBG) {
                Log.d(TAG, "loadBZVExternalAboModelCryptedStorage - aboModelCryptedStorage=" + f.getAbsolutePath());
            }
            if (s.load()) {
                return s;
            } else {
                if (DBG) {
                    Log.e(TAG, "loadBZVExternalAboModelCryptedStorage - STORAGE NOT LOADED");
                }
            }
        } catch (Throwable tr) {
            if (DBG) {
                Log.e(TAG, "loadBZVExternalAboModelCryptedStorage - FAILED", tr);
            }
        }
        return null;
    }



    public CryptedStorage loadOldAboModelCryptedStorage() {

        try {
            String userId = PayLib.get().getCurrentUserId();

            // The abo and the ".exam" stores share this key derivation, while the archive and push
            // stores use ARCHIVE_STORE_SK and the settings and cache stores use SS_SETTINGS_SK.
            byte[] key = C.get.ABO_STORE_SK(userId + mDeviceStr);
            String fileName = Settings.calculateMD5(userId + mMac + ".am");
            File f = new File(App.get().getBaseStorageDir(), fileName);
            CryptedStorage s = new CryptedStorage(f.getAbsolutePath(), key);
            if (DBG) {
                Log.d(TAG, "loadOldAboModelCryptedStorage - aboModelCryptedStorage=" + f.getAbsolutePath());
            }
            if (s.load()) {
                return s;
            } else {
                if (DBG) {
                    Log.e(TAG, "loadOldAboModelCryptedStorage - STORAGE NOT LOADED");
                }
            }
        } catch (Throwable tr) {
            if (DBG) {
                Log.e(TAG, "loadOldAboModelCryptedStorage - FAILED", tr);
            }
        }
        return null;
    }

    public CryptedStorage loadOldArchiveModelCryptedStorage() {
        try {
            String userId = PayLib.get().getCurrentUserId();

            byte[] key = C.get.ARCHIVE_STORE_SK(userId + mDeviceStr);
            String fileName = Settings.calculateMD5(userId + mMac + ".arch");
            File f = new File(App.get().getBaseStorageDir(), fileName);
            CryptedStorage s = new CryptedStorage(f.getAbsolutePath(), key);
            if (DBG) {
                Log.d(TAG, "loadOldArchiveModelCryptedStorage - arcStorage=" + f.getAbsolutePath());
            }
            if (s.load()) {
                return s;
            } else {
                if (DBG) {
                    Log.e(TAG, "loadOldArchiveModelCryptedStorage - STORAGE NOT LOADED");
                }
            }
        } catch (Throwable tr) {
            if (DBG) {
                Log.e(TAG, "loadOldArchiveModelCryptedStorage - FAILED", tr);
            }
        }
        return null;
    }


    public CryptedStorage loadOldHistoricalRestoreManagerCryptedStorage() {

        try {

            // This store is not tied to a user: the fixed word "historicalRestore" replaces the
            // user id in the key, and the file name is the MD5 of a constant.
            byte[] key = C.get.ABO_STORE_SK("historicalRestore" + mDeviceStr);
            String fileName = Settings.calculateMD5(".historicalRestore");
            File f = new File(App.get().getBaseStorageDir(), fileName);
            CryptedStorage s = new CryptedStorage(f.getAbsolutePath(), key);
            if (DBG) {
                Log.d(TAG, "loadOldHistoricalRestoreManagerCryptedStorage - aboModelCryptedStorage=" + f.getAbsolutePath());
            }
            if (s.load()) {
                return s;
            } else {
                if (DBG) {
                    Log.e(TAG, "loadOldHistoricalRestoreManagerCryptedStorage - STORAGE NOT LOADED");
                }
            }
        } catch (Throwable tr) {
            if (DBG) {
                Log.e(TAG, "loadOldHistoricalRestoreManagerCryptedStorage - FAILED", tr);
            }
        }
        return null;
    }


    public CryptedStorage loadOldP4PCacheCryptedStorage(String appId) {

        try {

            String userId = PayLib.get().getCurrentUserId();

            String filenameSuffix = userId + mMac + ".p4pcache";
            // The app id is appended after a dot, so each app id maps to its own cache file name.
            String filename = Settings.calculateMD5(filenameSuffix + "." + appId);
            byte[] key = C.get.SS_SETTINGS_SK(userId + mDeviceStr);
            // Unlike the file-path loaders, this opens the storage by file name through the
            // application context, not in getBaseStorageDir().
            CryptedStorage s = new CryptedStorage(App.get().getApplicationContext(), filename, key);
            if (s.load()) {
                return s;
            } else {
                return null;
            }
        } catch (Throwable tr) {
            if (DBG) {
                Log.e(TAG, "loadOldP4PCacheCryptedStorage - error", tr);
            }
        }
        return null;
    }

    public CryptedStorage loadOldPushManagerCryptedStorage() {

        try {
            String userId = PayLib.get().getCurrentUserId();

            // Shares the archive key with loadOldArchiveModelCryptedStorage; only the ".push"
            // file-name suffix differs.
            byte[] key = C.get.ARCHIVE_STORE_SK(userId + mDeviceStr);
            String fileName = Settings.calculateMD5(userId + mMac + ".push");
            File f = new File(App.get().getBaseStorageDir(), fileName);
            CryptedStorage s = new CryptedStorage(f.getAbsolutePath(), key);
            if (DBG) {
                Log.d(TAG, "loadOldPushManagerCryptedStorage - pushFilename=" + f.getAbsolutePath());
            }
            if (s.load()) {
                return s;
            } else {
                if (DBG) {
                    Log.e(TAG, "loadOldPushManagerCryptedStorage - STORAGE NOT LOADED");
                }
            }
        } catch (Throwable tr) {
            if (DBG) {
                Log.e(TAG, "loadOldPushManagerCryptedStorage - FAILED", tr);
            }
        }
        return null;
    }

    public CryptedStorage loadOldSettingsCryptedStorage() {
        try {
            String userId = PayLib.get().getCurrentUserId();
            byte[] key = C.get.SS_SETTINGS_SK(userId + mDeviceStr);
            String fileName = Settings.calculateMD5(userId + mMac + ".settings");
            // Opened through the application context like the P4P cache, with the settings key;
            // all failures return null without logging.
            CryptedStorage settings = new CryptedStorage(App.get().getApplicationContext(), fileName, key);
            if (settings.load()) {
                return settings;
            } else {
                return null;
            }
        } catch (Throwable tr) {
            //
        }
        return null;
    }

}
