/*
 * Tracks device connectivity through a single process-wide instance. init stores the application
 * context and creates the instance, which registers itself for connectivity-change broadcasts and
 * starts with DefaultNetworkPolicy. Each broadcast is reduced to a coarse NETWORK value and posted
 * on the EV bus under EV_NETWORK_STATUS_UPDATE, except for transitional disconnected states.
 * Callers can ask for the current network, for the kinds of network the device has, or whether the
 * current network passes the active NetworkPolicy for general requests or downloads. init must run
 * before get or any instance method, because the constructor and cm() read the static application
 * context.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;

import java.util.HashSet;
import java.util.Set;

public class NetworkMonitor extends BroadcastReceiver {
    private static final String TAG="NetworkMonitor";
    /**
     * Event key under which every status update is posted; the payload is a NETWORK value.
     */
    public static final String EV_NETWORK_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";

    /**
     * Set once by init. It stays null until then, so get() returns null before init.
     */
    private static NetworkMonitor mInstance;
    private static Context mAppContext;
    /**
     * Never null after construction, because setPolicy swaps a null argument for the default
     * policy.
     */
    protected NetworkPolicy mPolicy;

    protected NetworkMonitor() {
        super();

        // Relies on mAppContext already being set, which is why only init creates instances.
        // Registering on the application context keeps the receiver alive independently of any
        // Activity.
        mAppContext.registerReceiver(this, getBroadcastIntentFilter());
        mPolicy = new DefaultNetworkPolicy();
    }

    public static NetworkMonitor get() {
        return mInstance;
    }

    private IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * A missing or disconnected NetworkInfo gives NONE. A connected network of an unlisted type,
     * such as a VPN, gives OTHER.
     */
    private NETWORK getNetworkShortStatus(NetworkInfo ni) {
        NETWORK res = NETWORK.NONE;
        if(ni!=null&&ni.isConnected())
        {
            if(ni.getType()==ConnectivityManager.TYPE_ETHERNET)
            {
                res = NETWORK.ETHERNET;
            }
            else if(ni.getType()==ConnectivityManager.TYPE_WIFI)
            {
                res = NETWORK.WIFI;
            }
            else if(ni.getType()==ConnectivityManager.TYPE_BLUETOOTH)
            {
                res = NETWORK.BLUETOOTH;
            }
            else if(ni.getType()==ConnectivityManager.TYPE_MOBILE)
            {
                res = NETWORK.MOBILE;
            }
            else
            {
                res = NETWORK.OTHER;
            }
        }
        return res;
    }

    /**
     * Idempotent: later calls keep the first application context and the first instance.
     */
    public static void init(Context context) {
        if(mAppContext==null)
        {
            mAppContext=context.getApplicationContext();
        }
        if(mInstance==null)
        {
            mInstance = new NetworkMonitor();
        }
    }

    /**
     * Converts a {@link NETWORK} value to String
     * */
    public static String networkToString(NETWORK network) {
        switch (network) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            case OTHER:
            // OTHER falls through to default, so any value not listed above also maps to "OTHER".
            default:
                return "OTHER";
        }
    }

    protected ConnectivityManager cm() {
        return (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Reads the current state on demand and posts it, without waiting for a broadcast.
     */
    public void fireNetworkStatusUpdate() {
        EV.post(EV_NETWORK_STATUS_UPDATE, getActiveNetwork());
    }

    public NETWORK getActiveNetwork() {

        ConnectivityManager connectivityManager = cm();
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        return getNetworkShortStatus(ni);
    }

    /**
     * Returns the set of network types this device supports. Mobile is also added when the
     * telephony service reports a GSM or CDMA phone.
     * */
    public Set<NETWORK> getDeviceNetworkCapabilities() {
        ConnectivityManager connectivityManager = cm();

        Set<NETWORK> networks = new HashSet<NETWORK>();
        // Below API 21, it probes each legacy type. A non-null NetworkInfo means that interface
        // exists on the device, whether or not it is connected.
        if (Build.VERSION.SDK_INT < 21) {
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                networks.add(NETWORK.MOBILE);
            }

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                networks.add(NETWORK.WIFI);
            }

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null) {
                networks.add(NETWORK.ETHERNET);
            }

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH) != null) {
                networks.add(NETWORK.BLUETOOTH);
            }

            // OTHER is added only when no known type was found but some network is active.
            if(networks.isEmpty()){
                if(connectivityManager.getActiveNetworkInfo()!= null){
                    networks.add(NETWORK.OTHER);
                }
            }

            //TODO: Other types?
        } else {
            // API >= 21
            Network[] nets = connectivityManager.getAllNetworks();
            // From API 21 on, it reports a kind for every network the system knows, connected or
            // not. With none known, it returns the empty set right away, and the telephony
            // fallback is skipped.
            if (nets == null || nets.length == 0) {
                return networks;
            }

            for (int i = 0; i < nets.length; i++) {
                NetworkInfo ni = connectivityManager.getNetworkInfo(nets[i]);
                int type = ni.getType();

                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        networks.add(NETWORK.MOBILE);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        networks.add(NETWORK.WIFI);
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        networks.add(NETWORK.BLUETOOTH);
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        networks.add(NETWORK.ETHERNET);
                        break;
                    // Any type not matched above, for example VPN, counts as OTHER.
                    default:
                        networks.add(NETWORK.OTHER);
                        break;
                }
            }

        }

        // Fallback: a GSM or CDMA phone counts as having MOBILE even when no mobile network is
        // currently listed.
        if(!networks.contains(NETWORK.MOBILE)) {
            //check if mobile network.
            try{
                TelephonyManager telephonyManager =  ((TelephonyManager)App.get().getSystemService(Context.TELEPHONY_SERVICE));
                int phoneType = telephonyManager.getPhoneType();
                if(phoneType==TelephonyManager.PHONE_TYPE_CDMA || phoneType==TelephonyManager.PHONE_TYPE_GSM){
                    networks.add(NETWORK.MOBILE);
                }
            }catch(Throwable t){
                //ignore...
            }
        }

        // We currenlty dont support GPS or other communication
        // methods (satellite, NFC, etc)
        // If we want to support those, then we have to add them
        // to this class
        return networks;
    }

    public static enum NETWORK {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    /**
     * Is this network status proper for attemting http requests? </br>* true if this is an undeterminate network status which may be worth the
     * attempt </br>* false if this is like any network with status (NETWORK) = Status.NONe</br>
     */
    public boolean isNetworkActive() {
        //check android ny(os_status : NETWORK) and by NetworkInfo
        NetworkInfo ni = cm().getActiveNetworkInfo();
        // The active NetworkInfo is read once, and both the coarse value and the raw info are
        // given to the policy so it can inspect further details.
        return mPolicy.networkActive(getNetworkShortStatus(ni), ni);
    }

    public boolean isNetworkProperForDownload() {
        //check android ny(os_status : NETWORK) and by NetworkInfo
        NetworkInfo ni = cm().getActiveNetworkInfo();
        return mPolicy.networkProperFordownload(getNetworkShortStatus(ni), ni);
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER - the receiver for connection changes
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onReceive(Context context, Intent intent) {
        NETWORK res = null;
        try {
            // Any other action is only logged. A null action throws, and the outer catch logs it.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = cm();
                //get mobile/wifi status
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                // Skips a transitional state: an active network exists but is not connected, and
                // the broadcast does not report total loss of connectivity. Posting then would
                // announce a drop that is about to be replaced.
                if (ni != null && !ni.isConnected() && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                // do not send the false status.
                {
                    return;
                }

                // Reads the active network again rather than reusing ni.
                res = getActiveNetwork();
                FLog.log(TAG, "NETWORK_STATUS_UPDATE: " + networkToString(res));
                EV.post(EV_NETWORK_STATUS_UPDATE, res);
            } else {
                FLog.log(TAG, "Invalid broadcast received: " + intent.getAction());
            }

        } catch (Throwable throwable) {
            //protection...
            FLog.log(TAG, "Error handling nm broadcast", throwable);
        }
    }

    /**
     * Passing null restores DefaultNetworkPolicy, which keeps mPolicy non-null.
     */
    public void setPolicy(NetworkPolicy policy) {
        if(policy == null) {
            policy = new DefaultNetworkPolicy();
        }
        mPolicy = policy;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERs
    //////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isNetworkActive(Runnable onNoInternet) {
        // Returns at once. When the check fails, onNoInternet is queued to run later on the main
        // thread, whichever thread this is called from.
        boolean res = isNetworkActive();
        if (!res && onNoInternet != null) {
            try {
                final Runnable runnable = onNoInternet;
                new Handler(Looper.getMainLooper()).post(runnable);
            } catch (Throwable t) {
                ;
            }
        }
        return res;
    }

    public boolean isNetworkProperForDownload(Runnable onNoInternet) {
        boolean res = isNetworkProperForDownload();
        if (!res && onNoInternet != null) {
            try {
                final Runnable runnable = onNoInternet;
                new Handler(Looper.getMainLooper()).post(runnable);
            } catch (Throwable t) {
                //protection
            }
        }
        return res;
    }

    /**
     * Decides whether the current network allows general requests and whether it allows downloads.
     * It receives both the coarse NETWORK value and the raw NetworkInfo, which may be null.
     */
    public static interface NetworkPolicy {

        //Returns true if active networking is allowed via the network and networkinfo
        public boolean networkActive(NETWORK network, NetworkInfo info);
        /**
         * Returns true if downloads are allowed on this network.
         */
        public boolean networkProperFordownload(NETWORK network, NetworkInfo info);
    }

    /**
     * Implementation of NetworkPolicy
     */
    class DefaultNetworkPolicy implements NetworkPolicy {
        @Override
        public boolean networkActive(NETWORK network, NetworkInfo info) {
            return (network != NETWORK.NONE);
        }

        @Override
        public boolean networkProperFordownload(NETWORK network, NetworkInfo info) {
            return networkActive(network, info);
        }
    }
}
