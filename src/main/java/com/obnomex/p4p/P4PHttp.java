/*
 * Builds, configures and runs HTTP calls on top of OkHttp, turning each server reply into a
 * Response that carries either processed content or the error that stopped it. P4PHttp creates and
 * caches OkHttpClient instances (plain, digest-auth and basic-auth) and hands out a RequestBuilder
 * for a URL and method; the p4p variants first pass the Uri through
 * App.get().p4pInstanceParams().setupP4PHttpStdParams. The RequestBuilder gathers headers, body
 * data, client tweaks and a ResponseProcessor, then build() produces a Request. A Request runs
 * either synchronously, returning the Response, or asynchronously, storing it and posting
 * EV_ASYNC_REQUEST_DONE. All builder setters must be called before build(), because build() reads
 * the collected state only once.
 */
package com.obnomex.p4p;

import android.net.Uri;
import android.os.Build;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;
import com.obnomex.BuildTypeSettings;
import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PHttp {

    public static final boolean DBG = false;
    public static final String TAG = "P4PHttp";

    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";

    public static final String HTTP_UA_HEADER = "User-Agent";

    public static final String HTTP_LAST_MODIFIED = "Last-Modified";

    /**
     * Event name posted by Request.execAsync when a call ends, successfully or not, with the
     * finished Request as payload; listeners read its result through getLastResponse().
     */
    public static final String EV_ASYNC_REQUEST_DONE = "P4PHttp_asyncReqDone";

    /**
     * Media type for bodies set through postDataJSON; the XML, plain-text and binary types below
     * are used the same way by their matching setters.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY_FILE = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType MEDIA_TYPE_XML = MediaType.parse("text/xml; charset=utf-8");

    /**
     * Authorized clients keyed by the concatenated credentials; basic-auth keys carry a
     * "BasicHttpAuth-" prefix so digest and basic clients for the same user never share an entry.
     */
    private HashMap<String, OkHttpClient> mAuthorizedHttpClients = new HashMap<>();
    private OkHttpClient mHttpClient;

    /**
     * Timeouts in milliseconds, read each time a client is built; changing them later has no
     * effect on clients already cached in mAuthorizedHttpClients.
     */
    public int HTTP_CONNECTION_TIMEOUT_MILLIS = 30000;
    public int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60000 *1;
    public int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60000 *1;

    P4PHttp() {
    }

    /**
     * Cookie store kept only in memory and keyed by host name alone, so cookies live as long as
     * this jar object; each addBasicCookieJarToHttpClient call starts with an empty jar.
     */
    static class MemoryCookieJar implements CookieJar {

        final HashMap<String, List<Cookie>> cookiesByHost = new HashMap<>();

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // An unknown host yields a new empty list, so OkHttp never receives null from the jar.
            List<Cookie> ret = cookiesByHost.get(url.host());
            return ret == null ? new ArrayList<Cookie>() : ret;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Keeps each stored cookie unless an incoming one has the same name, domain and path,
            // then appends every incoming cookie. Example: stored [a on /, b on /] and incoming [a
            // on /] give [b, new a].
            List<Cookie> merged = new ArrayList<Cookie>();
            List<Cookie> existing = cookiesByHost.get(url.host());
            if (existing != null) {
                for (Cookie old : existing) {
                    boolean replaced = false;
                    for (Cookie c : cookies) {
                        if (c.name().equals(old.name()) && c.domain().equals(old.domain()) && c.path().equals(old.path())) {
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) {
                        merged.add(old);
                    }
                }
            }
            merged.addAll(cookies);
            cookiesByHost.put(url.host(), merged);
        }
    }

    /**
     * Derives a client from the given one, keeping its settings but using a fresh MemoryCookieJar,
     * and adds the network interceptor from BuildTypeSettings before building.
     */
    public OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient httpClient) {
        OkHttpClient.Builder finalClient = httpClient.newBuilder().cookieJar(new MemoryCookieJar());
        BuildTypeSettings.addNetworkInterceptor(finalClient);
        return finalClient.build();
    }

    /**
     * Returns the digest-auth client cached for this username and password, building and caching
     * it on first use so later calls reuse its connection pool and authenticator state.
     */
    public OkHttpClient getAuthorizedHttpClient(String username, String password) {
        String checkCachedKey = username + password;
        OkHttpClient cachedInstance = mAuthorizedHttpClients.get(checkCachedKey);
        if (cachedInstance!=null) {
            return cachedInstance;
        }
        // Starts from the base client and applies the current timeouts again, so the values from
        // the fields hold even if the base client was built with other ones.
        OkHttpClient client = getBaseHttpClient();
        DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(username, password));

        OkHttpClient.Builder finalClient = client.newBuilder()
                .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .authenticator(authenticator);

        BuildTypeSettings.addNetworkInterceptor(finalClient);
        cachedInstance = finalClient.build();
        mAuthorizedHttpClients.put(checkCachedKey, cachedInstance);
        return cachedInstance;
    }

    /**
     * Same caching scheme as getAuthorizedHttpClient, but answers each challenge with a
     * preemptively built Basic Authorization header instead of digest.
     */
    public OkHttpClient getAuthorizedHttpClientBasicAuth(final String username, final String password) {
        String checkCachedKey = "BasicHttpAuth-" + username + password;
        OkHttpClient cachedInstance = mAuthorizedHttpClients.get(checkCachedKey);
        if (cachedInstance!=null) {
            return cachedInstance;
        }
        OkHttpClient client = getBaseHttpClient();

        OkHttpClient.Builder finalClient = client.newBuilder()
                .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .authenticator(new Authenticator() {
                    @Override
                    public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
                        // Trace: the first 401 has count 1 and is retried with credentials, the
                        // second has count 2 and is retried again, the third has count 3 and ends
                        // the chain, so the server sees at most two authorized attempts.
                        if (responseCount(response) >= 3) {
                            return null; // If we've failed 3 times, give up.
                        }
                        String credential = okhttp3.Credentials.basic(username, password);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                });

        BuildTypeSettings.addNetworkInterceptor(finalClient);
        cachedInstance = finalClient.build();
        mAuthorizedHttpClients.put(checkCachedKey, cachedInstance);
        return cachedInstance;
    }

    /**
     * Returns mHttpClient when it is set; when it is null, a new client is built on each call with
     * the current timeouts and the BuildTypeSettings interceptor.
     */
    public OkHttpClient getBaseHttpClient() {
        if (mHttpClient!=null) {
            return mHttpClient;
        }

        OkHttpClient.Builder finalClient = new OkHttpClient().newBuilder()
                .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        BuildTypeSettings.addNetworkInterceptor(finalClient);
        return finalClient.build();
    }

    /**
     * Digest-auth client for the HTTP_USERNAME and HTTP_PASSWORD values of C.get, cached through
     * getAuthorizedHttpClient like any other credentials.
     */
    public OkHttpClient getP4PHttpClient() {

        return getAuthorizedHttpClient(
                C.get.HTTP_USERNAME,
                C.get.HTTP_PASSWORD
        );
    }

    /**
     * String overloads only parse the URL with Uri.parse and delegate to the Uri versions with the
     * given client.
     */
    public RequestBuilder DELETE(String url, OkHttpClient httpClient) {
        return DELETE(Uri.parse(url), httpClient);
    }

    public RequestBuilder GET(String url, OkHttpClient httpClient) {
        return GET(Uri.parse(url), httpClient);
    }

    public RequestBuilder POST(String url, OkHttpClient httpClient) {
        return POST(Uri.parse(url), httpClient);
    }

    public RequestBuilder HEAD(String url, OkHttpClient httpClient) {
        return HEAD(Uri.parse(url), httpClient);
    }

    public RequestBuilder p4pGET(String url, OkHttpClient httpClient) {
        return p4pGET(Uri.parse(url), httpClient);
    }

    public RequestBuilder p4pPOST(String url, OkHttpClient httpClient) {
        return p4pPOST(Uri.parse(url), httpClient);
    }

    public RequestBuilder p4pHEAD(String url, OkHttpClient httpClient) {
        return p4pHEAD(Uri.parse(url), httpClient);
    }

    /**
     * DELETE, GET and HEAD keep the full URL, query included, on the OkHttp request.
     */
    public RequestBuilder DELETE(Uri url, OkHttpClient httpClient) {

        okhttp3.Request.Builder okReq = new okhttp3.Request.Builder().url(url.toString());

        return new RequestBuilder(url, METHOD.DELETE, okReq, httpClient);
    }

    public RequestBuilder GET(Uri url, OkHttpClient httpClient) {

        okhttp3.Request.Builder okReq = new okhttp3.Request.Builder().url(url.toString());

        return new RequestBuilder(url, METHOD.GET, okReq, httpClient);
    }

    public RequestBuilder HEAD(Uri url, OkHttpClient httpClient) {

        okhttp3.Request.Builder okReq = new okhttp3.Request.Builder().url(url.toString());

        return new RequestBuilder(url, METHOD.HEAD, okReq, httpClient);
    }

    public RequestBuilder POST(Uri url, OkHttpClient httpClient) {

        String sUrl = url.getScheme() + "://" + url.getEncodedAuthority() + url.getEncodedPath();
        okhttp3.Request.Builder okReq = new okhttp3.Request.Builder().url(sUrl);

        return new RequestBuilder(url, METHOD.POST, okReq, httpClient);
    }

    /**
     * Method chosen for a RequestBuilder; build() reads it to pick the body and verb.
     */
    public enum METHOD {
        GET,
        POST,
        PUT,
        HEAD,
        DELETE
    }

    /**
     * p4p overloads with an explicit client first pass the Uri through setupP4PHttpStdParams and
     * then follow the plain GET, HEAD or POST path.
     */
    public RequestBuilder p4pGET(Uri url, OkHttpClient httpClient) {
        return GET(App.get().p4pInstanceParams().setupP4PHttpStdParams(url), httpClient);
    }

    public RequestBuilder p4pHEAD(Uri url, OkHttpClient httpClient) {
        return HEAD(App.get().p4pInstanceParams().setupP4PHttpStdParams(url), httpClient);
    }

    public RequestBuilder p4pPOST(Uri url, OkHttpClient httpClient) {
        return POST(App.get().p4pInstanceParams().setupP4PHttpStdParams(url), httpClient);
    }

    /* String-based aliases, use client with default setting. */
    public RequestBuilder GET(String url) {
        return GET(url, getBaseHttpClient());
    }

    public RequestBuilder POST(String url) {
        return POST(url, getBaseHttpClient());
    }

    public RequestBuilder HEAD(String url) {
        return HEAD(url, getBaseHttpClient());
    }

    /* Uri-based aliases, use client with default setting. */
    public RequestBuilder GET(Uri url) {
        return GET(url, getBaseHttpClient());
    }

    public RequestBuilder POST(Uri url) {
        return POST(url, getBaseHttpClient());
    }

    public RequestBuilder HEAD(Uri url) {
        return HEAD(url, getBaseHttpClient());
    }

    /* p4p String-based aliases, use app's auth-enabled p4p httpclient */
    public RequestBuilder p4pGET(String url) {
        return p4pGET(Uri.parse(url));
    }

    public RequestBuilder p4pHEAD(String url) {
        return p4pHEAD(Uri.parse(url));
    }

    public RequestBuilder p4pPOST(String url) {
        return p4pPOST(Uri.parse(url));
    }

    /**
     * Client-less p4p overloads combine the rewritten Uri with the digest-auth client from
     * getP4PHttpClient.
     */
    public RequestBuilder p4pGET(Uri url) {
        return GET(
                App.get().p4pInstanceParams().setupP4PHttpStdParams(url),
                getP4PHttpClient()
        );
    }

    public RequestBuilder p4pHEAD(Uri url) {
        return HEAD(
                App.get().p4pInstanceParams().setupP4PHttpStdParams(url),
                getP4PHttpClient()
        );
    }

    public RequestBuilder p4pPOST(Uri url) {
        return POST(
                App.get().p4pInstanceParams().setupP4PHttpStdParams(url),
                getP4PHttpClient()
        );
    }

    /**
     * Counts the given response plus every earlier one in its priorResponse chain. Example: a
     * first reply with no prior gives 1, the reply to one retry gives 2.
     */
    static public int responseCount(okhttp3.Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * Mutable collector of everything a request needs; setters return this for chaining, and
     * build() turns the collected state into a Request bound to the current client.
     */
    public static class RequestBuilder {

        protected Uri mUri;
        protected METHOD mMethod;
        protected OkHttpClient mOkHttpClient;
        protected okhttp3.Request.Builder mOkReqBuilder;
        protected Request mReq;
        protected Map<String, String> mAddHeaders = new HashMap<String, String>();
        /**
         * Headers set through setHeaders; when present, build() replaces every header set before
         * them, including User-Agent, unless the map itself contains one.
         */
        protected Map<String, String> mForceHeaders;

        protected ResponseProcessor mRespProcessor;

        /**
         * Raw body from postDataJSON, postPlainText or postXmlText; these setters and postDataFile
         * clear each other's fields, so only the last body kind chosen stays.
         */
        protected RequestBody mAdditionalPostData;
        protected File mPostFile;
        /**
         * Form fields taken from the POST URL's query; in build() they override mPostFormParams
         * entries with the same key.
         */
        protected Map<String, String> mPostFormParamsFromUri = new HashMap<>();
        protected Map<String, String> mPostFormParams = new HashMap<>();
        protected String mPostFileNameParam;

        protected RequestBuilder(
                Uri url,
                METHOD method,
                okhttp3.Request.Builder okReqBuilder,
                OkHttpClient okHttpClient
        ) {
            mUri = url;
            mMethod = method;
            mOkReqBuilder = okReqBuilder;
            mOkHttpClient = okHttpClient;

            // Only POST moves query parameters into the body, since the POST factory removes the
            // query from the URL. From API 11 on, Uri supplies decoded names and values, and for a
            // repeated key getQueryParameter returns the first value.
            if (mMethod==METHOD.POST) {
                if (Build.VERSION.SDK_INT >= 11) {
                    for (String key : url.getQueryParameterNames()) {
                        String val = url.getQueryParameter(key);
                        mPostFormParamsFromUri.put(key, val);
                    }
                } else {
                    // Older platforms split the raw query by hand, so values keep their
                    // percent-encoding and any pair without exactly one '=' is dropped. Example:
                    // "a=1&b&c=x=y" yields only a=1.
                    String query = url.getQuery();
                    if (query!=null) {
                        String[] pairs = query.split("&");
                        for (int i = 0; i < pairs.length; i++) {
                            String[] vals = pairs[i].split("=");
                            if (vals.length == 2) {
                                mPostFormParamsFromUri.put(vals[0], vals[1]);
                            }
                        }
                    }
                }
            }

        }

        /**
         * A repeated header name replaces the earlier value here, and build() applies it with
         * header(), so it also overrides any value set before it.
         */
        public RequestBuilder addHeader(String header, String val) {

            mAddHeaders.put(header, val);

            return this;
        }

        public RequestBuilder addHeaders(Map<String, String> headers) {

            mAddHeaders.putAll(headers);

            return this;
        }

        /**
         * Order matters: User-Agent first, then the forced header set, which replaces everything
         * so far, then the added headers, so added headers always win over both.
         */
        public Request build() {

            mReq = new Request();
            mReq.mOkHttpClient = mOkHttpClient;

            String ua = App.get().p4pInstanceParams().getUserAgent();
            mOkReqBuilder.header(HTTP_UA_HEADER, ua);

            if (mForceHeaders!=null) {
                mOkReqBuilder.headers(Headers.of(mForceHeaders));
            }

            if (mAddHeaders!=null) {
                Set<String> addHeadersKeys = mAddHeaders.keySet();
                for (String key : addHeadersKeys) {
                    String val = mAddHeaders.get(key);
                    mOkReqBuilder.header(key, val);
                }
            }

            // The OkHttp builder defaults to GET, so only the other methods need an explicit call.
            if (mMethod==METHOD.GET) {
                // GET is the request builder's default method
            } else if (mMethod==METHOD.HEAD) {
                mOkReqBuilder.head();
            } else if (mMethod==METHOD.DELETE) {
                mOkReqBuilder.delete();
            } else if (mMethod==METHOD.POST) {

                // Copies the explicit form params first and then lays the URL-derived ones over
                // them, so on a shared key the URL value is sent.
                HashMap<String, String> params = new HashMap<>(mPostFormParams);
                for(Map.Entry<String, String> entry : mPostFormParamsFromUri.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }

                // With neither raw body nor file, the fields go out URL-encoded, as an empty form
                // when there are none.
                if (mAdditionalPostData==null && mPostFile==null) {
                    FormBody.Builder postParams = new FormBody.Builder();
                    for(Map.Entry<String, String> entry : params.entrySet()) {
                        postParams.add(entry.getKey(), entry.getValue());
                    }
                    FormBody post_form_body = postParams.build();
                    mOkReqBuilder.post(post_form_body);
                } else if (mAdditionalPostData!=null) {
                    // A raw body goes out as is when there are no form fields; otherwise it is
                    // sent as an unnamed extra part of a multipart/form-data body after the
                    // fields.
                    if (params.isEmpty()) {
                        mOkReqBuilder.post(mAdditionalPostData);
                    } else {
                        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        for(Map.Entry<String, String> entry : params.entrySet()) {
                            multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                        }
                        multipartBuilder.addPart(mAdditionalPostData);
                        MultipartBody postBody = multipartBuilder.build();
                        mOkReqBuilder.post(postBody);
                    }
                } else if (mPostFile!=null && mPostFileNameParam!=null) {

                    // File uploads are always multipart: the form fields come first, then the file
                    // as a part named by mPostFileNameParam with the file's own name as its
                    // filename.
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for(Map.Entry<String, String> entry : params.entrySet()) {
                        multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                    // The body is created from the File, so the file content is read when the
                    // request is sent, not here.
                    RequestBody fileBody = RequestBody.create(BINARY_FILE, mPostFile);
                    MultipartBody postBody = multipartBuilder.
                            addFormDataPart(
                                    mPostFileNameParam,
                                    mPostFile.getName(),
                                    fileBody
                            )
                            .build();
                    mOkReqBuilder.post(postBody);
                }

            }

            // The OkHttp request is fixed at this point; later setters on this builder affect only
            // the next build().
            mReq.mOkRequest = mOkReqBuilder.build();

            // Without a chosen processor the response body is read as a string.
            if (mRespProcessor==null) {
                mReq.mResponseProcessor = new StringResponseProcessor();
            } else {
                mReq.mResponseProcessor = mRespProcessor;
            }

            return mReq;
        }

        /**
         * Builds a new Request on every call, so each call is an independent execution with its
         * own in-progress flag.
         */
        public Response execSync() {
            return build().execSync();
        }

        /**
         * Each processResponse or save setter replaces the processor chosen before, so the last
         * call wins.
         */
        public RequestBuilder processResponseAsBytes() {
            mRespProcessor = new BytesResponseProcessor();
            return this;
        }

        public RequestBuilder processResponseAsString() {
            mRespProcessor = new StringResponseProcessor();
            return this;
        }

        public RequestBuilder processResponseAsZippedTxtFile() {
            mRespProcessor = new ZippedTxtFileProcessor();
            return this;
        }

        public RequestBuilder processResponseWith(ResponseProcessor customProcessor) {
            mRespProcessor = customProcessor;
            return this;
        }

        public RequestBuilder saveResponseAsFile(File targetFile) {
            mRespProcessor = new DownloadFileProcessor(targetFile);
            return this;
        }

        /**
         * Sets a JSON raw body and clears any file selection; form params added earlier still
         * apply and turn the body into multipart.
         */
        public RequestBuilder postDataJSON(String data) {
            mPostFile = null;
            mPostFileNameParam = null;
            mAdditionalPostData = RequestBody.create(JSON, data);
            return this;
        }

        public RequestBuilder postDataJSON(JSONObject data) {
            return postDataJSON(data.toString());
        }

        public RequestBuilder postDataJSON(JSONArray data) {
            return postDataJSON(data.toString());
        }

        /**
         * Chooses a file upload and clears any raw body; the file is sent only if
         * fileNamePOSTParam is non-null.
         */
        public RequestBuilder postDataFile(String fileNamePOSTParam, File data) {
            mAdditionalPostData = null;
            mPostFileNameParam = fileNamePOSTParam;
            mPostFile = data;
            return this;
        }

        /**
         * Accumulates fields across calls; later calls overwrite earlier values for the same key.
         */
        public RequestBuilder postParams(Map<String, String> params) {
            this.mPostFormParams.putAll(params);
            return this;
        }

        public RequestBuilder postPlainText(String data) {
            mPostFile = null;
            mPostFileNameParam = null;
            mAdditionalPostData = RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, data);
            return this;
        }

        public RequestBuilder postXmlText(String data) {
            mPostFile = null;
            mPostFileNameParam = null;
            mAdditionalPostData = RequestBody.create(MEDIA_TYPE_XML, data);
            return this;
        }

        /**
         * Set custom headers for the request.
         */
        public RequestBuilder setHeaders(Map<String, String> headers) {
            // A null map becomes an empty forced set, which makes build() remove every header set
            // before it, User-Agent included.
            if (headers!=null) {
                mForceHeaders = new HashMap<>(headers);
            } else {
                mForceHeaders = new HashMap<>();
            }
            return this;
        }

        public RequestBuilder withBasicAuth(final String username, final String password) {

            // Wraps the current client, so it composes with withTrustedCerts in either order; the
            // new client belongs only to this builder and is not cached in P4PHttp.
            OkHttpClient.Builder finalClient = mOkHttpClient.newBuilder()
                    .authenticator(new Authenticator() {
                        @Override
                        public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
                            // Same retry limit as getAuthorizedHttpClientBasicAuth: at most two
                            // authorized attempts after the first challenge.
                            if (responseCount(response) >= 3) {
                                return null; // If we've failed 3 times, give up.
                            }
                            String credential = okhttp3.Credentials.basic(username, password);
                            return response.request().newBuilder().header("Authorization", credential).build();
                        }
                    });

            mOkHttpClient = finalClient.build();

            return this;
        }

        public RequestBuilder withTrustedCerts(String ... certsPem) {

            // Null or no certificates leaves the client untouched.
            if (certsPem==null || certsPem.length==0) {
                return this;
            }

            SSLSocketFactory sslSocketFactory;

            try {
                // Builds a trust manager from the given PEM certificates through CryptoUtil and
                // installs it in a fresh TLS context, so this builder's client accepts server
                // chains that check out against those certificates.
                X509TrustManager trustManager = CryptoUtil.trustManagerForCertificates("vjkdsbavkjbsadkb".toCharArray(), certsPem);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Security setup failures are rethrown unchecked, so the builder chain fails at
                // this call rather than at request time.
                throw new RuntimeException(e);
            }

            OkHttpClient.Builder httpClient = mOkHttpClient.newBuilder()
                    .sslSocketFactory(sslSocketFactory);

            mOkHttpClient = httpClient.build();

            return this;
        }

    }

    /**
     * Fills content into a Response made from the OkHttp reply; its return value becomes the
     * request's last response, and errors should be recorded with setProcessingError rather than
     * thrown.
     */
    public interface ResponseProcessor {
        public Response processResponse(Response resp);
    }

    protected static class StringResponseProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response resp) {
            try {
                // string() reads the whole body into memory; a failure leaves mRespContentString
                // null and marks the response unsuccessful.
                resp.mRespContentString = resp.mOkResponse.body().string();
            } catch (Throwable e) {
                resp.setProcessingError(e);
            }

            return resp;
        }

    }

    protected static class BytesResponseProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response resp) {
            try {
                // bytes() reads the whole body into memory, so large downloads belong with
                // DownloadFileProcessor instead.
                resp.mRespContentBytes = resp.mOkResponse.body().bytes();
            } catch (Throwable e) {
                resp.setProcessingError(e);
            }

            return resp;
        }

    }

    /**
     * Streams the body into mTargetFile through a 100 KB buffer instead of holding it in memory;
     * any failure is recorded as a processing error.
     */
    protected static class DownloadFileProcessor implements ResponseProcessor {

        protected File mTargetFile;

        protected DownloadFileProcessor(File targetFile) {
            this.mTargetFile = targetFile;
        }

        @Override
        public Response processResponse(Response resp) {
            try {
                InputStream is = resp.mOkResponse.body().byteStream();

                byte[] buffer = new byte[1024 * 100];

                // Any existing file is deleted first, so the target holds only the new download.
                if (mTargetFile.exists()) {
                    mTargetFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(mTargetFile);

                int bytesRead = is.read(buffer, 0, buffer.length);
                // The loop ends when a read returns a negative count; every non-negative count,
                // including zero, is written before the next read.
                while (bytesRead >= 0) {
                    fos.write(buffer, 0, bytesRead);

                    // A read shorter than the buffer leads to a 5 ms pause before the next read;
                    // an interrupt during the pause is ignored.
                    if (bytesRead < buffer.length) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                        }
                    }

                    bytesRead = FilesUtil.readStreamToFillBuffer(is, buffer);
                }

                is.close();
                fos.flush();
                fos.close();

            } catch (Throwable e) {
                resp.setProcessingError(e);
            }
            return resp;
        }
    }

    /**
     * Unzips only the first entry of a zipped body and stores it as a UTF-8 string; later entries
     * are ignored.
     */
    protected static class ZippedTxtFileProcessor implements ResponseProcessor {

        @Override
        public Response processResponse(Response resp) {

            BufferedInputStream receivedFileStream;
            ZipInputStream zis;
            ByteArrayOutputStream out ;

            try {
                receivedFileStream = new BufferedInputStream(resp.mOkResponse.body().byteStream());
                zis = new ZipInputStream(receivedFileStream);

                // An archive with no entries returns the response with no content and no error, so
                // success() stays true while getContentStr() is null.
                if (zis.getNextEntry() == null) { return resp; }

                byte[] buffer = new byte[1024 * 100];
                out  = new ByteArrayOutputStream();

                int readLen = zis.read(buffer, 0, buffer.length);
                while (readLen >= 0) {
                    out.write(buffer, 0, readLen);
                    readLen = zis.read(buffer, 0, buffer.length);
                }

                zis.closeEntry();
                zis.close();
                out.close();

                resp.mRespContentString = new String(out.toByteArray(), "utf-8");
            } catch (Throwable e) {
                resp.setProcessingError(e);
            }

            return resp;
        }
    }

    /**
     * Base for streaming JSON parsing with Gson's JsonReader: subclasses implement processJson,
     * while this final processResponse sets up the reader and records failures.
     */
    public static abstract class GSONStreamProcessor implements ResponseProcessor {

        protected final String mStreamEncoding = "utf-8";

        public GSONStreamProcessor() {
        }

        @Override
        public final Response processResponse(Response resp) {

            try {

                long contentLen = resp.mOkResponse.body().contentLength();

                BufferedInputStream readerInStream;
                InputStreamReader inReader;
                JsonReader jsonReader;

                // Reads the body through a 32 KB buffer (4 * 1024 * 8 = 32768 bytes) decoded as
                // UTF-8, so the JSON is parsed as it arrives.
                readerInStream = new BufferedInputStream(resp.mOkResponse.body().byteStream(), 4 * 1024 * 8);
                inReader = new InputStreamReader(readerInStream, mStreamEncoding);
                jsonReader = new JsonReader(inReader);

                processJson(jsonReader);

                jsonReader.close();

            } catch (Throwable e ) {
                resp.setProcessingError(e);
            } finally {
                // The body is closed in every case, so an exception from processJson still
                // releases the connection.
                resp.mOkResponse.body().close();
            }

            return resp;
        }

        /**
         * Runtime exceptions thrown here are caught by processResponse and stored as the
         * response's processing error.
         */
        abstract public void processJson(JsonReader jsonReader);
    }

    /**
     * Result of one execution: either an OkHttp reply plus processed content, or a communication
     * error when no usable reply was produced.
     */
    public static class Response {

        protected Request mRequest;
        protected okhttp3.Response mOkResponse = null;
        protected String mRespContentString = null;
        protected byte[] mRespContentBytes = null;
        protected Throwable mCommError = null;
        protected Throwable mProcessingError = null;

        protected Response(Request req, okhttp3.Response okResponse) {
            mRequest = req;
            mOkResponse = okResponse;
        }

        protected Response(Request req, Throwable commError) {
            mRequest = req;
            mCommError = commError;
        }

        /**
         * Returns -1 when no HTTP reply exists, for example after a connection failure.
         */
        public int code() {
            if (mOkResponse==null) {
                return -1;
            }

            return mOkResponse.code();
        }

        /**
         * Does not look at the status code: a 404 whose body was read without error still counts
         * as success, so callers check code() separately.
         */
        public boolean success() {
            return  mOkResponse!=null && mCommError==null && mProcessingError==null;
        }

        /**
         * @return true if server callout completed successfully.
         */
        public boolean commOk() {
            // True even when processing failed afterwards; compare with success(), which also
            // requires no processing error.
            return mOkResponse!=null && mCommError==null;
        }

        public byte[] getContentBytes() {
            return mRespContentBytes;
        }

        public String getContentStr() {
            return mRespContentString;
        }

        /**
         * A communication error takes precedence over a processing error.
         */
        public Throwable getError() {
            if (mCommError!=null) {
                return mCommError;
            }
            return mProcessingError;
        }

        public okhttp3.Response getOkHttpResponse() {
            return mOkResponse;
        }

        public Request getRequest() {
            return mRequest;
        }

        public Headers headers() {
            return mOkResponse==null ? null : mOkResponse.headers();
        }

        public void setProcessingError(Throwable err) {
            mProcessingError = err;
        }
    }

    /**
     * One executable request: the built OkHttp request, the client to send it with and the
     * processor for the reply; mLastResponse is overwritten by each execution.
     */
    public static class Request {

        protected Response mLastResponse;
        protected okhttp3.Request mOkRequest;
        protected OkHttpClient mOkHttpClient;
        protected ResponseProcessor mResponseProcessor;
        protected AtomicBoolean mIsInProgress = new AtomicBoolean(false);

        protected Request() {
        }

        /**
         * Returns at once; OkHttp runs the call on its own threads, and the callbacks store the
         * result in mLastResponse before posting the completion event.
         */
        public void execAsync() {
            mOkHttpClient.newCall(mOkRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures become a Response with a communication error, so commOk()
                    // and success() are false.
                    mLastResponse = new Response(Request.this, e);
                    mIsInProgress.set(false);
                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {

                    // A processor that throws is recorded like a communication failure, through
                    // the constructor that stores mCommError.
                    try {
                        Response resp = new Response(Request.this, response);
                        mLastResponse = mResponseProcessor.processResponse(resp);
                    } catch (Throwable e) {
                        mLastResponse = new Response(Request.this, e);
                    }

                    mIsInProgress.set(false);
                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);

                }
            });
        }

        public Response execSync() {
            // Returns null without sending anything if this Request is already executing
            // synchronously.
            if (mIsInProgress.getAndSet(true)) {
                return null;
            }

            mIsInProgress.set(true);
            try {
                // Blocks the calling thread until the reply arrives and has been processed.
                okhttp3.Response okResp = mOkHttpClient.newCall(mOkRequest).execute();
                Response resp = new Response(this, okResp);
                mLastResponse = mResponseProcessor.processResponse(resp);
            } catch (Throwable e) {
                // Both transport exceptions and processor exceptions end up as a communication
                // error, and the in-progress flag is cleared before returning.
                mLastResponse = new Response(this, e);
                mIsInProgress.set(false);
                return mLastResponse;
            }

            mIsInProgress.set(false);
            return mLastResponse;
        }

        public Response getLastResponse() {
            return mLastResponse;
        }

        public boolean isInProgress() {
            return mIsInProgress.get();
        }
    }

}
