/*
 * Single sign-on driven by the SSO section of the app settings: the constructor reads a base URL
 * and endpoint suffixes, and it refuses to build when login or logout is not configured. Login
 * works either through a background POST to a login endpoint or through a web page whose success
 * URL processLoginSuccessUrl parses. Both paths store the app id and SSO id (plus a token, if
 * present) in Settings, reload subscriptions and post evSsoStateChanged. Logout fills the UDID and
 * SSO id into the logout URL template. It clears the stored id when the server answers with both
 * values null. Being logged in simply means Settings holds an SSO id.
 */
package com.obnomex.p4p.sso;

import android.webkit.WebView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSO {

	public static final String TAG = "SSO"; 
	
	public static final String SSOID_PARAM_NAME = "p4pssoId";
	
	/**
	 * Placeholders replaced in the logout suffix; the second one expands to "{p4pssoId}".
	 */
	public static final String LOGOUT_URL_UDID_PARAM_NAME = "{udid}";
	public static final String LOGOUT_URL_SSOID_PARAM_NAME = "{"+SSOID_PARAM_NAME+"}"; 

	
	protected final String mBaseUrl;
	protected final String mSuffixRegister;
	protected final String mSuffixLogin;
	protected final String mSuffixLogout;
	protected final String mSuffixLostPassword;
	protected final String mLoginEndpoint;

	
	/**
	 * Throws when baseUrl, login or logout is missing, so callers can treat the exception as SSO
	 * being off; register, lost-password and loginEndpoint stay null when absent.
	 */
	public SSO(AppState appState) throws Exception {
		mBaseUrl = appState.getMainJSON().getAppSettings().findSetting("SSO", "baseUrl", null);
		mSuffixLogin = appState.getMainJSON().getAppSettings().findSetting("SSO", "login", null);
		mSuffixLogout = appState.getMainJSON().getAppSettings().findSetting("SSO", "logout", null);
		
		if(mBaseUrl==null || mSuffixLogin==null || mSuffixLogout==null) {
			throw new Exception("SSO Not enabled");
		}
		
		mSuffixRegister = appState.getMainJSON().getAppSettings().findSetting("SSO", "register", null);
		mSuffixLostPassword = appState.getMainJSON().getAppSettings().findSetting("SSO", "lost-password", null);
		mLoginEndpoint = appState.getMainJSON().getAppSettings().findSetting("SSO", "loginEndpoint", null);
    }


    /**
     * Each value is URL-encoded, which also encodes quote characters, so it cannot break out of
     * the single-quoted JavaScript arguments; any exception aborts silently and leaves the page
     * without parameters.
     */
    public void callJavascriptSetParams(WebView wv) {
        try {
            String UDID = URLEncoder.encode(App.get().p4pInstanceParams().getUDID(), "utf-8");
            String APPID = App.get().p4pInstanceParams().getAPPID();
            if (APPID != null) APPID = URLEncoder.encode(APPID, "utf-8");
            String SSOID = App.get().p4pInstanceParams().getSSOID();
            if (SSOID != null) SSOID = URLEncoder.encode(SSOID, "utf-8");

            String APPLICATION_ID = URLEncoder.encode(C.get.getApplicationId(), "utf-8");
            String OSTYPE = URLEncoder.encode(App.get().p4pInstanceParams().getOsType(), "utf-8");
            String LANGUAGE = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceLanguageCode(), "utf-8");
            String COUNTRY = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCountryCode(), "utf-8");
            String OSVERSION = URLEncoder.encode(App.get().p4pInstanceParams().getOsVersion(), "utf-8");
            String DEVICETYPE = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceType(), "utf-8");
            String APPVERSION = URLEncoder.encode(App.get().p4pInstanceParams().getAppVersion(), "utf-8");
            String CARRIER = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCarrierInfo(), "utf-8");


            // setParams receives, in this order: UDID, app version, application id, OS version,
            // device type, language and country.
            wv.loadUrl("javascript:setParams('" + UDID + "','" + APPVERSION + "','" + APPLICATION_ID + "','" + OSVERSION + "','" + DEVICETYPE + "','" + LANGUAGE + "','" + COUNTRY + "')");

        }catch (Throwable t){

        }
    }


	public String getLoginUrl() {
		return mBaseUrl+mSuffixLogin;
	}

	
	/**
	 * Only the presence of an SSO id counts; the stored token is not checked.
	 */
	public boolean isLoggedIn() {
		return Settings.get().getP4PSsoId() != null;
	}

    /**
     * Returns false only when no loginEndpoint is configured; true means the request was queued,
     * not that the login succeeded.
     */
    public boolean login(final String email, final String password) {


        if(mLoginEndpoint == null) return false;


        App.getP4PTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String,String> data = new HashMap<String, String>();
                    data.put("udid", Settings.get().getUDID());
                    data.put("application_id", App.get().getState().getMainJSON().getAppId());
                    data.put("email", email);
                    data.put("password", password);
                    data.put("forceLogin", "1");


                    HttpHelper.Response<String> response = HttpHelper.RequestPost(mLoginEndpoint, data);

                    if(response.commStatusOk()){

                        // The reply is read as a JSON array, and only its first object is used.
                        JSONArray a = new JSONArray(response.getContent());
                        if(a.length() > 0){
                            JSONObject o = a.getJSONObject(0);

                            String appId = o.optString("appId");
                            String ssoid = o.optString("ssoId");
                            String token = o.optString("token");

                            // optString gives an empty string for a missing key, so all three
                            // values must be present and non-empty before anything is stored.
                            if(!appId.isEmpty() && !ssoid.isEmpty() && !token.isEmpty()) {

                                Settings.get().setAppId(appId);
                                Settings.get().setP4PSsoId(ssoid);
                                Settings.get().setUserSsoToken(token);
                                App.get().restoreAbos(App.get().getState(), App.get().abo(), App.get().archive(), false, true);
                            }
                        }
                    }

                } catch (Throwable t) {
                }

                // Posted after every attempt, whether it succeeded or failed, so listeners must
                // check isLoggedIn to learn the outcome.
                EV.post("evSsoStateChanged", SSO.this); //inform ui about change
            }
        });
        /* the result of the login is reported asynchronously via the "evSsoStateChanged" event */
        return true;
    }

	public void logout() {
        // No request is sent when no SSO id is stored.
        if(!isLoggedIn()) return;

		App.getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {	
				try {	
					String u = Settings.get().getUDID(); 
					String s = Settings.get().getP4PSsoId();
					// Example: the suffix "out?u={udid}&s={p4pssoId}" with UDID A and id B becomes
					// "out?u=A&s=B", which is appended to the base URL.
					String sUrl = mBaseUrl+mSuffixLogout.replace(LOGOUT_URL_UDID_PARAM_NAME, u).replace(LOGOUT_URL_SSOID_PARAM_NAME, s);

					HttpHelper.Response<String> response = HttpHelper.RequestGet(sUrl);
					if(response.commStatusOk()) {
						JSONObject jso = new JSONObject(response.getContent());
										
						String appId = jso.optString("appId");
						String ssoId = jso.optString("p4pssoId");

						// optString turns a JSON null into the text "null", so this matches a
						// reply with both fields null; any other reply keeps the stored id.
						if(appId.equals("null") && ssoId.equals("null"))
                            Settings.get().setP4PSsoId(null);

						// The app id lookup runs on this worker thread, and its result decides
						// whether the user must be asked about the old app id.
						final Platform.AppIdGetResult result = App.get().appIdGet(true);

                        EV.post("evSsoStateChanged", SSO.this); //inform ui about change

                        if(result != null && !result.isComplete && result.isRequestOldAppId){
                            if(App.get().getCurrActivity() != null) {
                                // The prompt runs on the current activity's UI thread when there
                                // is an activity, and otherwise directly on this worker thread.
                                App.get().getCurrActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
                                    }
                                });
                            }else{
                                App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
                            }
                        }
					}
				} catch (Throwable t) {
				}
            }
		});
	}
	
	/**
	 * Accepts a URL containing "webview/" after its first character, then reads the path segments
	 * as app id, SSO id and an optional token. Example: ".../webview/A1/S2/T3" gives appId A1,
	 * ssoId S2 and token T3. A URL with only one segment after the marker throws, the exception is
	 * caught, and the method returns false.
	 */
	public boolean processLoginSuccessUrl(final String url) {
		try { 
			int pos = url.indexOf("webview/");
			if(pos>0) {
				String[] tmp = url.substring(pos+8).split("/");
				final String appId = tmp[0];
				final String ssoId = tmp[1];

                if(tmp.length > 2) {
                    String ssoToken = tmp[2];
                    // The token is stored right away on the calling thread, while the app id and
                    // SSO id are stored later on the executor.
                    Settings.get().setUserSsoToken(ssoToken);
                }

				App.getP4PTaskExecutor().execute(new Runnable() {
					@Override
					public void run() {
						Settings.get().setAppId(appId);
						Settings.get().setP4PSsoId(ssoId);
						App.get().restoreAbos(App.get().getState(), App.get().abo(), App.get().archive(), false, true);
						EV.post("evSsoStateChanged", SSO.this); //inform ui about change
                    }
				});
				// True tells the caller the URL was consumed, even before the background work has
				// finished.
				return true;
			}
			
		} catch(Throwable t) {			
		}
		return false;
	}

    /**
     * The id is always stored, but evSsoStateChanged is posted only when the id changes between
     * null and non-null; replacing one id with another posts nothing.
     */
    public void ssoIdReceived(String ssoId, boolean isNewId) {
        String oldSsoId = Settings.get().getP4PSsoId();

        Settings.get().setP4PSsoId(ssoId);
        
        if (ssoId != null && oldSsoId == null) {
            EV.post("evSsoStateChanged", this);
        } else if(ssoId == null && oldSsoId != null){
            EV.post("evSsoStateChanged", this);
        }
    }

}
