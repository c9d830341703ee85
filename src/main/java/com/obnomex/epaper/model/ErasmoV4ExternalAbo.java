/*
 * Manages a subscription held with an external account service: it gets an access token with
 * either an authorization code or a refresh token, downloads the account's entitlement ids, and
 * grants a PDF document when an entitlement matches one of its group ids plus its release day.
 * performCheck builds the token request, getAccessToken stores the token fields, and getProducts
 * fetches entitlements (refreshing once on a 401) and reports the result on the main thread.
 * Token, scope, expiry, entitlements and the latest issue date are kept across runs by serialize
 * and deserialize, which must stay in step. Logout revokes the token in the background, then
 * clears everything and saves.
 */
package com.obnomex.epaper.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.Consts;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.paylib.google.util.Base64;
import com.obnomex.util.DateUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErasmoV4ExternalAbo extends BaseExternalAbo {
    private static final String TAG = "Erasmo";

    /**
     * Header that carries the device UDID on every request this class sends.
     */
    private static final String X_LOG_AGENT = "x-log-agent";

    /**
     * Written first by serialize; deserialize reads the credential and entitlement fields when it
     * is 1 or more, and the latest doc date when it is 2 or more.
     */
    private static final int VERSION = 3;
    private static final int CHECK_TRY_COUNT = 5;
    /**
     * Gives the eight-digit year, month, day key that hasDocAccess and getExProduct append to ids.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static final String EXTERNAL_ABO_TEMPLATE = "MOLErasmoAbo";

    /**
     * Codes strictly above this count as INVALID; 500 itself and other unexpected codes count as
     * FAILED_TO_CHECK.
     */
    private static final int HTTP_CODE_ERROR = 500;

    private String mLogin;
    private String mRefreshToken;
    private String mAccessToken;
    /**
     * Set to the time of receipt plus the server's expires value; performCheck drops the access
     * token once this is before the Settings clock.
     */
    private Date mAccessTokenExpireDate;
    /**
     * Space-separated scope string from the last token response, tested with contains for
     * read:entitlements and remove:tokens.
     */
    private String mCurrentScope;

    /**
     * Replaced as a whole by getProducts so readers never see a half-built list, and readers copy
     * the reference into a local first; logout clears it in place under the object lock.
     */
    private volatile List<String> mEntitlements;

    //das ist nicht persistiert
    private String mCode;
    /**
     * Sent as the code_verifier of the authorization_code grant, together with mCode.
     */
    private String mCodeChallenge;

    // Track the lastest released issue
    private Date mLatestDocDate;

    /**
     * Changed only when a fresh token lacks read:entitlements: true if it carries remove:tokens,
     * otherwise false.
     */
    private boolean mCanResetSession = false;
    private OkHttpClient mHttpClient;

    /**
     * Timeouts are 10 seconds for connect and write, 30 for read; the list is set so later size
     * and clear calls have a list to work on.
     */
    public ErasmoV4ExternalAbo() {
        super();
        mHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        if (mEntitlements == null) {
            mEntitlements = new ArrayList<String>();
        }
    }

    /**
     * With a non-empty code and challenge, the next performCheck uses the authorization_code grant
     * instead of a refresh.
     */
    public ErasmoV4ExternalAbo(String code, String codeChallenge) {
        super(code, codeChallenge);
        mHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        mCode = code;
        mCodeChallenge = codeChallenge;
        if (mEntitlements == null) {
            mEntitlements = new ArrayList<String>();
        }
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }


    @Override
    protected Date getExpireDate() {
        return null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Also sets the analytics user id to the token's sub claim, or to null when the token is null
     * or unreadable.
     */
    private void setAccessToken(String token) {
        mAccessToken = token;
        String tckId = getTrackingIdFromToken(token);
        BaseApp.get().getGA().setUserId(tckId);
    }

    private String getLoginUrl() {
        return getBaseUrl() + Consts.get.ERASMO_LOGIN_PATH;
    }

    private String getSubscriptionUrl() {
        return getBaseUrl() + Consts.get.ERASMO_ENTITLEMENTS_PATH;
    }

    private String getResetSessionsUrl() {
        return getBaseUrl() + Consts.get.ERASMO_RESET_SESSION_PATH;
    }

    private String getLogoutUrl() {
        return getBaseUrl() + Consts.get.ERASMO_REVOKE_PATH;
    }

    /**
     * Every endpoint above is this app-wide base URL plus a path constant.
     */
    private String getBaseUrl() {
        return BaseApp.get().getExtAboBaseUrl();
    }

    /**
     * Only checks that a token is present and non-empty; expiry and scope are handled in
     * performCheck.
     */
    public boolean areCredentialsValid() {
        return getAccessToken() != null && getAccessToken().length() > 0;
    }

    public boolean canResetSessions() {
        return areCredentialsValid() && mCanResetSession;
    }

    /**
     * Treats the token as a JWT: splits on dots, Base64-decodes the second segment and returns its
     * sub field; for a token "x.y.z" only "y" is decoded. Any decoding or JSON error gives null.
     */
    private String getTrackingIdFromToken(String token) {
        if (token == null) {
            return null;
        }

        try {
            String[] jwt = token.split("\\.");
            if (jwt.length > 1) {
                byte[] data = Base64.decode(jwt[1]);
                String dataStr = new String(data, StandardCharsets.UTF_8);
                JSONObject dataJson = new JSONObject(dataStr);
                return dataJson.optString("sub");
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public ExternalAbo.EXT_ABO_STATUS check() {
        ExternalAbo.EXT_ABO_STATUS status = super.check();
        if (status == EXT_ABO_STATUS.INVALID && !mTrackNewManualLoginEvent) {
            if (App.get().getCurrActivity() != null) {
                BaseApp.get().popups().newMsg(R.string.login_invalid_auto_logged_out)
                        .setModal(true)
                        .setNeutralBtn(App.get().getString(R.string.ok), null)
                        .show(App.get().getCurrActivity());
            }
        }

        return status;
    }


    @Override
    protected EXT_ABO_STATUS performCheck() {
        try {
            if (mAccessTokenExpireDate == null || mAccessTokenExpireDate.before(Settings.get().getTime())) {
                setAccessToken(null);
            }

            if (mCurrentScope == null || !mCurrentScope.contains("read:entitlements")) {
                setAccessToken(null);
            }

            JSONObject m = null;
            if (mCode != null && !mCode.isEmpty() && mCodeChallenge != null && !mCodeChallenge.isEmpty()) {
                m = new JSONObject();
                m.put("client_id", BaseApp.get().getExtAboClientId());
                m.put("client_secret", BaseApp.get().getExtAboSecret());
                m.put("grant_type", "authorization_code");
                m.put("code", mCode);
                m.put("code_verifier", mCodeChallenge);
                m.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);
                m.put("scope", "read:entitlements remove:tokens");

            } else if (mRefreshToken != null && mRefreshToken.length() > 0 && mAccessToken == null) {
                m = new JSONObject();
                m.put("client_id", BaseApp.get().getExtAboClientId());
                m.put("client_secret", BaseApp.get().getExtAboSecret());
                m.put("grant_type", "refresh_token");
                m.put("refresh_token", mRefreshToken);
                m.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);

                // keep the scope the previous token had
                if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                    m.put("scope", "read:entitlements remove:tokens");

                } else {
                    m.put("scope", "read:entitlements");
                }

            }

            if (m != null) {
                // A null status means the exchange succeeded and the new token and scope are in
                // place; any other value ends the check.
                EXT_ABO_STATUS status = getAccessToken(m);
                if (status != null) {
                    return status;
                }
            }
            if (mAccessToken == null || mAccessToken.length() == 0) {
                return EXT_ABO_STATUS.INVALID;
            }
            // The else branch is reached only right after an exchange in this call returned a
            // scope without read:entitlements, since an older token lacking it was already
            // cleared.
            if (mCurrentScope != null && mCurrentScope.contains("read:entitlements")) {
                return getProducts(mAccessToken);
            } else {
                // a token with the remove:tokens scope allows resetting the sessions
                if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                    mCanResetSession = true;
                    return EXT_ABO_STATUS.INVALID;
                }
                mCanResetSession = false;
                return EXT_ABO_STATUS.INVALID;
            }
        } catch (Throwable e) {
            // Catches JSON errors from building the request as well as runtime failures.
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    @Override
    public EXT_ABO_STATUS resetSessions(String clientId) {
        return EXT_ABO_STATUS.INVALID;
    }

    /**
     * A 200 response becomes the new entitlement list, keeping only ids whose valid flag is true.
     * A 401 leads to one refresh and one retry of the GET; other codes map to INVALID above 500
     * and FAILED_TO_CHECK otherwise. A result that is not success means a network error.
     */
    private EXT_ABO_STATUS getProducts(String token) throws JSONException {
        if (token == null) {
            return EXT_ABO_STATUS.INVALID;
        }
        // check products list
        P4PHttp.Response res = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + token)
                .execSync();
        if (res.success()) {
            JSONArray response;
            if (res.code() == 200) {
                try {
                    response = new JSONArray(res.getContentStr());
                    List<String> entitlementList = new ArrayList<String>();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        if (jsonObject != null) {
                            boolean isValid = jsonObject.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                            String entitlementId = jsonObject.optString(Consts.get.ERASMO_ENTITLEMENT_ID);
                            if (isValid && entitlementId != null) {
                                entitlementList.add(entitlementId);
                            }
                        }
                    }
                    mEntitlements = entitlementList;

                } catch (Throwable e) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (res.code() == 401) {
                //the programm only get in here through failed request authorisation so we should
                //just try one time to update acces token
                JSONObject m = new JSONObject();
                m.put("client_id", BaseApp.get().getExtAboClientId());
                m.put("client_secret", BaseApp.get().getExtAboSecret());
                m.put("grant_type", "refresh_token");
                m.put("refresh_token", mRefreshToken);
                m.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);
                //can only have the entitlementes at this point, so we are sure that we have scope entitlements
                m.put("scope", "read:entitlements");

                EXT_ABO_STATUS status = getAccessToken(m);
                if (status != null) {
                    return status;
                }

                //retry in case authorized
                res = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient)
                        .addHeader(X_LOG_AGENT, App.get().getUDID())
                        .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken)
                        .execSync();

                if (res.success()) {
                    if (res.code() == 200) {
                        try {
                            response = new JSONArray(res.getContentStr());
                            List<String> entitlementList = new ArrayList<String>();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                if (jsonObject != null) {
                                    boolean isValid = jsonObject.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                                    String entitlementId = jsonObject.optString(Consts.get.ERASMO_ENTITLEMENT_ID);
                                    if (isValid && entitlementId != null) {
                                        entitlementList.add(entitlementId);
                                    }
                                }
                            }
                            mEntitlements = entitlementList;

                        } catch (Throwable e) {
                            return EXT_ABO_STATUS.FAILED_TO_CHECK;
                        }
                    }
                } else {
                    // The retry failed even with a fresh token: 401 or a code above 500 gives
                    // INVALID, anything else FAILED_TO_CHECK.
                    if (res.code() == 401) {
                        return EXT_ABO_STATUS.INVALID;
                    } else {
                        if (res.code() > HTTP_CODE_ERROR) {
                            return EXT_ABO_STATUS.INVALID;
                        } else {
                            return EXT_ABO_STATUS.FAILED_TO_CHECK;
                        }
                    }
                }
            } else { //subscription data error
                if (res.code() > HTTP_CODE_ERROR) {
                    return EXT_ABO_STATUS.INVALID;
                } else {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            }
            // VALID needs at least one entitlement; an empty list from the server gives INVALID.
            // The latest doc date is stored afterwards, so needsCheck waits for a newer issue.
            boolean hasValidEntitlements = mEntitlements.size() > 0;
            try {
                final boolean validSession = hasValidEntitlements;
                // Posted to the main looper because AsyncTask.execute has to be called on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new ReportStatusTask().execute(validSession);
                    }
                });

            } catch (Throwable ignored) {

            }

            // Important update our last latest doc date
            mLatestDocDate = getLatestDocDate();
            return hasValidEntitlements ? EXT_ABO_STATUS.VALID : EXT_ABO_STATUS.INVALID;
        } else { //network error
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    @Nullable
    private EXT_ABO_STATUS getAccessToken(JSONObject m) {
        P4PHttp.Response res = App.get().p4pHttp().POST(getLoginUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .postDataJSON(m).execSync();
        if (res.success()) {
            JSONObject response = null;
            if (res.code() == 200) {
                try {
                    response = new JSONObject(res.getContentStr());
                    int expires = response.getInt(Consts.get.ERASMO_EXPIRE);
                    // The expires value is in seconds: 3600 gives now plus 3,600,000 ms.
                    mAccessTokenExpireDate = new Date(System.currentTimeMillis() + expires * 1000);
                    mRefreshToken = response.getString(Consts.get.ERASMO_REFRESH_TOKEN);
                    mCurrentScope = response.getString(Consts.get.ERASMO_SCOPE);
                    setAccessToken(response.getString(Consts.get.ERASMO_ACCESS_TOKEN));
                    return null;
                } catch (Throwable e) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (res.code() == 401 || res.code() > HTTP_CODE_ERROR) {
                return EXT_ABO_STATUS.INVALID;
            } else {
                return EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
        } else {    // error
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        if (doc == null) {
            return false;
        }
        List<String> entitlements = mEntitlements;
        String externalAboProperty = doc.getGroup().getProperties().getExternalAboId();
        if (entitlements != null && entitlements.size() > 0 && externalAboProperty != null && externalAboProperty.length() > 0) {
            String dateString = dateFormat.format(doc.getReleaseDateFull());
            String[] iapIds = externalAboProperty.split(",");
            for (String iapId : iapIds) {
                String erasmoId = iapId + "." + dateString;
                for (String entitlement : entitlements) {
                    if (entitlement.equalsIgnoreCase(erasmoId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        if (doc == null) {
            return new String[0];
        }
        if (hasDocAccess(doc)) {
            return new String[]{getExProduct(doc)};
        } else {
            return new String[0];
        }
    }

    /**
     * Builds the product id as the template prefix, the group name and the release-day key, joined
     * by dots.
     */
    private String getExProduct(PdfDocument doc) {
        if (doc != null) {
            return EXTERNAL_ABO_TEMPLATE + '.' + doc.getGroup().getName() + '.' + dateFormat.format(doc.getReleaseDateFull());
        }
        return null;
    }

    @Override
    protected boolean serialize(DataOutput dest) throws IOException {
        dest.writeInt(VERSION);
        dest.writeUTF(mLogin == null ? "" : mLogin);
        dest.writeUTF(mRefreshToken == null ? "" : mRefreshToken);
        dest.writeUTF(mAccessToken == null ? "" : mAccessToken);
        dest.writeLong(mAccessTokenExpireDate == null ? 0 : mAccessTokenExpireDate.getTime());
        dest.writeUTF(mCurrentScope == null ? "" : mCurrentScope);
        int entCount = (mEntitlements == null) ? 0 : mEntitlements.size();
        dest.writeInt(entCount);
        for (int i = 0; i < entCount; ++i) {
            dest.writeUTF((mEntitlements.get(i) == null) ? "" : mEntitlements.get(i));
        }
        dest.writeLong(mLatestDocDate != null ? mLatestDocDate.getTime() : 0);

        return true;
    }

    @Override
    protected boolean deserialize(DataInput in) throws IOException {
        int version = in.readInt();
        if (version >= 1) {
            mLogin = in.readUTF();
            mRefreshToken = in.readUTF();
            setAccessToken(in.readUTF());
            long accessTokenDate = in.readLong();
            if (accessTokenDate > 0) {
                mAccessTokenExpireDate = new Date(accessTokenDate);
            }
            mCurrentScope = in.readUTF();
            int entCount = in.readInt();
            if (entCount > 0) {
                List<String> entitlements = new ArrayList<String>();
                for (int i = 0; i < entCount; ++i) {
                    entitlements.add(in.readUTF());
                }
                mEntitlements = entitlements;
            }
        }

        if (version >= 2) {
            long latestDocTime = in.readLong();
            if (latestDocTime > 0) {
                mLatestDocDate = new Date(latestDocTime);
            } else {
                mLatestDocDate = null;
            }
        }

        return true;
    }

    @Override
    public void remove() {
        super.remove();
        // executed on main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new ReportStatusTask().execute(false);
            }
        });
    }

    @Override
    public void logout() {
        new LogoutTask().execute();

    }

    /**
     * Reports whether a subscription is held under a key built from the app prefix and the main
     * group's name, for that group's id. Errors are printed and swallowed, and the returned value
     * is not used.
     */
    static class ReportStatusTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                boolean hasAbo = params[0];
                PdfGroup group = BaseApp.get().regionModel().getMainGroup();
                String statusKey = String.format("MOL_%1$s_%2$s_Abo", BaseApp.get().getAppPreffix(), group.getName());
                ExternalAbo.reportAboStatusToP4P(new int[] {group.getGroupId()}, statusKey, hasAbo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Not static, so it can read the token and clear this object's fields. Every path of
     * doInBackground returns true, whatever the revoke response, so the local state is always
     * cleared.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mAccessToken == null || mAccessToken.length() == 0) {
                    return true;
                }
                Map<String, String> postData = new HashMap<>();
                postData.put("token", mAccessToken);
                postData.put("token_type_hint", "access_token");

                // Sends the access token form-encoded with its type hint, and also as the auth
                // header.
                P4PHttp.Response res = App.get().p4pHttp().POST(getLogoutUrl(), mHttpClient)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addHeader(X_LOG_AGENT, App.get().getUDID())
                        .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken)
                        .postParams(postData)
                        .execSync();
                if (res.success()) {
                    return true;
                } else {
                    return true;
                }
            } catch (Throwable e) {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                mLogin = null;
                mCode = null;
                mCodeChallenge = null;
                mRefreshToken = null;
                setAccessToken(null);
                mAccessTokenExpireDate = null;
                synchronized (ErasmoV4ExternalAbo.this) {
                    mEntitlements.clear();
                }
                mCurrentScope = null;
                save();
            }

            ErasmoV4ExternalAbo.super.logout();
        }
    }

    @Override
    public boolean needsCheck() {
        if (App.get().getState() != null
                && App.get().getState().getMainJSON() != null
                && App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE") != null
        ) {
            String ssoChkValue = App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE");
            if (!ssoChkValue.equals("1"))
                return super.needsCheck();
        }

        if (mLatestDocDate == null) {
            // Always check as soon we never checked
            return true;
        }

        Date latestDate = getLatestDocDate();
        return latestDate != null && latestDate.after(mLatestDocDate);
    }

    @Override
    public long getCheckIntervalMillis() {
        if (App.get().getState() != null
                && App.get().getState().getMainJSON() != null
                && App.get().getState().getMainJSON().getParameter("SSO_UPDATE") != null
        ) {
            try {
                long interval = Long.valueOf(App.get().getState().getMainJSON().getParameter("SSO_UPDATE"));
                return interval * 3600000L;

            } catch (NumberFormatException ignored) {

            }
        }
        return super.getCheckIntervalMillis();
    }

    /**
     * Sorts a copy so the state's own list keeps its order, and returns the release day, at day
     * start, of the first document in RELEASE_DATE_COMPARATOR order; null when there are no latest
     * docs.
     */
    private Date getLatestDocDate() {
        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null
                && App.get().getState().getPdfPlaces().getLatestDocs() != null
                && App.get().getState().getPdfPlaces().getLatestDocs().size() > 0) {
            List<PdfDocument> docs = new ArrayList<>();
            docs.addAll(App.get().getState().getPdfPlaces().getLatestDocs());
            Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
            return DateUtils.normalizeToDayStart(docs.get(0).getReleaseDateFull());
        }
        return null;
    }
}
