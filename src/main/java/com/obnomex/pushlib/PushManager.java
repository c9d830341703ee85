/*
 * Keeps the device's push registration token and the user's push on/off choice in encrypted
 * storage inherited from CryptedStorage, each under its own integer slot. init creates the
 * process-wide instance and loads it; load falls back to data from the older storage when its own
 * storage fails, and reads an empty stored token back as null. registerForPushes,
 * getCurrentPushState and setPushState each start a background thread that sends a GET with an
 * opcode query to the push server URL from the app's main JSON. Each changes fields and calls save
 * only when the JSON reply has errorCode "OK". State changes are announced through EV events and
 * an optional PushStateListener, both called on that worker thread.
 */
package com.obnomex.pushlib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends CryptedStorage {
	
	/**
	 * Passed to requestPermissions so the permission result delivered to the activity can be
	 * matched to this request.
	 */
	public static final int POST_NOTIFICATIONS_REQUEST_CODE = 192837;
	/**
	 * Volatile because worker threads write it while callers read it through
	 * getCurrentPushStateSaved and the getCurrentPushState return value.
	 */
	private volatile boolean pushState;
	/**
	 * Null means not registered, which is what isActive tests; it is persisted as an empty string.
	 */
	private String registrationToken;

	/**
	 * Slot keys used by both load and save; a value is only read back if both sides use the same
	 * id.
	 */
	private final static int PUSH_STATE_SET_ID = 1;
	private final static int PUSH_REGISTRATION_ID_SET_ID = 2;

	protected final static String TAG = "GCMPushManager";
	
	
	//-----------------------------BEGIN SINGLETON-------------------------------------------------
	private static PushManager singleton = null;

	/**
	 * Returns null until init has run.
	 */
	public static PushManager get() {
		return singleton;
	}

	/**
	 * Replaces any earlier instance and returns the load result. The instance stays set even when
	 * load fails, with a null token and pushState false.
	 */
	public static boolean init(String backupdir,
			byte[] encryptionKey) {
		singleton = new PushManager(backupdir, encryptionKey);
		return singleton.load();
	}
	
	protected PushManager(String backupdir, byte[] encryptionKey) {
		super(backupdir, encryptionKey);
	}
	//-----------------------------END SINGLETON-------------------------------------------------

	public boolean areNotificationsEnabled()
	{
		return NotificationManagerCompat.from(App.get()).areNotificationsEnabled();
	}

	public boolean getCurrentPushState() {
		return getCurrentPushState(null);
	}
	
	/**
	 * Reads only the in-memory value and starts no request.
	 */
	public boolean getCurrentPushStateSaved()
	{
		return pushState;
	}
	
	public boolean isActive(){
		return (this.registrationToken!=null);
	}
	
	@Override
	public synchronized boolean load(){
		boolean ok = super.load();
		if (!ok) {
			// fall back to the storage of the old push manager
			ok = loadFrom(DataMigration20160914.get().loadOldPushManagerCryptedStorage());
		}
		if (ok) {
			// save writes "" for a null token, so an empty string is turned back into null here.
			registrationToken = getString(PUSH_REGISTRATION_ID_SET_ID, null);
			if (registrationToken != null && registrationToken.length() == 0) {
				registrationToken = null;
			}

			// Defaults to on when nothing was stored.
			pushState = getBool(PUSH_STATE_SET_ID, true);
			return true;
		}

		return false;
	}
	
	public void registerForPushes(final String id) {
		Thread t = new Thread(new Runnable() {

			public void run() {
				try {
					// Without a configured push server URL the thread ends quietly and the token
					// stays unchanged.
					if(App.get()==null||App.get().getState()==null||App.get().getState().getMainJSON()==null
							||App.get().getState().getMainJSON().getPushServerUrl()==null||App.get().getState().getMainJSON().getPushServerUrl().length()==0){
						return;
					}
					String newsstand = (C.get.NEWSSTAND?"1":"0");
					String appid = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8");
					
					// Example query: opcode=register&token=<encoded id>&appid=<encoded app
					// id>&newsstand=0.
					String opcode = "opcode=register&token="+URLEncoder.encode(id)+"&appid="+appid+"&newsstand="+newsstand;
					HttpHelper.Response<String> response = HttpHelper.RequestGet(App.get().getState().getMainJSON()
							.getPushServerUrl()
							+ "?" + opcode);
					if (response.commStatusOk()) {
						String res = response.getContent();
						JSONObject resJson = new JSONObject(res);
						// The token is kept only after the server confirms; a failed request or
						// any exception leaves the previous token in place.
						if(resJson.getString("errorCode").equalsIgnoreCase("OK")){
							registrationToken = id;
							save();
						}
					}
				} catch (Exception e) {
				}
			}

		});
		t.start();
	}

	public void requestNotificationsPermission(Activity activity)
	{
		if (activity != null)
		{
			// The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
			// send no request.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				{
					activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, POST_NOTIFICATIONS_REQUEST_CODE);
				}
			}
		}
	}

	@Override
	public synchronized boolean save() {
		try {
			if(registrationToken == null){
				setString(PUSH_REGISTRATION_ID_SET_ID, "");
			} else {
				setString(PUSH_REGISTRATION_ID_SET_ID, registrationToken);
			}
			
			setBool(PUSH_STATE_SET_ID, pushState);
			
			// Any Throwable from the setters or the storage write makes this return false.
			return super.save();
		} catch (Throwable t) {
		}
		return false;
	}

	public void setPushState(boolean state) {
		setPushState(state, null);
	}
	
	/**
	 * Returns the stored value at once, before the thread has finished; the server's answer
	 * arrives later through evPushStateUpdated and the callback.
	 */
	public boolean getCurrentPushState(final PushStateListener callback) {
		Thread t = new Thread(new Runnable() {

			public void run() {
				try {
					if(App.get()==null||App.get().getState()==null||App.get().getState().getMainJSON()==null
							||App.get().getState().getMainJSON().getPushServerUrl()==null||App.get().getState().getMainJSON().getPushServerUrl().length()==0){
						return;
					}
					String newsstand = (C.get.NEWSSTAND?"1":"0");
					String appid = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8");
					
					String opcode = "opcode=getpushstate&appid="+appid+"&newsstand="+newsstand;
					HttpHelper.Response<String> response = HttpHelper.RequestGet(App.get().getState().getMainJSON()
							.getPushServerUrl()
							+ "?" + opcode);
					if (response.commStatusOk()) {
						String res = response.getContent();
						JSONObject resJson = new JSONObject(res);
						if(resJson.getString("errorCode").equalsIgnoreCase("OK")){
							
							// Any value other than "true" (case-insensitive) is taken as off.
							pushState = resJson.getString("state").equalsIgnoreCase("true");
							save();
                            
							EV.post("evPushStateUpdated", new Boolean(pushState));
							if(callback!=null){
								callback.pushStateChanged(pushState);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getCurrentPushState FAILED", e);
				}
			}

		});
		t.start();
		return pushState;
	}
	
	public interface PushStateListener {
		public void pushStateChanged(boolean on);
	}
	
	public void setPushState(final boolean state, final PushStateListener callback) {
		Thread t = new Thread(new Runnable() {

			public void run() {
				try {
					if(App.get()==null||App.get().getState()==null||App.get().getState().getMainJSON()==null
							||App.get().getState().getMainJSON().getPushServerUrl()==null||App.get().getState().getMainJSON().getPushServerUrl().length()==0){
						return;
					}
					String newsstand = (C.get.NEWSSTAND?"1":"0");
					String appid = URLEncoder.encode(C.get.getCompanyAppId(), "utf-8");
					
					// Sends setpushstateon or setpushstateoff depending on the requested state.
					String opcode = "opcode="+(state?"setpushstateon":"setpushstateoff")+"&appid="+appid+"&newsstand="+newsstand;
					HttpHelper.Response<String> response = HttpHelper.RequestGet(App.get().getState().getMainJSON()
							.getPushServerUrl()
							+ "?" + opcode);
					if (response.commStatusOk()) {
						String res = response.getContent();
						JSONObject resJson = new JSONObject(res);
						if(resJson.getString("errorCode").equalsIgnoreCase("OK")){
							
							// The local state changes only after the server confirms it.
							pushState = state;
							save();
							EV.post("evPushStateSaved", new Boolean(pushState));
							if(callback!=null){
								callback.pushStateChanged(pushState);
							}
							return;
						}
					}
				} catch (Exception e) {
				}
				
				
				// Posted on a failed request, a non-OK errorCode or an exception, carrying the
				// unchanged state; it is not posted when the URL is missing, because that path
				// returns earlier.
				EV.post("evPushStateSaveFailed", new Boolean(pushState));
			}

		});
		t.start();
	}
	

}
