/*
 * Base class for an external subscription that grants document access once a subclass-specific
 * check succeeds. Validated instances are kept in a static registry keyed by id, and each
 * registered instance is added to the AboModel as temporary document access; replacing an entry
 * withdraws the previous instance's access. Validity is time-based: a successful check counts for
 * one day, after which a grace period of up to seven days starts from the first moment the check
 * is found stale or fails. The two timestamps and the subclass data are persisted as a binary blob
 * in an AboModel slot derived from the id.
 */
package com.obnomex.p4p.model;

import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessFilter {

    public static final String TAG = "ExtAbo";

    /**
     * Outcome of one check; FAILED_TO_CHECK means the check could not be completed, as opposed to
     * INVALID, which means it ran and denied access.
     */
    public static enum EXT_ABO_STATUS {
        VALID,
        INVALID,
        FAILED_TO_CHECK
    }

    /**
     * Time of the last successful check, or null if never validated or not restored by load.
     */
    private Date mValidCheckDate = null;
    /**
     * Start of the grace period; set once the valid check is stale or a check failed, and cleared
     * by the next VALID result.
     */
    private Date mFailedCheckDate = null;
    private int mId = 0;
    protected String mLastCheckErrorMessage = null;
    /**
     * True while a login is being entered by the user; it stops the constructor from registering a
     * loaded state, suppresses automatic-logout tracking, and is reset after the login has been
     * tracked.
     */
    protected boolean mTrackNewManualLoginEvent = false;

    /**
     * Registry of active subscriptions by id; every read or write of it synchronizes on this
     * object.
     */
    public static final SparseArray<ExternalAbo> smAbosById = new SparseArray<>();

    /**
     * Only when not tracking user input and a saved state loads does the instance register itself
     * and take over the document access of any earlier instance with the same id; otherwise it
     * stays out of the registry until check() returns VALID.
     */
    public ExternalAbo(int id, boolean isTrackingUserInput) {
        if (id < 0) {
            throw new IllegalArgumentException("supplied id must be >= 0!");
        }

        mId = id;
        mTrackNewManualLoginEvent = isTrackingUserInput;
        if (mTrackNewManualLoginEvent == false && load()) {
            synchronized (ExternalAbo.smAbosById) {
                ExternalAbo existing = smAbosById.get(mId);
                if (existing == null) {
                    smAbosById.put(mId, this);
                    App.get().abo().addTmpDocAccess(this);
                } else if (existing != this) {
                    smAbosById.remove(mId);
                    smAbosById.put(mId, this);
                    App.get().abo().removeTmpDocAccess(existing);
                    App.get().abo().addTmpDocAccess(this);
                }
            }
        }
    }

    /**
     * Adds every currently valid registered subscription to the given model and reports whether
     * there was at least one.
     */
    public static boolean addValidAbos(AboModel aboModel) {
        List<ExternalAbo> validAbos = getValidAbos();
        if (validAbos.isEmpty()) {
            return false;
        } else {
            for (ExternalAbo abo : validAbos) {
                aboModel.addTmpDocAccess(abo);
            }
            return true;
        }
    }

    /**
     * Offsets the id so slots do not collide with lower slot numbers; for example, id 5 is stored
     * in slot 10005.
     */
    private int getAboSaveSlotId() {
        return mId + 10000;
    }

    public static List<ExternalAbo> getAllAbos() {
        List<ExternalAbo> abos = new ArrayList<ExternalAbo>();
        synchronized (ExternalAbo.smAbosById) {
            for (int i = 0; i < smAbosById.size(); i++) {
                abos.add(smAbosById.get(smAbosById.keyAt(i)));
            }
        }
        return abos;
    }

    /**
     * Walks the registry in ascending key order and returns the first entry whose isValid() is
     * true, or null. isValid may itself start a grace period and save.
     */
    public static ExternalAbo getFirstValidAbo() {
        List<ExternalAbo> abos = new ArrayList<ExternalAbo>();
        synchronized (ExternalAbo.smAbosById) {
            for (int i = 0; i < smAbosById.size(); i++) {
                ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
                if (abo.isValid()) {
                    return abo;
                }
            }
        }
        return null;
    }

    public static List<ExternalAbo> getValidAbos() {
        List<ExternalAbo> abos = new ArrayList<ExternalAbo>();
        synchronized (ExternalAbo.smAbosById) {
            for (int i = 0; i < smAbosById.size(); i++) {
                ExternalAbo abo = smAbosById.get(smAbosById.keyAt(i));
                if (abo.isValid()) {
                    abos.add(abo);
                }
            }
        }
        return abos;
    }

    /**
     * Builds the form fields and posts them to the external subscription server URL from the main
     * JSON; any exception along the way is logged and reported as false. The OS string is cut to
     * 16 characters and the subscription type to 12.
     */
    public static boolean reportAboStatusToP4P(int[] pdfPlaceIds, String externalAboId, boolean isLogin) {
        try {
            String UDID = Settings.get().getUDID();
            String APPID = Settings.get().getAppId();
            String APP_VERSION = C.get.APP_VERSION;
            String OS_VERSION = (App.get().AMAZON_KINDLE() ? "Amazon-" : "Android-") +
                    C.get.getAndroidOsVersion();

            if (OS_VERSION.length() > 16) {
                OS_VERSION = OS_VERSION.substring(0, 16);
            }

            // Packs model, screen properties and, if there is room, manufacturer into at most 32
            // characters. Example: screenProps of length 10 leaves 22, so model "Pixel 7" becomes
            // a 17-character string, leaving 15; "Google" (6) fits, giving "Google;Pixel 7" plus
            // screenProps, 24 characters in all. A model too long is cut so that the model plus
            // screenProps is exactly 32.
            String DEVICE = Build.MODEL;
            String screenProps = ";" + C.get.getScreenProps();
            int max = 32 - screenProps.length();
            if (DEVICE.length() < max) {
                DEVICE += screenProps;
                max = 32 - DEVICE.length();
                if (max > Build.MANUFACTURER.length()) {
                    DEVICE = Build.MANUFACTURER + ";" + DEVICE;
                } else {
                    if (max > 3) {
                        DEVICE = Build.MANUFACTURER.substring(0, max - 1) + ";" + DEVICE;
                    }
                }
            } else {
                DEVICE = DEVICE.substring(0, max) +
                        screenProps; // safety
            }
            String LANGUAGE_CODE = Locale.getDefault().toString();
            String COUNTRY_CODE = Settings.get().getCountryCode();
            String APPLICATION_ID = C.get.getCompanyAppId();

            // actually execute post
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("udid", UDID);
            map.put("country", COUNTRY_CODE);
            map.put("language", LANGUAGE_CODE);
            map.put("device", DEVICE);
            map.put("os", OS_VERSION);
            map.put("app", APP_VERSION);
            map.put("application_id", APPLICATION_ID);
            map.put("sys", C.get.getOsName());
            if (APPID != null)
                map.put("appid", APPID);
            // json-array
            JSONArray selIds = new JSONArray();
            for (int i = 0; i < pdfPlaceIds.length; i++) {
                selIds.put(pdfPlaceIds[i]);
            }
            map.put("pdf_place_id", selIds.toString());
            if (externalAboId != null) {
                if (externalAboId.length() > 12) {
                    externalAboId = externalAboId.substring(0, 12);
                }
                map.put("abotype", externalAboId);
            }
            map.put("status", isLogin ? "1" : "0");
            return HttpHelper.RequestPost(App.get().getState().getMainJSON().getExternalAboServerUrl(), map)
                    .commStatusOk();
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Runs performCheck up to getFailedToCheckMaxRetryCount times, waiting the retry interval
     * after each failed attempt, including the last one, so with the defaults a fully failing
     * check blocks for about 15 seconds. Call it off the main thread.
     */
    public EXT_ABO_STATUS check() {
        mLastCheckErrorMessage = null;
        EXT_ABO_STATUS checkResult = EXT_ABO_STATUS.FAILED_TO_CHECK;
        int failedCheckRetry = 0;
        while (failedCheckRetry < getFailedToCheckMaxRetryCount()) {
            checkResult = performCheck();
            if (checkResult != EXT_ABO_STATUS.FAILED_TO_CHECK) {
                break;
            }

            try {
                Thread.sleep(getFailedToCheckRetryIntervalMillis());
            } catch (Throwable dummy) {
            }

            failedCheckRetry++;
            Log.e(TAG, "check retry " + failedCheckRetry);
        }

        // save and session state actions
        switch (checkResult) {
            // Success restarts the one-day window, ends any grace period, replaces any other
            // registered instance with this one, persists, and notifies listeners before tracking
            // the login.
            case VALID:
                mValidCheckDate = currTime();
                mFailedCheckDate = null;
                synchronized (ExternalAbo.smAbosById) {
                    ExternalAbo existing = smAbosById.get(mId);
                    if (existing == null) {
                        smAbosById.put(mId, this);
                    } else if (existing != this) {
                        smAbosById.remove(mId);
                        smAbosById.put(mId, this);
                        App.get().abo().removeTmpDocAccess(existing);
                    }
                    App.get().abo().addTmpDocAccess(this);
                }
                save();
                App.get().fireDocAccessUpdated();
                trackLogin();
                break;
            // A definite rejection deletes the registry entry and the saved slot at once, without
            // a grace period.
            case INVALID:
                remove();
                App.get().fireDocAccessUpdated();
                trackAutomaticLogout();
                break;
            // The grace period starts only at the first failure after a successful validation;
            // later failures keep the original start time so the seven-day limit is not extended.
            case FAILED_TO_CHECK:
                if (mValidCheckDate != null && mFailedCheckDate == null) {
                    mFailedCheckDate = currTime();
                    save();
                }
                break;
        }
        return checkResult;
    }

    protected Date currTime() {
        return Settings.get().getTime();
    }

    public String getLastCheckErrorMsg() {
        return mLastCheckErrorMessage;
    }

    /**
     * Example with the defaults: validated at day 0, still valid at hour 12; the first call after
     * day 1 sets the failed date to now, saves, and returns true, and later calls return true
     * until seven days after that date. A negative elapsed time, such as after the clock was moved
     * back, also starts the grace period.
     */
    public boolean isValid() {
        if (mValidCheckDate != null) {
            long ticksAfterLastCheck = currTime().getTime() - mValidCheckDate.getTime();
            if (ticksAfterLastCheck > 0 && ticksAfterLastCheck < getCheckIntervalMillis()) {
                return true;
            } else {
                if (mFailedCheckDate == null) {
                    mFailedCheckDate = currTime();
                    save();
                    return true;
                } else {
                    ticksAfterLastCheck = currTime().getTime() - mFailedCheckDate.getTime();
                    if (ticksAfterLastCheck > 0 && ticksAfterLastCheck < getMaxFailedCheckIntervalMillis()) {
                        return true;
                    } else {
                        // suspended
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Blob layout is the valid date's millis, the failed date's millis (0 for null), then the
     * subclass data; returns false when the slot is empty or any read fails, leaving fields read
     * so far as they are.
     */
    public synchronized final boolean load() {
        try {
            int saveSlotId = getAboSaveSlotId();
            AboModel aboModel = App.get().abo();
            byte[] saved = aboModel.getBin(saveSlotId);
            if (saved != null) {
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(saved));

                long l = din.readLong();
                if (l == 0)
                    mValidCheckDate = null;
                else
                    mValidCheckDate = new Date(l);
                l = din.readLong();
                if (l == 0)
                    mFailedCheckDate = null;
                else
                    mFailedCheckDate = new Date(l);

                deserialize(din);
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public void logout() {
        remove();
        App.get().fireDocAccessUpdated();
        trackManualLogout();
    }

    /**
     * True when never validated, in a grace period, when the clock is earlier than the last valid
     * check, or more than a day has passed since it.
     */
    public boolean needsCheck() {
        if (mValidCheckDate == null || mFailedCheckDate != null) {
            return true;
        }
        long ticksAfterLastCheck = currTime().getTime() - mValidCheckDate.getTime();
        return ticksAfterLastCheck < 0 || ticksAfterLastCheck > getCheckIntervalMillis();
    }

    /**
     * Withdraws this id's registered instance, which may be a different object than this one, from
     * document access, then clears and saves the persisted slot.
     */
    public void remove() {
        synchronized (ExternalAbo.smAbosById) {
            ExternalAbo removed = smAbosById.get(mId);
            smAbosById.remove(mId);
            if (removed != null)
                App.get().abo().removeTmpDocAccess(removed);
            AboModel aboModel = App.get().abo();
            if (aboModel != null) {
                aboModel.unsetBin(getAboSaveSlotId());
                aboModel.save();
            }
        }
    }

    /**
     * Writes the same layout load expects and returns whether the AboModel save succeeded; any
     * exception yields false.
     */
    public synchronized final boolean save() {
        try {
            AboModel aboModel = App.get().abo();
            int saveSlotId = getAboSaveSlotId();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeLong(mValidCheckDate == null ? 0 : mValidCheckDate.getTime());
            dos.writeLong(mFailedCheckDate == null ? 0 : mFailedCheckDate.getTime());

            serialize(dos);
            aboModel.setBin(saveSlotId, baos.toByteArray());
            return aboModel.save();
        } catch (Throwable t) {
            return false;
        }
    }

    public long getCheckIntervalMillis() {
        return DateUtils.DAY_IN_MILLIS;
    }

    public long getMaxFailedCheckIntervalMillis() {
        return DateUtils.DAY_IN_MILLIS * 7;
    }

    public int getFailedToCheckMaxRetryCount() {
        return 3;
    }

    public int getFailedToCheckRetryIntervalMillis() {
        return 5000;
    }

    /**
     * Performs one attempt of the external check; called repeatedly by check() while it returns
     * FAILED_TO_CHECK.
     */
    protected abstract EXT_ABO_STATUS performCheck();

    protected abstract Date getExpireDate();
    protected abstract String getExternalAboUid();

    protected abstract boolean serialize(DataOutput dataOutput) throws IOException;

    protected abstract boolean deserialize(DataInput dataInput) throws IOException;

    protected void trackAutomaticLogout() {
        // track logout
        if (!mTrackNewManualLoginEvent)
            App.get().p4pTracking().trackExternalAboLogout(false);
    }

    /**
     * Collects the ids of all groups whose latest document this subscription unlocks; an error
     * while collecting leaves the list partial rather than stopping the tracking. Resetting the
     * flag afterwards makes later logins count as automatic.
     */
    protected void trackLogin() {
        // compile group list
        JSONArray groups = new JSONArray();
        try {
            List<PdfGroup> allGroups = App.get().getState().getPdfPlaces().getGroups();
            for (PdfGroup group : allGroups)
                if (hasDocAccess(group.getLatestDoc()))
                    groups.put(group.getGroupId());
        } catch (Throwable ignore) {
        }

        Date expireDate = getExpireDate();
        String externalAboId = getExternalAboUid();

        // tracking
        App.get().p4pTracking().trackExternalAboLogin(mTrackNewManualLoginEvent, groups, expireDate, externalAboId);
        mTrackNewManualLoginEvent = false;
    }

    protected void trackManualLogout() {
        // track logout
        App.get().p4pTracking().trackExternalAboLogout(true);
    }

    // optional overrides
    public String getAboDescription() {
        return null;
    }

    public List<String> getAboMultipleDescriptions() {
        return null;
    }

}
