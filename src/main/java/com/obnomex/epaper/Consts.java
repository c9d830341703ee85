package com.obnomex.epaper;

/**
 * App constants. get stays null until create() runs, which AZApp.setupConfig does first.
 */
public class Consts {

	public static Consts get;

	public static void create() {
		// Each call replaces the instance that get holds.
		get = new Consts();
	}

	// #########################################################################
	// ### APP (AZ): the servers are the local stand-in unless the system property "p4p.baseUrl" names another one
	// #########################################################################
	public final String BUNDLE_ID = "com.newscope.epaper.az";
	public final String APPLICATION_ID = "az";
	public final String APP_VERSION = "3.1.10"; // must be a prefix of the manifest versionName
	public final String APP_NAME = "AZ";
	public final String APP_PREFFIX = "AZ";

	/**
	 * Read once when Consts is created, and every URL below is built from it.
	 */
	public final String BASE_URL = System.getProperty( "p4p.baseUrl", "http://127.0.0.1:8080" );
	public final String HTTP_USERNAME = "az";
	public final String HTTP_PASSWORD = "az";
	/**
	 * 30 * 60 = 1800 seconds, which is half an hour.
	 */
	public final int RE_INIT_INTERVAL_SEC = 30 * 60;

	// %@ = abo code, password / postcode, print abo id
	public final String PRINT_ABO_DE_URL = BASE_URL + "/printabo/de?code=%@&password=%@&id=%@";
	public final String PRINT_ABO_CH_URL = BASE_URL + "/printabo/ch?code=%@&password=%@&id=%@";

	// seeds of the keys of the local encrypted stores (at least 7 characters)
	public final String SETTINGS_SK = "az-settings-store";
	public final String ABO_STORE_SK = "az-abo-store";
	public final String ARCHIVE_STORE_SK = "az-archive-store";
	public final String RESTORED_ABO_TRANSACTION_PREFFIX = "Restored-Abo-";

	// Google Play licence key of the app (base64): none is set, so no purchase verifies
	public final String GOOGLE_PLAY_PUBLIC_KEY = "";

	/**
	 * The ERASMO_* paths below are appended to this URL.
	 */
	public final String EXT_ABO_BASE_URL = BASE_URL + "/erasmo";
	public final String EXT_ABO_CLIENT_ID = "az-android";
	public final String EXT_ABO_SECRET = "az-android-secret";
	public final String EXT_ABO_PASSWORD_REMIND_URL = EXT_ABO_BASE_URL + "/forgot";
	public final String MOL_LOGIN_URL = BASE_URL + "/mol/login";

	/**
	 * This gives BASE_URL + "/p4p/az/html/privacy". The other pages differ only in the last
	 * segment.
	 */
	public final String PRIVACY_URL = BASE_URL + "/p4p/" + APPLICATION_ID + "/html/privacy";
	public final String IMPRESSUM_URL = BASE_URL + "/p4p/" + APPLICATION_ID + "/html/impressum";
	public final String AGB_URL = BASE_URL + "/p4p/" + APPLICATION_ID + "/html/terms";
	public final String NEWS_URL = BASE_URL + "/p4p/" + APPLICATION_ID + "/html/news";

	public final String PUSH_NEWS_CHANNEL = "az-news";
	public final String PUSH_PDF_CHANNEL = "az-pdf";
	public final String PUSH_AUTO_DOWNLOAD_CHANNEL = "az-autodownload";

	// tracking and consent ids: none are set (AppCenter is not started)
	public final String APP_CENTER_ID = "";
	public final String IVW_OFFER_ID = "";
	public final String CMP_PM_ID = "";
	public final String CMP_PROPERTY_NAME = "";
	public final int CMP_PROPERTY_ID = 0;
	public final int CMP_ACCOUNT_ID = 0;

	// #########################################################################
	// ### EXTERNAL ABO (ERASMO, OAUTH2) - paths below BaseApp.getExtAboBaseUrl()
	// #########################################################################
	public final String ERASMO_LOGIN_PATH = "/oauth/token";
	public final String ERASMO_REVOKE_PATH = "/oauth/revoke";
	public final String ERASMO_ENTITLEMENTS_PATH = "/entitlements";
	public final String ERASMO_RESET_SESSION_PATH = "/sessions";

	// %1$s redirect uri (url encoded), %2$s client id, %3$s PKCE code challenge
	public final String ERASMO_WEB_VIEW_LOGIN_PATH = "/oauth/authorize?response_type=code&redirect_uri=%1$s"
			+ "&client_id=%2$s&code_challenge=%3$s&code_challenge_method=S256&scope=read%%3Aentitlements%%20remove%%3Atokens";
	public final String ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN = "http://app.vendor.example/login";

	public final String ERASMO_AUTH_HEADER = "Authorization";
	/**
	 * The trailing space is needed because the token is appended directly after it.
	 */
	public final String ERASMO_AUTH_VALUE = "Bearer ";

	// keys of the token response
	public final String ERASMO_ACCESS_TOKEN = "access_token";
	public final String ERASMO_REFRESH_TOKEN = "refresh_token";
	/**
	 * In OAuth2 token responses expires_in is given in seconds.
	 */
	public final String ERASMO_EXPIRE = "expires_in";
	public final String ERASMO_SCOPE = "scope";

	// keys of an entitlement
	public final String ERASMO_ENTITLEMENT_ID = "id";
	public final String ERASMO_ENTITLEMENT_VALID = "valid";

	// #########################################################################
	// ### SOLLAZO WIS: the secret the widgets' access token is signed with (HS256: at least 32 bytes)
	// #########################################################################
	public final String SOLLAZO_ACCESS_TOKEN_SECRET = "az-sollazo-access-token-secret-local";
}
