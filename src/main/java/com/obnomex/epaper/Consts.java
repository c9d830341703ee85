package com.obnomex.epaper;

public class Consts {

	public static Consts get;

	public static void create() {
		get = new Consts();
	}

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
	public final String ERASMO_AUTH_VALUE = "Bearer ";

	// keys of the token response
	public final String ERASMO_ACCESS_TOKEN = "access_token";
	public final String ERASMO_REFRESH_TOKEN = "refresh_token";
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
