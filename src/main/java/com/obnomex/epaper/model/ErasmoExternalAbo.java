/*
 * Keeps the sign-in state for an external subscription service and uses it to decide which
 * documents the user may open. performCheck drives each check. It drops an unusable access token,
 * sends a password or refresh-token grant through getAccessToken, then calls getProducts to fetch
 * the entitlement list, post a status report on the main thread and record the newest document
 * day. hasDocAccess and getDocAccessProducts read the stored entitlements. needsCheck compares the
 * recorded day with the newest known document to decide whether a new check is due. serialize and
 * deserialize persist tokens, scope, entitlements and that day, but not the password. logout
 * clears state through an async task.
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
import com.obnomex.util.DateUtils;
import com.obnomex.util.HttpHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token, scope and entitlement fields are shared between check runs, the logout task and the
 * access queries, which may run on different threads.
 */
public class ErasmoExternalAbo extends BaseExternalAbo {
    /**
     * Written first by serialize. deserialize reads the version-1 fields, and reads the latest
     * document day only from version 2 on.
     */
    private static final int VERSION = 2;

    /**
     * Prefix of product strings built by getExProduct, in the form "MOLErasmoAbo.<group
     * name>.<yyyyMMdd release day>".
     */
    private static final String EXTERNAL_ABO_TEMPLATE = "MOLErasmoAbo";
    private static final String TAG = "Erasmo";
    private static final String X_LOG_AGENT = "x-log-agent";
    /**
     * Codes strictly above this value (501 and up) count as INVALID in getAccessToken and
     * getProducts. A 500 itself ends up as FAILED_TO_CHECK.
     */
    private static final int HTTP_CODE_ERROR = 500;
    private static final int CHECK_TRY_COUNT = 5;

    /**
     * Day-level format shared by product names and entitlement matching, so both use the same
     * yyyyMMdd suffix.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    private String mLogin;
    private String mPassword;
    private String mAccessToken;
    private String mRefreshToken;
    private Date mAccessTokenExpireDate;
    /**
     * Set only by performCheck: true when the granted scope has remove:tokens but lacks
     * read:entitlements.
     */
    private boolean mCanResetSession = false;
    private String mCurrentScope;
    /**
     * getProducts replaces this list wholesale rather than editing it, so readers take a local
     * snapshot first. The logout task clears it in place under the instance lock.
     */
    private volatile List<String> mEntitlements;
    private OkHttpClient mHttpClient;
    /**
     * Day start of the newest known document at the last successful entitlement fetch. needsCheck
     * compares against it.
     */
    private Date mLatestDocDate;

    public ErasmoExternalAbo() {
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        // The field has no initializer, so this always runs and leaves an empty list until
        // getProducts or deserialize replaces it.
        if (mEntitlements == null)
            mEntitlements = new ArrayList<>();
    }

