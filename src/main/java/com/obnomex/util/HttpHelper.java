/*
 * Static helpers for HTTP work on top of OkHttp. Some methods build clients: a plain one, ones
 * that answer digest or basic authentication challenges (kept in a shared map keyed by the
 * credentials), and copies that carry an in-memory, per-host cookie jar. The Request*,
 * downloadFile and UnzipJSONFile wrappers each send one request through the app's P4PHttp instance
 * with execSync and copy the outcome into the generic Response holder. A failed send leaves the
 * code at 0 and only sets the error. Two kinds of background thread also live here: repeated
 * HEAD-based connection tests, at most one per URL, and fire-and-forget hits retried up to a fixed
 * number of attempts.
 */
package com.obnomex.util;

import android.util.Log;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
	/**
	 * Log tag used when a HitThread attempt fails.
	 */
	public static final java.lang.String DBG_TAG = "HttpHelper";

	/**
	 * The three timeouts are read only when a client is built. Changing them affects only clients
	 * built afterwards, and clients already in mAuthorizedHttpClients keep the values they were
	 * built with.
	 */
	public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 30*1000;
	public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60*1000;
	public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60*1000;
	public static final String HTTP_UA_HEADER = "User-Agent";

	public static final String HTTP_LAST_MODIFIED = "Last-Modified";
	public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
	
	public static final MediaType JSON
			= MediaType.parse("application/json; charset=utf-8");
	private static final MediaType BINARY_FILE
			= MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");


	  private static OkHttpClient mHttpClient;
	/**
	 * Clients shared by both authenticated factories. Basic-auth keys get a "BasicHttpAuth-"
	 * prefix, so user "a" with password "b" maps to "ab" for digest and "BasicHttpAuth-ab" for
	 * basic, and each scheme gets its own client.
	 */
	private static HashMap<String, OkHttpClient> mAuthorizedHttpClients = new HashMap<>();

	/**
	 * Returns mHttpClient when it is set. Otherwise it builds a client with the three timeouts and
	 * the build-type network interceptor.
	 */
	public static OkHttpClient getHttpClient() {
        if (mHttpClient != null)
        {
            return mHttpClient;
        }

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        // Every client factory here hands its builder to BuildTypeSettings just before build(), so
        // whatever that adds applies to every client they return.
        BuildTypeSettings.addNetworkInterceptor(builder);
        return builder.build();
    }

    /**
     * Looks the client up by username+password and returns the stored one if present. Otherwise it
     * builds a digest-authenticating client, stores it under that key and returns it.
     */
    public static OkHttpClient getAuthorizedHttpClient(String username, String password)
    {
		String map_key = username+password;

		OkHttpClient foundClient = mAuthorizedHttpClients.get(map_key);
		if(foundClient != null){
			return foundClient;
		}

        OkHttpClient client = new OkHttpClient();
        DigestAuthenticator digestAuth = new DigestAuthenticator(new Credentials(username, password));
        OkHttpClient.Builder builder = client.newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        // An OkHttp authenticator is consulted only after the server answers with an
        // authentication challenge, so the first request of each exchange goes out without
        // credentials.
        builder.authenticator(digestAuth);

        BuildTypeSettings.addNetworkInterceptor(builder);

        OkHttpClient newClient = builder.build();
        mAuthorizedHttpClients.put(map_key, newClient);

		return newClient;
    }

	/**
	 * Same lookup-or-build pattern as the digest factory, but the authenticator replies to
	 * challenges with a basic Authorization header.
	 */
	public static OkHttpClient getAuthorizedHttpClientBasicAuth(final String username, final String password)
	{
		String map_key = "BasicHttpAuth-"+username+password;

		OkHttpClient foundClient = mAuthorizedHttpClients.get(map_key);
		if(foundClient != null){
			return foundClient;
		}


		OkHttpClient client = new OkHttpClient();

		OkHttpClient.Builder builder = client.newBuilder();
		builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);


		builder.authenticator(new Authenticator() {
			@Override
			public Request authenticate(Route route, okhttp3.Response response) {
				// responseCount counts this response plus its prior responses. The first challenge
				// gives 1 and the second gives 2, and both are retried. The third gives 3 and
				// returns null, which makes OkHttp stop and hand that response to the caller.
				if (responseCount(response) >= 3) {
					return null; // If we've failed 3 times, give up.
				}

				// Written fully qualified because the imported Credentials is the digest library's
				// class. This one encodes username:password for the basic scheme.
				String credential = okhttp3.Credentials.basic(username, password);
				return response.request().newBuilder()
						.header("Authorization", credential)
						.build();
			}
		});

		BuildTypeSettings.addNetworkInterceptor(builder);


		OkHttpClient newClient = builder.build();
		mAuthorizedHttpClients.put(map_key, newClient);

		return newClient;

	}

	
	/**
	 * Runs a GET through the given client. On success it copies the status code, the Last-Modified
	 * date (null when the header is absent) and the body as a string. On failure it stores only
	 * the error, leaving the code at 0 and the content null.
	 */
	public static Response<String> RequestGet(OkHttpClient client, String url)
	{

        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().GET(url, client)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

		return resp;
	}

	public static Response<byte[]> RequestGetBin(OkHttpClient client, String url) {
        final Response<byte[]> resp = new Response<byte[]>();
        // processResponseAsBytes is chained before execSync so the body is read as bytes, which
        // getContentBytes then returns.
        P4PHttp.Response p4pResp = App.get().p4pHttp().GET(url, client)
                .processResponseAsBytes()
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final byte[] content = p4pResp.getContentBytes();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
	}

    /**
     * Overloads without a client build the request with p4pGET or p4pPOST instead of GET or
     * POST(url, client).
     */
    public static Response<String> RequestGet(String url) {
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pGET(url)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
    }


    public static Response<byte[]> RequestGetBin(String url) {
        final Response<byte[]> resp = new Response<byte[]>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pGET(url)
                .processResponseAsBytes()
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final byte[] content = p4pResp.getContentBytes();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
    }



    /**
     * The flag picks the builder: true uses p4pGET and false uses plain GET. Both results are
     * handled the same way afterwards.
     */
    public static Response<String> RequestGet(String url, boolean withSecurityHeaders)
	{

		final Response<String> resp = new Response<String>();

		P4PHttp.RequestBuilder builder;
		if(withSecurityHeaders){
			builder = App.get().p4pHttp().p4pGET(url);
		}else{
			builder = App.get().p4pHttp().GET(url);
		}

		P4PHttp.Response p4pResp = builder.build().execSync();
		if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
			final String content = p4pResp.getContentStr();
			resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
		
		return resp;
	}

	/**
	 * Fetches through the p4pGET overload, then rewrites every "charset=macintosh" in the text to
	 * "charset=utf-8". For example, "<meta charset=macintosh>" becomes "<meta charset=utf-8>". The
	 * pattern has no regex metacharacters, so replaceAll matches it literally. Only the text
	 * changes; the body has already been decoded.
	 */
	public static Response<String> RequestGetHtml(String url)
	{
		Response<String> response = RequestGet(url);

		// A failed request leaves the content null, so the rewrite is skipped.
		if(response.getContent() != null){
			response.setContent(response.getContent().replaceAll("charset=macintosh", "charset=utf-8"));
		}
		return response;

	}

	
	/**
	 * Sends a GET through the given client, applying the caller's map with setHeaders, and copies
	 * the outcome like the other wrappers.
	 */
	public static Response<String> RequestGetWithHeaders(OkHttpClient client, String url, HashMap<String, String> headers)
	{

		final Response<String> resp = new Response<String>();
		P4PHttp.Response p4pResp = App.get().p4pHttp().GET(url, client).setHeaders(headers)
                .execSync();
		if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
			final String content = p4pResp.getContentStr();
			resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
		
		return resp;		
	}

	public static Response<String> RequestGetWithHeaders(String url, HashMap<String, String> headers) {

		final Response<String> resp = new Response<String>();
		// Unlike the other overloads without a client, this one starts from GET(url), not p4pGET.
		P4PHttp.Response p4pResp = App.get().p4pHttp().GET(url).setHeaders(headers)
				.execSync();
		if (p4pResp.success()) {
			resp.setHttpCode(p4pResp.code());
			resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
			final String content = p4pResp.getContentStr();
			resp.setContent(content);
		} else {
			resp.mThrownError = p4pResp.getError();
		}


		return resp;
	}

	
	/**
	 * Sends params through postParams on a POST made with the caller's client.
	 */
	public static Response<String> RequestPost(OkHttpClient client, String url, HashMap<String, String> params)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().POST(url, client).postParams(params)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
		
		return resp;
	}

    public static Response<String> RequestPost(String url, HashMap<String, String> params)
    {
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pPOST(url).postParams(params)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;
    }


    /**
     * Attaches params and then the file under the name fName, and sends them in one POST.
     */
    public static Response<String> RequestPostWithFile(OkHttpClient client, String url, HashMap<String, String> params, String fName, File file)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().POST(url, client).postParams(params).postDataFile(fName, file)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
		
		return resp;		
	 
	}


    public static Response<String> RequestPostWithFile(String url, HashMap<String, String> params, String fName, File file)
    {
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pPOST(url).postParams(params).postDataFile(fName, file)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;

    }
	
	/**
	 * Sends the JSON object as the body of a p4pPOST request.
	 */
	public static Response<String> RequestPost(String url, JSONObject json) {
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pPOST(url).postDataJSON(json)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
	}

	public static Response<String> RequestPost(String url, String username, String password, String plainText, String contentType)
	{
        final Response<String> resp = new Response<String>();
        // The client comes from P4PHttp's own getAuthorizedHttpClient, not the factory in this
        // class.
        OkHttpClient authorizedClient = App.get().p4pHttp().getAuthorizedHttpClient(username, password);
        // The body is sent as plain text, and the caller's contentType is added as an explicit
        // Content-Type header.
        P4PHttp.Response p4pResp = App.get().p4pHttp().POST(url, authorizedClient).postPlainText(plainText)
                .addHeader(HTTP_CONTENT_TYPE_HEADER, contentType)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
	}

	public static Response<String> RequestPost(OkHttpClient client, String url, String plainText, String contentType)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().POST(url, client).postPlainText(plainText)
                .addHeader(HTTP_CONTENT_TYPE_HEADER, contentType)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
	}
	
	
	/**
	 * The body is written to downloadedFile by saveResponseAsFile. The Response<Void> carries only
	 * the code, the Last-Modified date or the error, and its content stays null.
	 */
	public static Response<Void> downloadFile(String url, File downloadedFile) {
        final Response<Void> resp = new Response<Void>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pGET(url)
                .saveResponseAsFile(downloadedFile)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;
	}

	/**
	 * Same as the overload above, but the request is GET(url, client) on the caller's client.
	 */
	public static Response<Void> downloadFile(OkHttpClient client, String url, File downloadedFile) {
        final Response<Void> resp = new Response<Void>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().GET(url,client)
                .saveResponseAsFile(downloadedFile)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
	}


    /**
     * POST with no body arguments, built with p4pPOST and read as a string.
     */
    public static Response<String> RequestPost(String url)
    {
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().p4pPOST(url)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp ;
    }

	public static Response<String> RequestPost(OkHttpClient client, String url)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().POST(url,client)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp ;
	}
	
	



	/**
	 * POST of a JSON object through the caller's client, with no extra headers.
	 */
	public static Response<String> RequestPost(OkHttpClient client, String url, JSONObject json)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.Response p4pResp = App.get().p4pHttp().POST(url, client).postDataJSON(json)
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;

	 
	} 

	/**
	 * Both json and headers are optional. A null json sends the POST with no JSON body, and a null
	 * or empty map adds no headers.
	 */
	public static Response<String> RequestPost(OkHttpClient client, String url, JSONObject json, HashMap<String, String> headers)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(url, client);
        if (json != null)
        {
            builder = builder.postDataJSON(json);
        }
        if (headers != null && headers.size() > 0)
        {
            // Each map entry becomes one addHeader call. Headers are added in HashMap iteration
            // order, which is unspecified.
            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = headers.get(key);
                builder = builder.addHeader(key, value);
            }
        }
        P4PHttp.Response p4pResp = builder.execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;


	} 
	
	/**
	 * Same shape as the JSON POST with headers, but the builder comes from DELETE, so any JSON is
	 * sent as a DELETE body.
	 */
	public static Response<String> RequestDelete(OkHttpClient client, String url, JSONObject json, HashMap<String, String> headers)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.RequestBuilder builder = App.get().p4pHttp().DELETE(url, client);
        if (json != null)
        {
            builder = builder.postDataJSON(json);
        }
        if (headers != null && headers.size() > 0)
        {
            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = headers.get(key);
                builder = builder.addHeader(key, value);
            }
        }
        
        P4PHttp.Response p4pResp = builder
                .execSync();
        
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;


	} 


	public static Response<String> RequestPost(OkHttpClient client, String url, JSONArray json, HashMap<String, String> headers)
	{
        final Response<String> resp = new Response<String>();
        P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(url, client);
        // Same as the JSONObject overload, but the body is a JSON array.
        if (json != null) builder = builder.postDataJSON(json);
        
        if (headers != null && headers.size() > 0)
        {
            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = headers.get(key);
                builder = builder.addHeader(key, value);
            }
        }
        
        
        P4PHttp.Response p4pResp = builder.execSync();
        
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }

        return resp;

	} 



	/**
	 * Fetches with p4pGET and chains processResponseAsZippedTxtFile, so getContentStr returns the
	 * text P4PHttp extracts from the zipped response.
	 */
	public static Response<String> UnzipJSONFile(String url)
	{
        final Response<String> resp = new Response<String>();
        final P4PHttp.Response p4pResp = App.get().p4pHttp().p4pGET(url)
                .processResponseAsZippedTxtFile()
                .execSync();
        if (p4pResp.success()) {
            resp.setHttpCode(p4pResp.code());
            resp.mLastModified = p4pResp.headers().getDate(HTTP_LAST_MODIFIED);
            final String content = p4pResp.getContentStr();
            resp.setContent(content);
        } else {
            resp.mThrownError = p4pResp.getError();
        }
        return resp;
	}


    /**
     * Cookie jar that keeps cookies in memory only, grouped by the request URL's exact host.
     * Cookies are lost when the jar is discarded.
     */
    static class MemoryCookieJar implements CookieJar
    {
        final HashMap<String, List<Cookie>> cookiesByHost = new HashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Merge rule: a stored cookie is dropped when an incoming one has the same name,
            // domain and path. Every incoming cookie is then appended. For example, stored [a, b]
            // and incoming [b2, c], where b2 matches b, give [a, b2, c].
            List<Cookie> merged = new ArrayList<>();
            List<Cookie> stored = cookiesByHost.get(url.host());
            if (stored != null)
            {
                for (Cookie old : stored)
                {
                    boolean replaced = false;
                    for (Cookie c : cookies)
                    {
                        if (c.name().equals(old.name()) && c.domain().equals(old.domain()) && c.path().equals(old.path()))
                        {
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) merged.add(old);
                }
            }
            merged.addAll(cookies);
            cookiesByHost.put(url.host(), merged);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Returns the stored list itself. For an unknown host it returns a new empty list
            // without storing it.
            List<Cookie> list = cookiesByHost.get(url.host());
            if (list == null)
            {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * Builds a client with all of prevClient's settings plus a fresh MemoryCookieJar, so each call
     * gets its own cookie store and prevClient is left unchanged.
     */
    public static OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient prevClient)
    {
        OkHttpClient.Builder newBuilder = prevClient.newBuilder();
        newBuilder = newBuilder.cookieJar(new MemoryCookieJar());
        BuildTypeSettings.addNetworkInterceptor(newBuilder);
        OkHttpClient newClient = newBuilder.build();
        return newClient;
    }

    //-- test ----------------------------------------------------------------

    public static boolean runConnectionTest(String url, boolean useHead, HttpConnectionTestCallback callback)
    {
        // Locking the map makes lookup, insert and start one step, so only one test thread runs
        // per URL. If one already runs, it gets the new callback and false is returned. Otherwise
        // a new thread is registered, started and true is returned.
        synchronized (mConnectionTestsByUrl)
        {
            ConnectionTestThread foundThread = mConnectionTestsByUrl.get(url);
            if (foundThread != null){
                foundThread.setCallback(callback);
                return false;
            }

            ConnectionTestThread newThread = new ConnectionTestThread(url, useHead, callback);
            mConnectionTestsByUrl.put(url, newThread);
            newThread.start();
            return true;
        }

    }

    /**
     * Running connection tests by URL. Every read and write happens while synchronized on this
     * map.
     */
    private static final HashMap<String, ConnectionTestThread> mConnectionTestsByUrl = new HashMap<String, ConnectionTestThread>();

    /**
     * Repeats a HEAD request to url and lets the callback's return value decide whether to wait,
     * repeat at once or stop.
     */
    private static class ConnectionTestThread extends java.lang.Thread
    {
        private String url;
        private HttpConnectionTestCallback callback;
        private boolean useHead = false;

        public ConnectionTestThread(String newUrl, boolean useHead, HttpConnectionTestCallback callback) {
            this.url = newUrl;
            this.useHead = useHead;
            this.callback = callback;
        }

        /**
         * Synchronized on the thread, like setCallback, so a callback swap cannot interleave with
         * a call. With no callback it returns -1, which stops the loop.
         */
        private synchronized int notifyResult(boolean commStatusOk, int httpCode)
        {
            if (callback == null) return -1;
            return callback.onHttpConnectionTestResult(commStatusOk, httpCode);
        }

        synchronized void setCallback(HttpConnectionTestCallback newCallback)
        {
            callback = newCallback;
        }

        @Override
        public void run() {

            boolean runThread = true;
            while (runThread)
            {
                try
                {

                    P4PHttp.Response p4pResp;
                    // useHead picks the builder: true uses p4pHEAD and false uses plain HEAD. Both
                    // send a HEAD request.
                    if(useHead){
                        p4pResp = App.get().p4pHttp().p4pHEAD(url).execSync();
                    }else{
                        p4pResp = App.get().p4pHttp().HEAD(url).execSync();
                    }

                    // The callback's return value is used as the delay. A negative value ends the
                    // test, 0 repeats at once, and a positive value sleeps that many milliseconds
                    // first. For example, returning 5000 retests about every five seconds.
                    int sleepTimeMillis = notifyResult(p4pResp.commOk(), p4pResp.code());
                    if (sleepTimeMillis < 0){
                        runThread = false;
                    }
                    else if (sleepTimeMillis > 0)
                    {
                        // An interrupted or failed sleep is ignored and the loop goes on to the
                        // next request.
                        try{
                            sleep(sleepTimeMillis);
                        }catch (Throwable t){}
                    }
                }
                catch (Throwable err)
                {
                    // Any throwable from the request or the callback ends the thread. The URL is
                    // removed first so a later runConnectionTest can start a new test.
                    synchronized (mConnectionTestsByUrl) {
                        mConnectionTestsByUrl.remove(url);
                    }
                    return;
                }
            }

            // The normal exit also removes the entry, so a later call to runConnectionTest gets
            // true and starts a new thread.
            synchronized (mConnectionTestsByUrl) {
                mConnectionTestsByUrl.remove(url);
            }
        }



    }
    
    /**
     * The return value sets the delay in milliseconds before the next test. A negative value stops
     * the test.
     */
    public interface HttpConnectionTestCallback
    {
        public int onHttpConnectionTestResult(boolean commStatusOk, int httpCode);
    }


	// Hits url in the background, retrying until the result code matches any of 'successCodes'
	public static void makeHit(String url) {
		(new HitThread(url, 3, new int[]{ 200, 201, 202, 203, 204 })).start();
	}
	/**
	 * With maxAttempts of 0 or less the thread sends nothing. Attempts follow each other with no
	 * delay.
	 */
	public static void makeHit(String url, int maxAttempts, int[] successCodes) {
		(new HitThread(url, maxAttempts, successCodes)).start();
	}
	/**
	 * Uses HttpURLConnection directly instead of OkHttp or P4PHttp.
	 */
	private static class HitThread extends Thread {
		String url;
		int remainingAttempts;
		int[] successCodes;

		public HitThread(String url, int maxAttempts, int[] successCodes) {
			this.url = url;
			this.remainingAttempts = maxAttempts;
			this.successCodes = successCodes;
		}

		@Override
		public void run() {
			boolean okHit = false;
			// The post-decrement checks the old value, so maxAttempts 3 allows attempts while the
			// count is 3, 2 and 1. The loop ends sooner once a code in successCodes is seen.
			while (!okHit && (remainingAttempts-- > 0)) {
				try {
					URL connectURL = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) connectURL.openConnection();
					connection.connect();
					int httpResponseCode = connection.getResponseCode();
					// Linear scan. A code matching any entry counts as a hit. For example, 204
					// matches the default list and 304 does not.
					for (int i = 0; i < successCodes.length; i++) {
						if(httpResponseCode == successCodes[i]) {
							okHit = true;
							break;
						}
					}

					// Read and discard the response body
					byte[] buffer = new byte[1024];
					// For status codes of 400 and above, HttpURLConnection.getInputStream throws.
					// The throw is caught below and counts as a used attempt. okHit is set before
					// this point, so a failure while reading still ends the loop after a hit.
					InputStream is = connection.getInputStream();
					while(is.read(buffer) > 0){}

					is.close();
					connection.disconnect();
				} catch (Throwable err) {
					// Errors are only logged, and the loop then tries again while attempts remain.
					Log.e(DBG_TAG, "HitRequest", err);
				}
			}
		}
	}

	
	/**
	 * Follows priorResponse links, which OkHttp sets for redirects and authentication retries. A
	 * first response gives 1, and one with two earlier responses gives 3.
	 */
	public static int responseCount(okhttp3.Response response) {
		int result = 1;
		while ((response = response.priorResponse()) != null) {
			result++;
		}
		return result;
	}

    //-------------------------------------------------------------------------------------------------

    public static class Response<T>
    {
        /**
         * mHttpCode and mCommStatus are primitives with explicit defaults. The content, the
         * Last-Modified date and the error stay null until a wrapper sets them.
         */
        protected int    mHttpCode;
        protected boolean mCommStatus;
        protected Date   mLastModified;
        protected T      mContent;
        protected Throwable mThrownError;

        /**
         * A new Response starts with code 0 and mCommStatus true. The wrappers in this class never
         * change mCommStatus.
         */
        public Response()
        {
            mHttpCode = 0;
            mCommStatus = true;
        }

        public T getContent() {
            return mContent;
        }

        public int getHttpCode() {
            return mHttpCode;
        }

        public Date getLastModified() {
            return mLastModified;
        }
        public Throwable getThrownError()
        {
            return mThrownError;
        }

        /**
         * True only for exactly 200 with mCommStatus true. A 201 returns false, and so does a
         * failed send, which leaves the code at 0.
         */
        public boolean httpOK()
        {
            return ((mHttpCode == 200) && (mCommStatus == true));
        }

        public void setCommStatus(boolean commStatus) {
            this.mCommStatus = commStatus;
        }

        public boolean commStatusOk() {
            return mCommStatus;
        }

        public void setContent(T content) {
            this.mContent = content;
        }

        public void setHttpCode(int httpCode) {
            this.mHttpCode = httpCode;
        }

    }

}
