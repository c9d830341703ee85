// Stand-in for the P4P backend's login services: the Erasmo OAuth2 subscription server (password, refresh and
// code+PKCE grants, web login page, entitlements, sessions, revoke), the MOL simple XML login and P4P SSO.
package p4pstandin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import p4pstandin.P4PStandIn.Req;
import p4pstandin.P4PStandIn.Res;

final class Logins implements P4PStandIn.Part {

	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final int TOKEN_SECONDS = 3600;

	/** an issued token: access token or refresh token (a session) */
	private static final class Token {
		final String user, scope, clientId, session;
		final long expires;
		final boolean refresh;

		Token(String aUser, String aScope, String aClientId, String aSession, long aExpires, boolean aRefresh) {
			user = aUser; scope = aScope; clientId = aClientId; session = aSession; expires = aExpires; refresh = aRefresh;
		}
	}

	private final Data mData;
	private final Kiosk mKiosk;
	private final SecureRandom mRandom = new SecureRandom();
	private final byte[] mSecret = new byte[32];
	private final Map<String, Token> mTokens = new HashMap<>();
	private final Map<String, Map<String, String>> mCodes = new HashMap<>();
	private final Map<String, String> mSsoIds = new HashMap<>();

	Logins(Data aData, Kiosk aKiosk) {
		mData = aData;
		mKiosk = aKiosk;
		mRandom.nextBytes(mSecret);
	}

	@Override
	public Res handle(Req r) throws Exception {
		if (r.path.startsWith("/erasmo/")) synchronized (this) {
			return erasmo(r, r.path.substring(7));
		}
		if (r.path.equals("/mol/login")) return mol(r);
		Object[] ap = mKiosk.appPath(r);
		if (ap == null || !((String) ap[1]).startsWith("/sso/")) return null;
		Data.App a = (Data.App) ap[0];
		Kiosk.State s = mKiosk.state(a);
		synchronized (s) {
			synchronized (this) {
				return sso(r, a, s, ((String) ap[1]).substring(4));
			}
		}
	}

	// ### users and entitlements ###

	private Object user(String aLogin, String aPassword) {
		for (Object u : Json.list(mData.accounts, "users"))
			if (Json.s(u, "login", "").equalsIgnoreCase(aLogin == null ? "" : aLogin.trim()) && Json.s(u, "password", "").equals(aPassword)) return u;
		return null;
	}

	private Object user(String aLogin) {
		for (Object u : Json.list(mData.accounts, "users")) if (Json.s(u, "login", "").equalsIgnoreCase(aLogin)) return u;
		return null;
	}

	/** "<externalId>.<yyyyMMdd>" for every issue of a title with that external id inside the user's entitlement periods */
	private List<String> entitlements(Object aUser) {
		List<String> ids = new ArrayList<>();
		for (Object e : Json.list(aUser, "entitlements")) {
			String id = Json.s(e, "id", "");
			LocalDate from = mData.ago(e, "fromAgo"), to = mData.ago(e, "toAgo");
			for (Data.App a : mData.apps.values())
				for (Data.Group g : a.groups)
					if (List.of(Json.s(g.props, "externalId", "").split(",")).contains(id))
						for (Data.Doc d : g.docs) {
							String ent = id + "." + d.date.format(YMD);
							if (!d.date.isBefore(from) && !d.date.isAfter(to) && !ids.contains(ent)) ids.add(ent);
						}
		}
		return ids;
	}

	// ### Erasmo OAuth2 ###

