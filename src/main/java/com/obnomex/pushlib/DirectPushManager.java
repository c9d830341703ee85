/*
 * Keeps this device's list of push channels and its subscription choices, and syncs them with a
 * push server through HTTP GET requests. The server's channel list JSON is cached in a private
 * shared preferences store and parsed lazily into PushChannel objects. Each channel's local choice
 * lives in its own boolean preference, which is seeded from the server value only when absent.
 * init creates the single instance, or replaces it when the server URL changes, and starts a sync.
 * SyncChannelsTask fetches the list and then sends every locally subscribed id in one bulk
 * request. Both tasks post EV_PUSH_CHANNELS_UPDATE when they finish, and push-disabled events
 * trigger delayed retries.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPushManager implements EvReceiver
{
    /**
     * Posted with the current channel list after every SyncChannelsTask or BulkSubscribeTask
     * finishes, whether or not it succeeded.
     */
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";
    /**
     * Set only by init; get returns null until init has run successfully at least once.
     */
    protected static DirectPushManager singleton;

    protected String baseUrl;
    /**
     * Parsed channel list and its index by id; both are replaced together under the instance lock
     * by getCurrChannelList and setCurrChannelList.
     */
    protected List<PushChannel> mCurrChannels;
    protected Map<String, PushChannel> mCurrChannelsById;

    /**
     * Remaining automatic push-enable retries; uiEvent decrements it and nothing resets it, so at
     * most five retries are scheduled per instance.
     */
    protected int pushEnableTrialsLeft = 5;

    protected DirectPushManager(String baseUrl)
    {
        this.baseUrl = baseUrl.replace("/mobile", "");
    }

    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String lang)
    {
        // Without an opcode the server returns the channel list with this device's subscription
        // flags; lang is added only when non-null.
        String req = baseUrl + "/directpush/puchannel?appid="+appId;
        req+= "&udid="+udid;

        if (lang != null)
            req += "&lang="+lang;
        return req;
    }


    protected String getSubscribeUrl(String appId, String udid, boolean subscribe, String channelId)
    {
        String req = baseUrl + "/directpush/puchannel?appid="+appId;
        req+= "&udid="+udid;
        req+= subscribe ? "&opcode=subscribe" : "&opcode=unsubscribe";
        req+= "&channel="+channelId;
        return req;
    }

    /**
     * channelIds is a comma-separated id list such as "a,c"; an empty string still sends the
     * request with an empty channel parameter.
     */
    protected String getBulkSubscribeUrl(String appId, String udid, String channelIds)
    {
        String req = baseUrl + "/directpush/puchannel?appid="+appId;
        req+= "&udid="+udid;
        req+="&opcode=bulksubscribe";
        req+= "&channel="+channelIds;
        return req;
    }

    /**
     * Each array element is read as a string and parsed again, so an element may be either a JSON
     * object or a string holding one. "id" and "name" are required, and a missing one throws,
     * failing the whole list; "subscribed" defaults to false. Each PushChannel constructed here
     * seeds its preference if none exists.
     */
    protected List<PushChannel> parsePushChannelList(String json) throws JSONException
    {
        ArrayList<PushChannel> chs = new ArrayList<PushChannel>();

        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject jo = new JSONObject(arr.getString(i));

            PushChannel pushChannel = new PushChannel(jo.getString("id"),jo.getString("name"),jo.optBoolean("subscribed", false));
            chs.add(pushChannel);
        }
        return chs;

    }

    public static DirectPushManager get()
    {
        return singleton;
    }

    /**
     * Always returns true; any exception, such as a missing main JSON or push server URL, is
     * swallowed and leaves the previous singleton in place.
     */
    public static boolean init(AppState appState)
    {
        try
        {
            String pushServerUrl = appState.getMainJSON().getPushServerUrl();

            boolean sync = false;
            // A new instance is made when none exists or the stripped URL differs, and it is
            // registered for push state events; the new instance has no loaded list, so a sync is
            // forced.
            if (singleton == null || !singleton.baseUrl.equals(pushServerUrl.replace("/mobile", "")))
            {
                singleton = new DirectPushManager(pushServerUrl);
                EV.register("evPushStateUpdated", singleton);

                sync = true;
            }

            // A reused instance also syncs on first run, when no channel list has been cached yet.
            sync |= !getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE);
            PushService.startService(App.get());

            if(sync)
                singleton.requestSync();

        }
        catch (Throwable t) {
        }
        return true;
    }

    /**
     * On first call this parses the cached response; the default "[]" yields an empty list. If
     * parsing fails, an empty list and map are used. The returned list is the live field, so
     * callers see later additions such as placeholders from requestSubcribeToChannel.
     */
    public synchronized List<PushChannel> getCurrChannelList()
    {
        try
        {
            if (mCurrChannels == null)
            {
                SharedPreferences prefs = getPrefs();
                String chList = prefs.getString(PREF_LAST_CHANNELS_RESPONSE, "[]");
                mCurrChannels = parsePushChannelList(chList);
                mCurrChannelsById = new HashMap<String, PushChannel>();
                for (PushChannel ch: mCurrChannels)
                    mCurrChannelsById.put(ch.getId(), ch);
            }
        }
        catch (Throwable t) { }

        if (mCurrChannels == null)
        {
            mCurrChannels = new ArrayList<PushChannel>();
            mCurrChannelsById = new HashMap<String, PushChannel>();
        }

        return mCurrChannels;
    }

    /**
     * The parse runs before any field changes, so malformed JSON leaves the old list, the map and
     * the cached string untouched. The raw string is cached only after a successful parse.
     */
    private synchronized void setCurrChannelList(String channelListStr)
    {
        try
        {
            mCurrChannels = parsePushChannelList(channelListStr);
            mCurrChannelsById = new HashMap<String, PushChannel>();
            for (PushChannel ch: mCurrChannels)
            {
                ch.savePrefEntryIfNeeded();
                mCurrChannelsById.put(ch.getId(), ch);
            }
            editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, channelListStr).commit();
        }
        catch (Throwable t) { }
    }

    /**
     * Stores the choice in the channel's preference and then runs a full sync, which sends all
     * locally subscribed ids to the server. It expects the id map to exist already, which means
     * getCurrChannelList or a sync must have run first. Unknown ids get a local placeholder that
     * is added to both collections.
     */
    public void requestSubcribeToChannel(String channelId, boolean subscribe)
    {
        PushChannel ch = mCurrChannelsById.get(channelId);
        if (ch == null)
        {
            ch = new PushChannel(channelId);
            mCurrChannels.add(ch);
            mCurrChannelsById.put(channelId, ch);
        }

        ch.setSubscribed(subscribe);

        requestSync();
    }

    /**
     * Sends the ids as one bulk subscribe request on the P4P executor. BulkSubscribeTask then
     * reloads the list and overwrites every local choice with the server's flag.
     */
    public void requestExclusiveSubcribeToChannels(String... channelIds)
    {
        new BulkSubscribeTask(channelIds).executeOnP4PExecutor();
    }

    /**
     * Linear search by id. An unknown id returns a new placeholder that is not stored, but its
     * constructor still seeds a true preference for that id.
     */
    public PushChannel getChannel(String id)
    {
        List<PushChannel> channels = getCurrChannelList();
        for (int i = 0; i < channels.size(); i++)
        {
            PushChannel pushChannel = channels.get(i);
            if (pushChannel.getId().equals(id))
                return pushChannel;
        }

        return new PushChannel(id);
    }


    /**
     * Reads the stored choice without needing an instance; an id with no entry reports false.
     */
    public static boolean getChannelSubscribeStatusSaved(String id)
    {
        String prefId = PREF_CHANNEL_PREFFIX + id;
        SharedPreferences prefs = getPrefs();

        return prefs.getBoolean(prefId, false);
    }

    //keeps value only if not already exists
    public static void setDafaultSubscribeStatus(String id, boolean status)
    {
        String prefId = PREF_CHANNEL_PREFFIX + id;
        SharedPreferences prefs = getPrefs();

        if (!prefs.contains(prefId))
            editPrefs().putBoolean(prefId, status).commit();
    }

    /**
     * The handler is registered before the task starts, so it also receives the post from this
     * sync.
     */
    public List<PushChannel> requestSync(EvReceiver evHandler)
    {
        if (evHandler != null)
            EV.register(EV_PUSH_CHANNELS_UPDATE, evHandler);

        return requestSync();
    }

    /**
     * Returns the list as it is cached now, not the synced one; the fresh list arrives later
     * through EV_PUSH_CHANNELS_UPDATE. Returns null when the app has no state yet or when starting
     * the task throws.
     */
    public List<PushChannel> requestSync()
    {
        List<PushChannel> ret = null;
        try
        {
            if (App.get().getState() == null)
                return null;
            SyncChannelsTask t = new SyncChannelsTask();
            t.executeOnP4PExecutor();

            ret = getCurrChannelList();
        }
        catch (Throwable t) { }
        return ret;

    }

    /**
     * Pairs the server's flag, fixed at construction, with the local choice stored under
     * PREF_CHANNEL_PREFFIX plus id. The class is non-static, so each channel belongs to a manager
     * instance.
     */
    public class PushChannel
    {
        protected String id, name;
        protected boolean subscribedOnServer;
        protected boolean local = false;
        protected String prefId;

        public PushChannel(String id, String name, boolean subscribed)
        {
            this.id = id;
            this.prefId = PREF_CHANNEL_PREFFIX + id;
            this.name = name;
            this.subscribedOnServer = subscribed;

            savePrefEntryIfNeeded();
        }
        /* creates local entry with id only... still unsynced*/
        public PushChannel(String id)
        {
            this.id = id;
            this.prefId = PREF_CHANNEL_PREFFIX + id;
            this.name = null;
            this.local = true;
            this.subscribedOnServer = true;

            savePrefEntryIfNeeded();
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        protected String getPrefId()
        {
            return prefId;
        }

        /**
         * Reads the preference on every call rather than caching it, so changes made through
         * setSubscribed or setDafaultSubscribeStatus show immediately; a missing entry gives
         * false.
         */
        public synchronized boolean isSubscribed()
        {
            return getPrefs().getBoolean(getPrefId(), false);
        }

        public boolean isSubscribedOnServer()
        {
            return subscribedOnServer;
        }

        /**
         * True when the local choice matches the server flag; for example, a server value of false
         * with a stored true is unsynced.
         */
        public boolean isSynced()
        {
            return (isSubscribedOnServer() == isSubscribed());
        }

        /**
         * Only seeds a missing entry, so a stored user choice is never overwritten by a later
         * server value here.
         */
        public void savePrefEntryIfNeeded()
        {
            if (!getPrefs().contains(getPrefId()))
                editPrefs().putBoolean(getPrefId(), subscribedOnServer).commit();
        }

        public void setSubscribed(boolean subscribed)
        {
            editPrefs().putBoolean(getPrefId(), subscribed).commit();
        }


    }

    class BulkSubscribeTask extends P4PSimpleAsyncTask
    {
        protected String channelIds;

        public BulkSubscribeTask(String... channelIds)
        {
            // Joins the ids with commas, skipping null or empty ids except the last, which is
            // always appended; for example ("a","","b") gives "a,b", and an empty array gives "".
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < channelIds.length - 1; i++)
            {
                if(channelIds[i] != null && channelIds[i].length() > 0)
                {
                    b.append(channelIds[i]);
                    b.append(',');
                }
            }
            if (channelIds.length > 0)//last without comma
                b.append(channelIds[channelIds.length - 1]);
            this.channelIds = b.toString();
        }

        @Override
        protected Boolean doInBackground()
        {
            try
            {
                String appId = C.get.getApplicationId();
                String udid = Settings.get().getUDID();
                String lang = App.get().getTextsLanguage();

                String url = getBulkSubscribeUrl(appId, udid, channelIds);
                HttpHelper.Response<String> resp = HttpHelper.RequestGet(url);
                if (resp.httpOK())
                {
                    String reqUrl = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);
                    HttpHelper.Response<String> resp2 = HttpHelper.RequestGet(reqUrl);
                    if (resp2.httpOK())
                    {
                        String respBody = resp2.getContent();
                        setCurrChannelList(respBody);
                        List<PushChannel> list = getCurrChannelList();
                        for (PushChannel pushch : list) {
                            pushch.setSubscribed(pushch.isSubscribedOnServer());
                        }
                        return true;
                    }

                }
            }
            catch (Exception e)
            {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());

        }
    }

    /**
     * Refreshes the list and then reports local choices to the server. If the list fetch fails, it
     * continues with the cached list. Every locally subscribed id, for example a and c out of a, b
     * and c, is sent as "a,c" in one bulk request. When nothing is subscribed, the request is sent
     * with an empty list. The task returns true only when that bulk request returns OK.
     */
    class SyncChannelsTask extends P4PSimpleAsyncTask {

        @Override
        protected Boolean doInBackground()
        {
            String appId = C.get.getApplicationId();
            String udid = Settings.get().getUDID();
            String lang = App.get().getTextsLanguage();
            String requestUrl = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);
            StringBuilder buildSubscribedChannelIds = new StringBuilder();
            try
            {
                HttpHelper.Response<String> resp = HttpHelper.RequestGet(requestUrl);
                if (resp.httpOK())
                {
                    String respBody = resp.getContent();
                    setCurrChannelList(respBody);
                }
                List<PushChannel> channels = getCurrChannelList();
                for(int i=0;i<channels.size();i++) {
                    PushChannel pushChannel = channels.get(i);
                    boolean subcribed = pushChannel.isSubscribed();
                    if(subcribed){
                        buildSubscribedChannelIds.append(pushChannel.getId());
                        buildSubscribedChannelIds.append(',');
                    }
                }
                // Drops the trailing comma left by the loop, so "a,c," becomes "a,c".
                if(buildSubscribedChannelIds.length()>0)
                    buildSubscribedChannelIds.deleteCharAt(buildSubscribedChannelIds.length()-1);

                String userChannelIdsToRegisterServer = buildSubscribedChannelIds.toString();
                String url = getBulkSubscribeUrl(appId, udid, userChannelIdsToRegisterServer);
                HttpHelper.Response<String> resp2= HttpHelper.RequestGet(url);
                if(resp2.httpOK()){
                    return true;
                }
            }
            catch (Exception e)
            {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            EV.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());

        }
    }

    @Override
    public boolean uiEvent(String eventName, Object data)
    {
        if (eventName.equals("evPushStateUpdated"))
        {
            boolean isEnabled = (Boolean)data;
            // retry enabling push a limited number of times
            if (!isEnabled && pushEnableTrialsLeft > 0)
            {
                pushEnableTrialsLeft--;
                App.get().getP4PTaskExecutor().schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            PushManager.get().setPushState(true);
                        }
                        catch (Throwable t) { }
                    }
                }, 5, TimeUnit.MINUTES);
                return true;
            }
        }
        return false;

    }

    /**
     * Name of the private preferences store, the key for the cached raw channel list JSON, and the
     * prefix for per-channel booleans, so channel 42 is stored under "prefChannelSubscribed-42".
     */
    public static final String PREF_STORE = "prefStoreDirectPushManager";
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";
    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";





    /**
     * Depends on App.get() returning the application, so none of the preference access works
     * before the app is set up.
     */
    private static SharedPreferences getPrefs()
    {
        return App.get().getSharedPreferences(PREF_STORE, Activity.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor; callers write with commit, which persists synchronously.
     */
    private static SharedPreferences.Editor editPrefs()
    {
        return getPrefs().edit();
    }

    public static final String TAG = "DirectPushManager";
    public static final boolean DBG = false;

}
