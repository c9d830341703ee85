/*
 * Holds a string value under a fixed key, with sync and deleted flags, and round-trips through
 * JSON using the key constants below. The typed setters store the string form and also cache the
 * typed object. The typed getters parse the string lazily and cache the result until the next set.
 * Setting a different string clears the sync flag, delete() marks the pair deleted and unsynced,
 * and equality depends only on the key and the value.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key-value pair kept in sync by the Cloud Manager.
 */
public class CloudKV {

    public static final String DELETED_KV_VAL = "";

    public static final String KEY = "key";
    public static final String VAL = "val";
    public static final String IS_SYNC = "isSync";
    public static final String IS_DELETED = "isDeleted";

    protected final String mKey;

    protected String mVal;
    protected boolean mSync;
    protected boolean mDeleted;
    protected CloudManager mCM;

    /**
     * Cached typed views of mVal. Null means not parsed yet. Every set call resets all four.
     */
    protected Integer mValAsInt;
    protected Long mValAsLong;
    protected JSONObject mValAsJSONObject;
    protected JSONArray mValAsJSONArray;

    public CloudKV(CloudManager cm, String key, String val) {
        this(cm, key, val, false);
    }

    public CloudKV(CloudManager cm, String key, String val, boolean sync) {
        mKey = key;
        mVal = val;
        mCM = cm;
        mSync = sync;
    }

    public static CloudKV fromJSON(JSONObject p) {
        if (p == null) return null;
        try {
            CloudKV ckv = new CloudKV(
                    CloudManager.get(),
                    p.getString(CloudKV.KEY),
                    p.getString(CloudKV.VAL),
                    p.getBoolean(CloudKV.IS_SYNC)
            );
            // delete() forces isSync to false whatever the stored flag was, so a deleted pair is
            // always pushed again.
            if (p.getBoolean(CloudKV.IS_DELETED)) ckv.delete();
            return ckv;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public synchronized void delete() {
        mDeleted = true;
        // Unsynced, so the deletion is replicated on the next sync.
        mSync = false;
    }

    /**
     * equals based on KEY and VAL
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudKV cloudKV = (CloudKV) o;

        // The flags and the manager are ignored, so a deleted pair equals a live pair with the
        // same key and value.
        if (!mKey.equals(cloudKV.mKey)) return false;
        if (mVal != null ? !mVal.equals(cloudKV.mVal) : cloudKV.mVal != null) return false;

        return true;
    }

    /**
     * hashCode based on KEY and VAL
     */
    @Override
    public int hashCode() {
        int result = mKey.hashCode();
        result = 31 * result + (mVal != null ? mVal.hashCode() : 0);
        return result;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Returns true if val has been saved/replicated - otherwise false
     */
    public boolean isSync() {
        return mSync;
    }

    public String key() {
        return mKey;
    }

    public boolean needsSync() {
        return !mSync;
    }

    public synchronized void set(String val) {
        // Stays synced only if it was synced and the string is unchanged. A synced "5" set to "5"
        // stays synced; set to "6" it becomes unsynced.
        mSync = mSync && mVal.equals(val);
        mVal = val;
        // Clears every cache so the typed getters reparse the new string.
        mValAsJSONArray = null;
        mValAsJSONObject = null;
        mValAsInt = null;
        mValAsLong = null;
    }

    public synchronized void set(int val) {
        set(Integer.toString(val));
        // The cache is filled after set(String), because that call has just cleared it.
        mValAsInt = new Integer(val);
    }

    public synchronized void set(long val) {
        set(Long.toString(val));
        mValAsLong = new Long(val);
    }

    public synchronized void set(JSONObject obj) {
        set(obj.toString());
        mValAsJSONObject = obj;
    }

    public synchronized void set(JSONArray a) {
        set(a.toString());
        mValAsJSONArray = a;
    }

    public void setSync(boolean b) {
        mSync = b;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject p = new JSONObject();
            p.put(KEY, mKey);
            p.put(VAL, mVal);
            p.put(IS_SYNC, mSync);
            p.put(IS_DELETED, mDeleted);
            return p;
        } catch (Throwable t) {
            t.printStackTrace();
            // Returns null on failure, unlike CloudFile, which returns an empty object.
            return null;
        }
    }

    public synchronized String val() {
        return mVal;
    }

    public int valAsInt(int def) {
        if (mValAsInt != null) {
            return mValAsInt;
        }
        try {
            // A successful parse is cached. On failure def is returned and nothing is cached, so
            // "abc" with def 0 gives 0 and is reparsed on every call.
            return mValAsInt = Integer.parseInt(val());
        } catch (Throwable t) {
            return def;
        }
    }

    public JSONArray valAsJSONArray() {
        if (mValAsJSONArray != null) {
            return mValAsJSONArray;
        }
        try {
            return mValAsJSONArray = new JSONArray(val());
        } catch (Throwable t) {

        }
        // Returns null when the value is not a JSON array. Failures are not cached.
        return null;
    }

    public JSONObject valAsJSONObject() {
        if (mValAsJSONObject != null) {
            return mValAsJSONObject;
        }
        try {
            return mValAsJSONObject = new JSONObject(val());
        } catch (Throwable t) {
        }
        return null;
    }

    public long valAsLong(long def) {
        if (mValAsLong != null) {
            return mValAsLong;
        }
        try {
            // Same caching rule as valAsInt: a parse failure returns def and is retried on the
            // next call.
            return mValAsLong = Long.parseLong(val());
        } catch (Throwable t) {
            return def;
        }
    }
}