	private String random() {
		byte[] b = new byte[24];
		mRandom.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** an HS256 JWT whose payload carries the user as "sub" (the app reads it for tracking) */
	private String jwt(String aUser, String aScope, long aExp) throws Exception {
		Base64.Encoder enc = Base64.getEncoder();
		String head = enc.encodeToString(Json.str(Json.obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
		String body = enc.encodeToString(Json.str(Json.obj("sub", aUser, "scope", aScope, "exp", aExp, "jti", random())).getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
		return head + "." + body + "." + enc.encodeToString(mac.doFinal((head + "." + body).getBytes(StandardCharsets.UTF_8)));
	}

	private Token bearer(Req r) {
		String auth = r.header("Authorization");
		Token t = auth != null && auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7).trim()) : null;
		return t != null && !t.refresh && t.expires > System.currentTimeMillis() / 1000 ? t : null;
	}

	private Object client(String aId, String aSecret, String aRedirect) {
		for (Object c : Json.list(mData.accounts, "clients"))
			if (Json.s(c, "id", "").equals(aId) && (aSecret == null || Json.s(c, "secret", "").equals(aSecret))
					&& (aRedirect == null || Json.list(c, "redirectUris").contains(aRedirect))) return c;
		return null;
	}

	private void revokeSession(String aSession) {
		mTokens.values().removeIf(t -> t.session.equals(aSession));
	}

	private Res erasmo(Req r, String aPath) throws Exception {
		switch (aPath) {
			case "/oauth/token":
				if (r.method.equals("DELETE")) {
					Token t = bearer(r);
					if (t == null) return P4PStandIn.json(401, Json.obj("error", "invalid_token"));
					revokeSession(t.session);
					return P4PStandIn.json(Json.obj());
				}
				return token(r);
			case "/oauth/revoke": {
				Token t = mTokens.get(r.p("token", ""));
				if (t != null) revokeSession(t.session);
				return P4PStandIn.json(Json.obj());
			}
			case "/entitlements": {
				Token t = bearer(r);
				if (t == null || !t.scope.contains("read:entitlements")) return P4PStandIn.json(401, Json.obj("error", "invalid_token"));
				List<Object> list = new ArrayList<>();
				for (String e : entitlements(user(t.user))) list.add(Json.obj("id", e, "valid", true));
				return P4PStandIn.json(list);
			}
			case "/sessions": {
				Token t = bearer(r);
				if (t == null || !t.scope.contains("remove:tokens")) return P4PStandIn.json(401, Json.obj("error", "invalid_token"));
				int before = mTokens.size();
				mTokens.values().removeIf(x -> x.user.equals(t.user));
				return P4PStandIn.json(Json.obj("revoked", before - mTokens.size()));
			}
			case "/oauth/authorize":
				return authorize(r);
			case "/forgot":
				return P4PStandIn.html(200, "Passwort vergessen", "<h1>Passwort vergessen</h1><p>Wenden Sie sich an den Leserservice: "
						+ "<a href=\"mailto:leserservice@az.invalid\">leserservice@az.invalid</a>.</p>");
			default:
				return P4PStandIn.notFound(r);
		}
	}

	@SuppressWarnings("unchecked")
	private Res token(Req r) throws Exception {
		Object body = Json.tryParse(r.bodyText);
		Map<String, Object> p = body instanceof Map ? (Map<String, Object>) body : new HashMap<>(r.params);
		String grant = Json.s(p, "grant_type", ""), clientId = Json.s(p, "client_id", "");
		if (client(clientId, Json.s(p, "client_secret", ""), null) == null) return P4PStandIn.json(401, Json.obj("error", "invalid_client"));
		String login, session = null, requested = Json.s(p, "scope", "read:entitlements");
		switch (grant) {
			case "password": {
				Object u = user(Json.s(p, "username", null), Json.s(p, "password", null));
				if (u == null) return P4PStandIn.json(401, Json.obj("error", "invalid_grant", "error_description", "wrong user name or password"));
				login = Json.s(u, "login", "");
				break;
			}
			case "refresh_token": {
				Token t = mTokens.get(Json.s(p, "refresh_token", ""));
				if (t == null || !t.refresh) return P4PStandIn.json(401, Json.obj("error", "invalid_grant", "error_description", "unknown refresh token"));
				login = t.user;
				session = t.session;
				if (!t.scope.contains("read:entitlements")) requested = requested.replace("read:entitlements", "");
				break;
			}
			case "authorization_code": {
				Map<String, String> c = mCodes.remove(Json.s(p, "code", ""));
				String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
						MessageDigest.getInstance("SHA-256").digest(Json.s(p, "code_verifier", "").getBytes(StandardCharsets.US_ASCII)));
				if (c == null || !c.get("client").equals(clientId) || !c.get("redirect").equals(Json.s(p, "redirect_uri", ""))
						|| !c.get("challenge").equals(challenge) || Long.parseLong(c.get("expires")) < System.currentTimeMillis())
					return P4PStandIn.json(401, Json.obj("error", "invalid_grant", "error_description", "code, redirect uri or code verifier do not match"));
				login = c.get("user");
				break;
			}
			default:
				return P4PStandIn.json(400, Json.obj("error", "unsupported_grant_type"));
		}
		StringBuilder scope = new StringBuilder();
		for (String sc : new String[] {"read:entitlements", "remove:tokens"}) if (requested.contains(sc)) scope.append(scope.length() > 0 ? " " : "").append(sc);
		String refresh = null;
		if (session == null) {
			Object u = user(login);
			long sessions = mTokens.values().stream().filter(t -> t.refresh && t.user.equals(login)).count();
			if (sessions >= Json.i(u, "maxSessions", 2)) { // too many devices: only allowed to remove the other sessions
				if (!requested.contains("remove:tokens")) return P4PStandIn.json(401, Json.obj("error", "invalid_grant", "error_description", "too many sessions"));
				scope = new StringBuilder("remove:tokens");
			}
			session = refresh = random();
			mTokens.put(refresh, new Token(login, scope.toString(), clientId, session, Long.MAX_VALUE, true));
		} else {
			for (Map.Entry<String, Token> e : mTokens.entrySet()) if (e.getValue().refresh && e.getValue().session.equals(session)) refresh = e.getKey();
		}
		long exp = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
		String access = jwt(login, scope.toString(), exp);
		mTokens.put(access, new Token(login, scope.toString(), clientId, session, exp, false));
		return P4PStandIn.json(Json.obj("access_token", access, "refresh_token", refresh, "expires_in", TOKEN_SECONDS, "scope", scope.toString(), "token_type", "Bearer"));
	}

	private static String enc(String aText) {
		return URLEncoder.encode(aText, StandardCharsets.UTF_8);
	}

	private static String hidden(Req r, String... aNames) {
		StringBuilder b = new StringBuilder();
		for (String n : aNames) b.append("<input type=\"hidden\" name=\"").append(n).append("\" value=\"").append(Issues.html(r.p(n, ""))).append("\">");
		return b.toString();
	}

	/** an HTML page that sends the web view on to the URL (the app catches that navigation) */
	static Res redirectPage(String aUrl) {
		String u = Issues.html(aUrl);
		return P4PStandIn.html(200, "Weiter", "<meta http-equiv=\"refresh\" content=\"0;url=" + u + "\"><p><a href=\"" + u + "\">Weiter</a></p>"
				+ "<script>location.replace(" + Json.str(aUrl) + ");</script>");
	}

	private Res authorize(Req r) {
		String redirect = r.p("redirect_uri", "");
		if (!"code".equals(r.p("response_type")) || r.p("code_challenge") == null || client(r.p("client_id", ""), null, redirect) == null)
			return P4PStandIn.html(400, "Fehler", "<h1>Ungültige Anmeldeanfrage</h1><p>Client, Weiterleitung oder PKCE-Parameter fehlen.</p>");
		String error = "";
		if (r.post()) {
			Object u = user(r.p("username"), r.p("password"));
			if (u != null) {
				String code = random();
				mCodes.put(code, Map.of("user", Json.s(u, "login", ""), "client", r.p("client_id"), "redirect", redirect,
						"challenge", r.p("code_challenge"), "expires", Long.toString(System.currentTimeMillis() + 300_000)));
				return redirectPage(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + (r.p("state", "").isEmpty() ? "" : "&state=" + enc(r.p("state"))));
			}
			error = "<p class=\"err\">E-Mail-Adresse oder Passwort ist falsch.</p>";
		}
		return P4PStandIn.html(200, "Anmelden", "<h1>Anmelden</h1>" + error + "<form method=\"post\">"
				+ hidden(r, "response_type", "redirect_uri", "client_id", "code_challenge", "code_challenge_method", "scope", "state")
				+ "<p><input name=\"username\" type=\"email\" placeholder=\"E-Mail\" value=\"" + Issues.html(r.p("username", "")) + "\"></p>"
				+ "<p><input name=\"password\" type=\"password\" placeholder=\"Passwort\"></p><p><button type=\"submit\">Anmelden</button></p></form>"
				+ "<p><a href=\"" + Issues.html(redirect + "?error=access_denied&message=" + enc("Anmeldung abgebrochen")) + "\">Abbrechen</a> · "
				+ "<a href=\"/erasmo/forgot\">Passwort vergessen?</a></p>");
	}

	// ### MOL simple login ###

	private Res mol(Req r) {
		Object u = user(r.p("username"), r.p("password"));
		if (u == null || r.p("uuid", "").isEmpty())
			return P4PStandIn.text(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><message>Benutzername oder Passwort ist falsch."
					+ "</message></error>");
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><products>");
		for (String e : entitlements(u)) b.append("<product><id>").append(Issues.html(e)).append("</id></product>");
		return P4PStandIn.text(200, "application/xml", b.append("</products>").toString());
	}

	// ### P4P SSO ###

	/** logs the device into the user's SSO account: the account's app id (the device's one on first login) */
	private Kiosk.Account ssoLogin(Data.App a, Kiosk.State s, String aUdid, Object aUser) {
		String ssoId = mSsoIds.computeIfAbsent(a.id + "/" + Json.s(aUser, "login", ""), k -> a.prefix + "-SSO-" + (mSsoIds.size() + 1));
		Kiosk.Account acc = null;
		for (Kiosk.Account x : s.accounts.values()) if (ssoId.equals(x.ssoId)) acc = x;
		if (acc != null) return mKiosk.bind(a, s, aUdid, acc.appId);
		String own = s.deviceApp.get(aUdid);
		acc = own != null && s.accounts.get(own).ssoId == null ? s.accounts.get(own) : mKiosk.bind(a, s, aUdid, null);
		acc.ssoId = ssoId;
		return acc;
	}

	private Res sso(Req r, Data.App a, Kiosk.State s, String aPath) {
		String udid = r.p("udid");
		if (aPath.equals("/api/login")) {
			Object u = user(r.p("email"), r.p("password"));
			if (u == null || udid == null) return P4PStandIn.json(Json.arr(Json.obj("status", "err", "error", "login failed")));
			Kiosk.Account acc = ssoLogin(a, s, udid, u);
			return P4PStandIn.json(Json.arr(Json.obj("appId", acc.appId, "ssoId", acc.ssoId, "token", random())));
		}
		if (aPath.equals("/login")) {
			String error = "";
			if (r.post()) {
				Object u = user(r.p("email"), r.p("password"));
				if (u != null && udid != null && !udid.isEmpty()) {
					Kiosk.Account acc = ssoLogin(a, s, udid, u);
					return redirectPage(Kiosk.url(r, a, "/sso/webview/" + acc.appId + "/" + acc.ssoId + "/" + random()));
				}
				error = "<p class=\"err\">Anmeldung fehlgeschlagen.</p>";
			}
			return P4PStandIn.html(200, "Anmelden", "<h1>" + Issues.html(a.name) + " – Anmelden</h1>" + error + "<form method=\"post\">"
					+ "<input type=\"hidden\" name=\"udid\" id=\"udid\" value=\"" + Issues.html(r.p("udid", "")) + "\">"
					+ "<input type=\"hidden\" name=\"application_id\" id=\"application_id\" value=\"" + a.id + "\">"
					+ "<p><input name=\"email\" type=\"email\" placeholder=\"E-Mail\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Passwort\"></p>"
					+ "<p><button type=\"submit\">Anmelden</button></p></form><p><a href=\"register\">Registrieren</a> · <a href=\"lost-password\">Passwort vergessen</a></p>"
					+ "<script>function setParams(udid, appVersion, applicationId, osVersion, deviceType, lang, country) {"
					+ "document.getElementById('udid').value = decodeURIComponent(udid);"
					+ "document.getElementById('application_id').value = decodeURIComponent(applicationId); }</script>");
		}
		if (aPath.startsWith("/webview/")) return P4PStandIn.html(200, "Angemeldet", "<h1>Sie sind angemeldet.</h1>");
		if (aPath.equals("/logout")) {
			String ssoId = r.p("p4pssoId");
			String own = udid == null ? null : s.deviceApp.get(udid);
			if (own == null || ssoId == null || !ssoId.equals(s.accounts.get(own).ssoId)) return P4PStandIn.json(Json.obj("error", "not logged in"));
			mKiosk.bind(a, s, udid, null); // the device gets an app id of its own again
			s.resetDevices.add(udid);
			return P4PStandIn.json(Json.obj("appId", "null", "p4pssoId", "null"));
		}
		if (aPath.equals("/register") || aPath.equals("/lost-password"))
			return P4PStandIn.html(200, a.name, aPath.equals("/register") ? "<h1>Registrieren</h1><p>Ein Konto legt der Leserservice für Sie an.</p>"
					: "<h1>Passwort vergessen</h1><p>Der Leserservice schickt Ihnen ein neues Passwort.</p>");
		return P4PStandIn.notFound(r);
	}
}
