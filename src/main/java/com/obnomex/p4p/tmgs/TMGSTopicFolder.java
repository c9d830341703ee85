/*
 * Holds one topic folder. It is either read from a JSON object with Gson's streaming JsonReader or
 * built from an id and a phrase. Equality and hashing cover all eight fields, so changing the
 * active flag changes both.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.HashEq;

import java.io.IOException;

public class TMGSTopicFolder
{
    public static final String K_GS_FOLDER_ID = "id";
    public static final String K_APP_ID = "appId";
    public static final String K_SSO_ID = "ssoId";
    public static final String K_PHRASE = "phrase";
    public static final String K_CLEAN_PHRASE = "cleanPhrase";
    public static final String K_ACTIVE = "active";
    public static final String K_CREATED = "created";

    protected String mGsFolderId;
    protected String mAppId;
    protected String mSsoId;
    protected String mPhrase;
    protected String mCleanPhrase;

    /**
     * Set by the constructor, or during parse from the hash of the folder id.
     */
    protected long mUniqueId;
    protected long mCreateTsMillis;

    protected boolean mActive;

    public TMGSTopicFolder(long uid, String phrase)
    {
        mUniqueId = uid;
        mPhrase = phrase;
    }

    public TMGSTopicFolder(JsonReader reader) throws IOException
    {
        parse(reader);
    }
    public String getAppId() {
        return mAppId;
    }

    public String getCleanPhrase() {
        return mCleanPhrase;
    }

    public long getCreateTsMillis() {
        return mCreateTsMillis;
    }

    /**
     * Returns the clean phrase, which is null for folders built with the id-and-phrase
     * constructor.
     */
    public String getDisplayedName()
    {
        return mCleanPhrase;
    }

    public String getGsFolderId() {
        return mGsFolderId;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public String getSsoId() {
        return mSsoId;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    @Override
    public int hashCode() {
        return HashEq.hashObjects(mActive,mPhrase,mCleanPhrase,mAppId,mSsoId,mGsFolderId,mUniqueId,mCreateTsMillis);
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        TMGSTopicFolder that = (TMGSTopicFolder) obj;

        if (mActive != that.mActive) return false;
        if (mUniqueId != that.mUniqueId) return false;
        if (mCreateTsMillis != that.mCreateTsMillis) return false;
        if (!HashEq.equals(mPhrase,that.mPhrase)) return false;
        if (!HashEq.equals(mCleanPhrase,that.mCleanPhrase)) return false;
        if (!HashEq.equals(mAppId,that.mAppId)) return false;
        if (!HashEq.equals(mSsoId,that.mSsoId)) return false;
        return HashEq.equals(mGsFolderId,that.mGsFolderId);

    }

    /**
     * Reads exactly one JSON object. A null value sets strings to null, the creation time to 0 and
     * the active flag to true. Unknown keys with values are skipped. The branches leave a null
     * token unread, and the final nextNull consumes it for known and unknown keys alike.
     */
    public void parse(JsonReader reader) throws IOException
    {
        reader.beginObject();

        while(reader.hasNext())
        {
            String name = reader.nextName();
            // Peeked once before any branch reads the value, so the check still describes the
            // token that the final nextNull consumes.
            boolean isNull = reader.peek()==JsonToken.NULL;
            if(name.equals(K_GS_FOLDER_ID))
            {
                mGsFolderId = reader.peek()==JsonToken.NULL?null:reader.nextString();
                // String.hashCode is an int widened to long, so the id may be negative and
                // different folder ids can collide. A null id leaves mUniqueId unchanged.
                if(mGsFolderId != null)
                    mUniqueId = mGsFolderId.hashCode();
            }
            else if(name.equals(K_APP_ID))
                mAppId = isNull?null:reader.nextString();
            else if(name.equals(K_SSO_ID))
                mSsoId = isNull?null:reader.nextString();
            else if(name.equals(K_PHRASE))
                mPhrase = isNull?null:reader.nextString();
            else if(name.equals(K_CLEAN_PHRASE))
                mCleanPhrase = isNull?null:reader.nextString();
            else if(name.equals(K_ACTIVE))
                mActive = isNull || reader.nextBoolean();
            else if(name.equals(K_CREATED))
                mCreateTsMillis = isNull?0:reader.nextLong();
            else if(!isNull)
                reader.skipValue();


            if(isNull)
                reader.nextNull();
        }
        reader.endObject();
    }

    /**
     * Alters equals and hashCode, so a folder held in a hash-based collection must be removed
     * before this is called and re-added after.
     */
    public void setActive(boolean active)
    {
        mActive = active;
    }
}