    /**
     * The password is held only in memory: serialize never writes it and deserialize sets it to
     * null, so the password grant in performCheck is only possible on an object built here.
     */
    public ErasmoExternalAbo(String login, String password) {
        super(login, password);
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build();
        mLogin = login;
        mPassword = password;
        if (mEntitlements == null)
            mEntitlements = new ArrayList<>();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Only tests that a non-empty access token is held. Its expiry is not checked here.
     */
    public boolean areCredentialsValid() {
        return getAccessToken() != null && getAccessToken().length() > 0;
    }

    public boolean canResetSessions() {
        return areCredentialsValid() && mCanResetSession;
    }

    @Override
    public EXT_ABO_STATUS check() {
        // A failed check that returns INVALID, outside a manual-login flow and with an activity in
        // front, shows a modal notice that the user was logged out.
        EXT_ABO_STATUS extAboStatus = super.check();
        if (extAboStatus == EXT_ABO_STATUS.INVALID && !mTrackNewManualLoginEvent && App.get().getCurrActivity() != null) {
            BaseApp.get().popups().newMsg(R.string.login_invalid_auto_logged_out).setModal(true)
                    .setNeutralBtn(App.get().getString(R.string.ok), null).show(App.get().getCurrActivity());
        }
        return extAboStatus;
    }

    /**
     * Returns null when a token was obtained and stored, so callers treat null as "carry on". Any
     * other value is the final status: 401 or 501+ gives INVALID, other codes or a failed request
     * give FAILED_TO_CHECK. For example, a 400 or 500 gives FAILED_TO_CHECK, a 503 gives INVALID.
     */
    @Nullable
    private EXT_ABO_STATUS getAccessToken(JSONObject jsonObject) {
        P4PHttp.Response response = App.get().p4pHttp().POST(getLoginUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .postDataJSON(jsonObject).execSync();
        if (response.success()) {
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // Got the token
                try {
                    final JSONObject jsonExtrenalLogin = new JSONObject(response.getContentStr());
                    int expires = jsonExtrenalLogin.getInt(Consts.get.ERASMO_EXPIRE);
                    // A reply with expires 3600 sets the expiry to one hour after the current
                    // time.
                    mAccessTokenExpireDate = new Date(System.currentTimeMillis() +
                            expires * 1000);
                    // Fields are assigned one after another, so if a later key is missing the
                    // catch returns FAILED_TO_CHECK while the earlier values stay stored.
                    mAccessToken = jsonExtrenalLogin.getString(Consts.get.ERASMO_ACCESS_TOKEN);
                    mRefreshToken = jsonExtrenalLogin.getString(Consts.get.ERASMO_REFRESH_TOKEN);

                    mCurrentScope = jsonExtrenalLogin.getString(Consts.get.ERASMO_SCOPE);
                    return null;
                } catch (Throwable e) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    response.code() > HTTP_CODE_ERROR) {
                return EXT_ABO_STATUS.INVALID;
            } else {
                return EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
        } else {
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    @Override
    protected boolean deserialize(DataInput input) throws IOException {
        int version = input.readInt();
        if (version >= 1) {
            mLogin = input.readUTF();
            mPassword = null;
            mRefreshToken = input.readUTF();
            mAccessToken = input.readUTF();
            long expiredDate = input.readLong();
            // A stored 0 means no expiry and leaves the field as it was, which is null on a fresh
            // object.
            if (expiredDate > 0) {
                mAccessTokenExpireDate = new Date(expiredDate);
            }
            mCurrentScope = input.readUTF();
            int entitlementsSize = input.readInt();
            // A count of 0 keeps the current list, the empty one from the constructor on a fresh
            // object.
            if (entitlementsSize > 0) {
                List<String> entitlements = new ArrayList<>();
                for (int i = 0; i < entitlementsSize; ++i)
                    entitlements.add(input.readUTF());
                mEntitlements = entitlements;
            }
        }
        // Version-1 data carries no document day, so mLatestDocDate stays as it was and needsCheck
        // will ask for a check while it is null.
        if (version >= 2) {
            long lastDocDate = input.readLong();
            if (lastDocDate > 0) {
                mLatestDocDate = new Date(lastDocDate);
            } else {
                mLatestDocDate = null;
            }
        }
        return true;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    public long getCheckIntervalMillis() {
        // SSO_UPDATE is read in hours: "6" gives 6 × 3,600,000 = 21,600,000 ms. A missing or
        // non-numeric value falls back to the base interval.
        if (App.get().getState() != null &&
                App.get().getState().getMainJSON() != null &&
                App.get().getState().getMainJSON().getParameter("SSO_UPDATE") != null) {
            try {
                long updateTimeHours = Long.valueOf(App.get().getState().getMainJSON().getParameter("SSO_UPDATE"));
                return updateTimeHours * 3600000L;
            } catch (NumberFormatException e) {
            }
        }
        return super.getCheckIntervalMillis();
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        if (doc == null) {
            return new String[0];
        }

        if (hasDocAccess(doc)) {
            return new String[]{getExProduct(doc)};
        }

        return new String[0];
    }

    private String getExProduct(PdfDocument doc) {
        // Requires a document with a group. The release day comes from the shared yyyyMMdd
        // formatter.
        return doc == null ? null : EXTERNAL_ABO_TEMPLATE + "." + doc.getGroup().getName() + "." +
                dateFormat.format(doc.getReleaseDateFull());
    }

    public String getLogin() {
        return mLogin;
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        if (doc == null) {
            return false;
        }

        // Local snapshot, so a replacement by getProducts during the loop does not switch lists
        // halfway.
        final List<String> entitlements = mEntitlements;
        String requiredEntitlements = doc.getGroup().getProperties().getExternalAboId();

        if (entitlements != null && entitlements.size() > 0
                && requiredEntitlements != null
                && requiredEntitlements.length() > 0) {
            String dateStr = dateFormat.format(doc.getReleaseDateFull());

            String[] requiredEntitlementsArr = requiredEntitlements.split(",");

            for (String requiredEntitlement : requiredEntitlementsArr) {
                requiredEntitlement += "." + dateStr;
                for (String e : entitlements) {
                    if (e.equalsIgnoreCase(requiredEntitlement)) {
                        return true;
                    }
                }
            }
        }


        return false;
    }

    @Override
    public void logout() {
        new LogoutTask().execute();
    }

    @Override
    public boolean needsCheck() {
        // When SSO_CHECK_ISSUE is present and not "1", the base scheduling rule applies. When it
        // is absent or "1", a check is due if no day is recorded yet or the newest document's day
        // is later than the recorded one.
        if (App.get().getState() != null && App.get().getState().getMainJSON() != null &&
                App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE") != null &&
                !App.get().getState().getMainJSON().getParameter("SSO_CHECK_ISSUE").equals("1"))
            return super.needsCheck();

        if (mLatestDocDate == null)
            return true;
        Date latestDocDate = getLatestDocDate();
        // With no known documents this returns false, so a recorded day blocks checks until
        // documents appear.
        return latestDocDate != null && latestDocDate.after(mLatestDocDate);
    }

    private Date getLatestDocDate() {
        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null &&
                App.get().getState().getPdfPlaces().getLatestDocs() != null &&
                App.get().getState().getPdfPlaces().getLatestDocs().size() > 0) {
            // Sorts a copy so the app state's own list keeps its order. The first element under
            // PdfDocument.RELEASE_DATE_COMPARATOR is taken.
            List<PdfDocument> latestDocs = new ArrayList<>();
            latestDocs.addAll(App.get().getState().getPdfPlaces().getLatestDocs());
            Collections.sort(latestDocs, PdfDocument.RELEASE_DATE_COMPARATOR);
            PdfDocument latestDoc = latestDocs.get(0);
            // Normalized to the start of the day, so issues from the same day compare equal in
            // needsCheck.
            return DateUtils.normalizeToDayStart(latestDoc.getReleaseDateFull());
        }
        return null;
    }

    @Override
    public void remove() {
        super.remove();
        // AsyncTask must be started on the main thread, so the no-access report is posted to the
        // main looper after the base removal.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new ErasmoExternalAbo.ReportStatusTask().execute(false);
            }
        });
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        try {
            // A missing or past expiry discards the access token so the refresh-token branch below
            // can fire.
            if (mAccessTokenExpireDate == null || mAccessTokenExpireDate.before(Settings.get().getTime())) {
                mAccessToken = null;
            }

            // A token without read:entitlements cannot fetch entitlements, so it is discarded as
            // well.
            if (mCurrentScope == null || !mCurrentScope.contains("read:entitlements")) {
                mAccessToken = null;
            }

            JSONObject jsonExtrenalLogin = null;

            // The password grant takes priority whenever a password is in memory, even if a valid
            // token is already held.
            if (mLogin != null && !mLogin.isEmpty() && mPassword != null && !mPassword.isEmpty()) {
                jsonExtrenalLogin = new JSONObject();
                jsonExtrenalLogin.put("client_id", BaseApp.get().getExtAboClientId());
                jsonExtrenalLogin.put("client_secret", BaseApp.get().getExtAboSecret());
                jsonExtrenalLogin.put("grant_type", "password");
                jsonExtrenalLogin.put("username", mLogin);
                jsonExtrenalLogin.put("password", mPassword);
                jsonExtrenalLogin.put("redirect_uri", "http://app.vendor.example/login");
                jsonExtrenalLogin.put("scope", "read:entitlements remove:tokens");
            } else if (mRefreshToken != null && mRefreshToken.length() > 0 && mAccessToken == null) {
                jsonExtrenalLogin = new JSONObject();
                jsonExtrenalLogin.put("client_id", BaseApp.get().getExtAboClientId());
                jsonExtrenalLogin.put("client_secret", BaseApp.get().getExtAboSecret());
                jsonExtrenalLogin.put("grant_type", "refresh_token");
                jsonExtrenalLogin.put("refresh_token", mRefreshToken);
                jsonExtrenalLogin.put("redirect_uri", "http://app.vendor.example/login");
                if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                    jsonExtrenalLogin.put("scope", "read:entitlements remove:tokens");
                } else {
                    jsonExtrenalLogin.put("scope", "read:entitlements");
                }
            }

            // When neither grant applies, the current token is used as is.
            if (jsonExtrenalLogin != null) {
                EXT_ABO_STATUS status = getAccessToken(jsonExtrenalLogin);
                if (status != null)
                    return status;
            }

            // For example, with no password, no refresh token and an expired token, the check ends
            // here as INVALID.
            if (mAccessToken == null || mAccessToken.length() == 0) {
                return EXT_ABO_STATUS.INVALID;
            }

            // The scope from the last grant decides the path. A scope with only remove:tokens
            // allows session reset but yields INVALID, since entitlements cannot be read.
            if (mCurrentScope != null && mCurrentScope.contains("read:entitlements")) {
                return getProducts(mAccessToken);
            } else if (mCurrentScope != null && mCurrentScope.contains("remove:tokens")) {
                mCanResetSession = true;
                return EXT_ABO_STATUS.INVALID;
            }
            mCanResetSession = false;
            return EXT_ABO_STATUS.INVALID;
        } catch (Throwable e) {
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    private String getBaseUrl() {
        return BaseApp.get().getExtAboBaseUrl();
    }

    private String getLoginUrl() {
        return getBaseUrl() + Consts.get.ERASMO_LOGIN_PATH;
    }

    private String getResetSessionsUrl() {
        return getBaseUrl() + Consts.get.ERASMO_RESET_SESSION_PATH;
    }

    private String getSubscriptionUrl() {
        return getBaseUrl() + Consts.get.ERASMO_ENTITLEMENTS_PATH;
    }

    /**
     * Fetches the entitlement list with the token in the auth header. On 200 it keeps only entries
     * flagged valid. On 401 it refreshes the token once and retries. On 501+ it returns INVALID;
     * any other code or a failed request gives FAILED_TO_CHECK.
     */
    private EXT_ABO_STATUS getProducts(String apiToken) throws JSONException {
        if (apiToken == null) {
            return EXT_ABO_STATUS.INVALID;
        }

        P4PHttp.Response response = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + apiToken)
                .execSync();
        if (response.success()) {
            if (response.code() == HttpURLConnection.HTTP_OK) {
                //update products
                try {
                    final JSONArray jsonAbos = new JSONArray(response.getContentStr());
                    List<String> newEntitlements = new ArrayList<>();

                    for (int i = 0; i < jsonAbos.length(); ++i) {
                        JSONObject jsonAbo = jsonAbos.getJSONObject(i);
                        if (jsonAbo == null) {
                            continue;
                        }

                        boolean valid = jsonAbo.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                        String id = jsonAbo.optString(Consts.get.ERASMO_ENTITLEMENT_ID);

                        if (valid && id != null) {
                            newEntitlements.add(id);
                        }
                    }
                    // The new list replaces the old one in a single assignment, so readers holding
                    // a snapshot are unaffected.
                    mEntitlements = newEntitlements;
                } catch (Throwable e) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // access token rejected: refresh it and retry once
                JSONObject jsonExtrenalLogin = new JSONObject();
                // The retry always asks for read:entitlements only and sends whatever refresh
                // token is stored.
                jsonExtrenalLogin.put("client_id", BaseApp.get().getExtAboClientId());
                jsonExtrenalLogin.put("client_secret", BaseApp.get().getExtAboSecret());
                jsonExtrenalLogin.put("grant_type", "refresh_token");
                jsonExtrenalLogin.put("refresh_token", mRefreshToken);
                jsonExtrenalLogin.put("redirect_uri", "http://app.vendor.example/login");
                jsonExtrenalLogin.put("scope", "read:entitlements");

                // On success getAccessToken has replaced mAccessToken, which the retried request
                // below uses.
                EXT_ABO_STATUS tmpStatus = getAccessToken(jsonExtrenalLogin);
                if (tmpStatus != null)
                    return tmpStatus;

                P4PHttp.Response response1 = App.get().p4pHttp().GET(getSubscriptionUrl(), mHttpClient)
                        .addHeader(X_LOG_AGENT, App.get().getUDID())
                        .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken)
                        .execSync();
                // A retried request that succeeds with a code other than 200 leaves the previous
                // entitlement list in place, and the result below is computed from it.
                if (!response1.success()) {
                    if (response1.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code() > HTTP_CODE_ERROR) {
                        return EXT_ABO_STATUS.INVALID;
                    } else {
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                } else {
                    if (response1.code() == HttpURLConnection.HTTP_OK) {
                        //update products
                        try {
                            JSONArray jsonAbos = new JSONArray(response1.getContentStr());
                            List<String> newEntitlements = new ArrayList<>();

                            for (int i = 0; i < jsonAbos.length(); ++i) {
                                JSONObject jsonAbo = jsonAbos.getJSONObject(i);
                                if (jsonAbo == null) {
                                    continue;
                                }

                                boolean valid = jsonAbo.optBoolean(Consts.get.ERASMO_ENTITLEMENT_VALID, false);
                                String id = jsonAbo.optString(Consts.get.ERASMO_ENTITLEMENT_ID);

                                if (valid && id != null) {
                                    newEntitlements.add(id);
                                }
                            }
                            mEntitlements = newEntitlements;
                        } catch (Throwable e) {
                            return EXT_ABO_STATUS.FAILED_TO_CHECK;
                        }
                    }
                }
            } else if (response.code() > HTTP_CODE_ERROR) {
                return EXT_ABO_STATUS.INVALID;
            } else {
                return EXT_ABO_STATUS.FAILED_TO_CHECK;
            }
            // Any entitlement at all counts as access for the status and report. Per-document
            // matching happens later in hasDocAccess.
            boolean hasAccess = mEntitlements.size() > 0;
            try {
                final boolean finalHasAccess = hasAccess;
                // Posted to the main looper because AsyncTask must start there. Failures are
                // swallowed so the report never changes the check result.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new ErasmoExternalAbo.ReportStatusTask().execute(finalHasAccess);
                    }
                });
            } catch (Throwable ex) {
            }

