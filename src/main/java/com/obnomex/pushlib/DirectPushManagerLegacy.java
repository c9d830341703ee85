/*
 * Keeps this device's push channel list and subscription choices in step with a push server, using
 * one HTTP request per channel change. The server's list JSON is cached in private shared
 * preferences and parsed lazily. Each channel's local choice is a boolean preference seeded from
 * the server value only when absent. init creates or replaces the single instance, switches push
 * on if it is off and may start a sync. After each fetch, SyncChannelsTask sends one SubscribeTask
 * for every channel whose local choice differs from the server. When SubscribeTask succeeds, it
 * records the new server state on the channel. Listeners are told of each finished sync through
 * EV_PUSH_CHANNELS_UPDATE.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPushManagerLegacy implements EvReceiver
{
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    /**
     * Set only by init; get returns null before the first successful init.
     */
    protected static DirectPushManagerLegacy singleton;

    protected String baseUrl;
    protected List<PushChannel> mCurrChannels;

    /**
     * Caps automatic push-enable retries at five per instance, since nothing resets it.
     */
    protected int pushEnableTrialsLeft = 5;

    protected DirectPushManagerLegacy(String baseUrl)
    {
        this.baseUrl = baseUrl.replace("/mobile", "");

    }

    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String lang)
    {
        String req = baseUrl + "/directpush/puchannel?appid="+appId;
        req+= "&udid="+udid;

        if (lang != null)
            req += "&lang="+lang;

        return req;
    }


    /**
     * One channel per request; the opcode is subscribe or unsubscribe depending on the flag.
     */
    protected String getSubscribeUrl(String appId, String udid, boolean subscribe, String channelId)
    {
        String req = baseUrl + "/directpush/puchannel?appid="+appId;
        req+= "&udid="+udid;
        req+= subscribe ? "&opcode=subscribe" : "&opcode=unsubscribe";
        req+= "&channel="+channelId;
        return req;
    }


    /**
     * Elements are read as strings and parsed again, so each may be an object or a string holding
     * one. A missing "id" or "name" throws and fails the whole list; "subscribed" defaults to
     * false.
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

    public static DirectPushManagerLegacy get()
    {
        return singleton;
    }

    /**
     * Always returns true and swallows any exception, for example a missing push server URL, which
     * leaves the previous singleton in place.
     */
    public static boolean init(AppState appState)
    {
        try
        {
            String pushServerUrl = appState.getMainJSON().getPushServerUrl();

            boolean sync = false;
            if (singleton == null || !singleton.baseUrl.equals(pushServerUrl.replace("/mobile", "")))
            {
                singleton = new DirectPushManagerLegacy(pushServerUrl);
                EV.register("evPushStateUpdated", singleton);

                sync = true;
            }

            // Also forces a sync when no channel list has been cached yet, even if the instance
            // was reused.
            sync |= !getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE);

            PushService.startService(App.get());

            // Push is switched on whenever it is currently off; if it then reports disabled,
            // uiEvent schedules the retries.
            if (!PushManager.get().getCurrentPushState())
                PushManager.get().setPushState(true);

            if(sync)
                singleton.requestSync();

        }
        catch (Throwable t) {
        }
        return true;
    }

    /**
     * Lazily parses the cached response, where the default "[]" gives an empty list, and falls
     * back to an empty list if parsing fails. The live field is returned, not a copy.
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
            }
        }
        catch (Throwable t) { }

        if (mCurrChannels == null)
            mCurrChannels = new ArrayList<PushChannel>();

        return mCurrChannels;
    }

    /**
     * mCurrChannels is assigned only after a successful parse, so bad JSON keeps the old list and
     * cached string. The raw string is stored only once it has parsed.
     */
    private synchronized void setCurrChannelList(String channelListStr)
    {

        try
        {
            mCurrChannels = parsePushChannelList(channelListStr);
            for (PushChannel ch: mCurrChannels)
            {
                ch.savePrefEntryIfNeeded();
            }
            editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, channelListStr).commit();
        }
        catch (Throwable t) { }
    }

    /**
     * Sends a single subscribe or unsubscribe request in the background and leaves the local
     * preference as it is. The flag travels as "1" or "0" because the task only takes strings.
     */
    public void requestSubcribeToChannel(String channelId, boolean subscribe)
    {
        String appId = C.get.getApplicationId();
        String udid = Settings.get().getUDID();
        SubscribeTask t = new SubscribeTask();
        t.executeOnP4PExecutor(new String[]{appId, udid, subscribe ? "1" : "0", channelId});

    }

    /**
     * A linear search. An unknown id returns a new, unstored placeholder whose constructor seeds a
     * true preference.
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
     * The handler is registered before the sync starts, so it also receives this sync's update.
     */
    public List<PushChannel> requestSync(EvReceiver evHandler)
    {
        if (evHandler != null)
            EV.register(EV_PUSH_CHANNELS_UPDATE, evHandler);

        return requestSync();
    }

    /**
     * The URL is built on the calling thread and passed to the task. The return value is the list
     * as currently cached, or null when the app has no state or setup throws; fresh data comes
     * later through the event.
     */
    public List<PushChannel> requestSync()
    {
        List<PushChannel> ret = null;
        try
        {
            if (App.get().getState() == null)
                return null;

            String appId = C.get.getApplicationId();
            String udid = Settings.get().getUDID();
            String lang = App.get().getTextsLanguage();
            String url = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);
            SyncChannelsTask t = new SyncChannelsTask();

            t.executeOnP4PExecutor(new String[]{url});

            ret = getCurrChannelList();
        }
        catch (Throwable t) { }
        return ret;

    }

    /**
     * Pairs the server flag, set at construction or by a successful SubscribeTask, with the local
     * choice stored under PREF_CHANNEL_PREFFIX plus id.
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
         * Reads the preference on each call, giving false when no entry exists.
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
         * False when the local choice and the server flag differ; SyncChannelsTask sends a request
         * for each such channel.
         */
        public boolean isSynced()
        {
            return (isSubscribedOnServer() == isSubscribed());
        }

        /**
         * Only writes when no entry exists, so later server values never overwrite a stored choice
         * here.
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

    /**
     * Expects params in the order appId, udid, "1" or "0", channel id. doInBackground stores the
     * id and flag in fields so onPostExecute can apply them.
     */
    class SubscribeTask extends P4PAsyncTask<String, Void, Boolean>
    {
        protected String channelId;
        protected boolean subscribed;

        @Override
        protected Boolean doInBackground(String... params)
        {
            String appId = params[0];
            String udid = params[1];
            boolean subscribe  = (subscribed = params[2].equals("1"));
            String channel = (channelId = params[3]);
            String url = getSubscribeUrl(appId, udid,subscribe,channel);

            try
            {
                HttpHelper.Response<String> resp = HttpHelper.RequestGet(url);
                if (resp.httpOK())
                {
                    String respBody = resp.getContent();
                    JSONObject json = new JSONObject(respBody);
                    // Success needs the response JSON's "errorCode" to equal "OK" in any case; a
                    // missing key throws and gives false.
                    if(json.getString("errorCode").equalsIgnoreCase("OK"))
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
            // On success, the channel found by id takes the sent flag as its server state and is
            // no longer local. If the id is not in the current list, getChannel returns a fresh
            // object and the update is not kept.
            if (result)
            {
                PushChannel ch = getChannel(channelId);
                if (ch != null)
                {
                    synchronized(ch)
                    {
                        ch.subscribedOnServer = subscribed;
                        ch.local = false;
                    }
                }
            }
        }
    }

    /**
     * params[0] is the list URL. The task returns true whenever no exception occurs, even if the
     * response was not OK, in which case the cached list is left unchanged.
     */
    class SyncChannelsTask extends P4PAsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params)
        {

            String url = params[0];
            try
            {
                HttpHelper.Response<String> resp = HttpHelper.RequestGet(url);
                if (resp.httpOK())
                {
                    String respBody = resp.getContent();
                    setCurrChannelList(respBody);

                    List<PushChannel> list = getCurrChannelList();
                    for (int i = 0; i < list.size(); i++) {
                        PushChannel ch = list.get(i);
                        // For each channel where local and server disagree, a SubscribeTask sends
                        // the local choice; for example, a channel that is subscribed on the
                        // server but stored as false gets an unsubscribe request.
                        if (!ch.isSynced())
                            requestSubcribeToChannel(ch.getId(), ch.isSubscribed());//send local state to the server where it differs
                    }
                }
                return true;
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
     * These store and key names are the same strings DirectPushManager uses, so both classes read
     * and write the same cached list and per-channel choices.
     */
    public static final String PREF_STORE = "prefStoreDirectPushManager";
    public static final String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";
    public static final String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    public static final String TAG = "DirectPushManagerLegacy";
    public static final boolean DBG = false;

    private static SharedPreferences getPrefs()
    {
        return App.get().getSharedPreferences(PREF_STORE, Activity.MODE_PRIVATE);
    }

    /**
     * Each call makes a new editor, and callers commit synchronously.
     */
    private static SharedPreferences.Editor editPrefs()
    {
        return getPrefs().edit();
    }
}