            // Records the newest document day so needsCheck waits for a later issue before
            // checking again.
            mLatestDocDate = getLatestDocDate();
            return hasAccess ? EXT_ABO_STATUS.VALID : EXT_ABO_STATUS.INVALID;
        } else {
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    @Override
    public ExternalAbo.EXT_ABO_STATUS resetSessions(String token) {
        if (token == null || token.length() == 0) {
            return EXT_ABO_STATUS.INVALID;
        }
        P4PHttp.Response response = App.get().p4pHttp().DELETE(getResetSessionsUrl(), mHttpClient)
                .addHeader(X_LOG_AGENT, App.get().getUDID())
                .addHeader(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + token)
                .execSync();
        if (response.success()) {
            if (response.code() == HttpURLConnection.HTTP_OK) {
                return EXT_ABO_STATUS.VALID;
            } else {
                return EXT_ABO_STATUS.INVALID;
            }
        } else {
            return EXT_ABO_STATUS.INVALID;
        }
    }

    @Override
    protected boolean serialize(DataOutput output) throws IOException {
        output.writeInt(VERSION);
        output.writeUTF(mLogin == null ? "" : mLogin);
        output.writeUTF(mRefreshToken == null ? "" : mRefreshToken);
        output.writeUTF(mAccessToken == null ? "" : mAccessToken);
        output.writeLong(mAccessTokenExpireDate == null ? 0 : mAccessTokenExpireDate.getTime());
        output.writeUTF(mCurrentScope == null ? "" : mCurrentScope);
        // Snapshot so the count and the items written come from the same list.
        final List<String> entitlements = mEntitlements;
        int entitlementsSize = entitlements == null ? 0 : entitlements.size();
        output.writeInt(entitlementsSize);
        for (int i = 0; i < entitlementsSize; ++i)
            output.writeUTF(entitlements.get(i) == null ? "" : entitlements.get(i));
        output.writeLong(mLatestDocDate != null ? mLatestDocDate.getTime() : 0);
        return true;
    }

    /**
     * Static, so it holds no reference to the subscription object. It reports to the server under
     * the name "MOL_<app prefix>_<main group name>_Abo" with the main group's id. Errors are
     * printed and swallowed.
     */
    static class ReportStatusTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                boolean hasAccess = params[0];
                PdfGroup mainGroup = BaseApp.get().regionModel().getMainGroup();
                String externalAbo = String.format("MOL_%1$s_%2$s_Abo",
                        BaseApp.get().getAppPreffix(), mainGroup.getName());
                reportAboStatusToP4P(new int[]{mainGroup.getGroupId()},
                        externalAbo, hasAccess);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Inner class that reads and clears the outer object's fields. doInBackground returns true on
     * every path, so onPostExecute always clears local state, whether or not the remote token
     * delete succeeded.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mAccessToken == null || mAccessToken.length() == 0) {
                    return true;
                }
                HashMap<String, String> headres = new HashMap<>();
                headres.put(Consts.get.ERASMO_AUTH_HEADER, Consts.get.ERASMO_AUTH_VALUE + mAccessToken);
                // The token is revoked by a DELETE to the login URL with the token in the auth
                // header.
                if (HttpHelper.RequestDelete(mHttpClient, getLoginUrl(), null, headres).httpOK()) {
                    return true;
                }
            } catch (Throwable e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                mLogin = null;
                mPassword = null;
                mRefreshToken = null;
                mAccessToken = null;
                mAccessTokenExpireDate = null;
                // Clears the shared list in place under the instance lock, rather than replacing
                // it.
                synchronized (ErasmoExternalAbo.this) {
                    mEntitlements.clear();
                }
                mCurrentScope = null;
                // Persists the cleared state before the base logout runs, which is already on the
                // main thread here.
                save();
            }
            ErasmoExternalAbo.super.logout();
        }
    }
}
