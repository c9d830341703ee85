/*
 * Stand-in for the P4P backend the apps talk to (the real servers can't be had). It stands in for:
 *   - the P4P platform: main JSON (/pdf/companies_v2.json), zipped pdf places, covers/page thumbnails, issue zips and
 *     page zips (HTTP Range), app ids and devices, payments list/buy/probe abo, coupons, print-abo check, push
 *     registration and DirectPush channels, external-abo reports, hello messages, imprint/privacy/terms pages,
 *     article template zip, rich media icons zip;
 *   - P4P Life: in-app messages, push-open tracking, switches, tracking config and event upload;
 *   - the PITC cloud (kvstore, files, index.json, merge) and the GS/TM search server (search, topic monitor, bookmarks);
 *   - P4P SSO (web login, login endpoint, logout);
 *   - the external subscription servers: Erasmo OAuth2 (password / refresh / code+PKCE grants, web login page,
 *     entitlements, sessions, revoke) and the MOL simple XML login;
 *   - Sollazo WIS brochure/publication widgets, viewer, document JSON and page images.
 * Everything is computed from the data folder (stubs/p4pserver/data) and from what the apps sent; state is kept in memory.
 *
 * Start:  javac -d /tmp/p4p-classes $(find stubs/p4pserver/src -name '*.java')
 *         java -cp /tmp/p4p-classes p4pstandin.P4PStandIn [port] [dataDir]     (or -Dp4p.port=, -Dp4p.data=; port 8080)
 * In a test: P4PStandIn s = new P4PStandIn(dataDir, 0).start(); ... s.getBaseUrl() ... s.stop(); (s.start() again: same port)
 * URL layout: everything hangs below the base URL http://127.0.0.1:<port> (the apps' BASE_URL); the main JSON names
 * the rest, per app below /p4p/<applicationId>/ . External login base: <base>/erasmo, MOL login: <base>/mol/login.
 * The base URL <base>/without/<key> gives a broken main JSON: its companies lack that key; <base>/minversion/<v> one that
 * asks apps older than version v to update.
 */
package p4pstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** The stand-in server: parses requests and hands them to its parts. */
public final class P4PStandIn {

	/** a parsed request: query and form/multipart fields in params, uploaded files in files */
	static final class Req {
		String method, path, base, bodyText;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> fileNames = new LinkedHashMap<>();
		HttpExchange ex;

		String p(String aKey) {
			return params.get(aKey);
		}

		String p(String aKey, String aDef) {
			String v = params.get(aKey);
			return v == null || v.isEmpty() ? aDef : v;
		}

		/** a std parameter of the apps: its value arrives URL-encoded once more */
		String std(String... aKeys) {
			for (String k : aKeys) {
				String v = params.get(k);
				if (v == null || v.isEmpty()) continue;
				try {
					return v.contains("%") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v;
				} catch (IllegalArgumentException e) {
					return v;
				}
			}
			return null;
		}

		String header(String aName) {
			return ex.getRequestHeaders().getFirst(aName);
		}

		boolean post() {
			return "POST".equals(method);
		}
	}

	/** a response */
	static final class Res {
		int status = 200;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int aStatus, String aType, byte[] aBody) {
			status = aStatus;
			type = aType;
			body = aBody;
		}

		Res header(String aName, String aValue) {
			headers.put(aName, aValue);
			return this;
		}
	}

	static Res json(int aStatus, Object aJson) {
		return new Res(aStatus, "application/json; charset=utf-8", Json.str(aJson).getBytes(StandardCharsets.UTF_8));
	}

	static Res json(Object aJson) {
		return json(200, aJson);
	}

	static Res text(int aStatus, String aType, String aText) {
		return new Res(aStatus, aType + "; charset=utf-8", aText.getBytes(StandardCharsets.UTF_8));
	}

	static Res html(int aStatus, String aTitle, String aBody) {
		return text(aStatus, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + Issues.html(aTitle) + "</title><style>body{font-family:sans-serif;margin:16px}input,button{font-size:1em;margin:4px 0;padding:6px}"
				+ ".err{color:#b00}</style></head><body>" + aBody + "</body></html>");
	}

	static Res notFound(Req r) {
		return text(404, "text/plain", "not found: " + r.path);
	}

	/** bytes with HTTP Range support ("bytes=n-" / "bytes=n-m") */
	static Res bytes(Req r, String aType, byte[] aData) {
		String range = r.header("Range");
		if (range == null || !range.startsWith("bytes=")) return new Res(200, aType, aData).header("Accept-Ranges", "bytes");
		String[] se = range.substring(6).split("-", 2);
		try {
			int from = se[0].isEmpty() ? Math.max(0, aData.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
			int to = se[0].isEmpty() || se[1].isEmpty() ? aData.length - 1 : Math.min(aData.length - 1, Integer.parseInt(se[1]));
			if (from >= aData.length || from > to)
				return new Res(416, "text/plain", new byte[0]).header("Content-Range", "bytes */" + aData.length);
			byte[] part = java.util.Arrays.copyOfRange(aData, from, to + 1);
			return new Res(206, aType, part).header("Content-Range", "bytes " + from + "-" + to + "/" + aData.length).header("Accept-Ranges", "bytes");
		} catch (NumberFormatException e) {
			return new Res(416, "text/plain", new byte[0]).header("Content-Range", "bytes */" + aData.length);
		}
	}

	interface Part {
		/** the response, or null when the request is not for this part */
		Res handle(Req r) throws Exception;
	}

	private final Data mData;
	private int mRequestedPort;
	private HttpServer mServer;
	private final List<Part> mParts;

	public P4PStandIn(File aDataDir, int aPort) throws IOException {
		mData = new Data(aDataDir);
		mRequestedPort = aPort;
		Issues issues = new Issues();
		Kiosk kiosk = new Kiosk(mData, issues);
		mParts = List.of(kiosk, new Search(mData, kiosk), new Logins(mData, kiosk), new Wis(mData));
	}

	public synchronized P4PStandIn start() throws IOException {
		if (mServer != null) return this;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort), 50);
		mServer.createContext("/", this::exchange);
		mServer.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "p4p-stand-in");
			t.setDaemon(true);
			return t;
		}));
		mServer.start();
		return this;
	}

	/** stops serving; a later start() serves the same data on the same port again */
	public synchronized void stop() {
		if (mServer == null) return;
		mRequestedPort = getPort();
		mServer.stop(0);
		mServer = null;
	}

	/** the port bound (the real one when 0 was asked for) */
	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	private void exchange(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = parse(ex);
			res = null;
			for (Part p : mParts) if ((res = p.handle(r)) != null) break;
			if (res == null) res = notFound(r);
		} catch (Throwable t) {
			t.printStackTrace();
			res = text(500, "text/plain", "error: " + t);
		}
		if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
		for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
		if (!head) try (OutputStream o = ex.getResponseBody()) {
			o.write(res.body);
		}
		ex.close();
	}

	private static void form(Map<String, String> aInto, String aQuery) {
		if (aQuery == null || aQuery.isEmpty()) return;
		for (String kv : aQuery.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
			aInto.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
		form(r.params, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		r.bodyText = new String(body, StandardCharsets.UTF_8);
		if (type != null && type.startsWith("multipart/form-data")) multipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (type != null && type.startsWith("application/x-www-form-urlencoded")) form(r.params, r.bodyText);
		return r;
	}

	private static int indexOf(byte[] aData, byte[] aWhat, int aFrom) {
		outer:
		for (int i = aFrom; i <= aData.length - aWhat.length; i++) {
			for (int k = 0; k < aWhat.length; k++) if (aData[i + k] != aWhat[k]) continue outer;
			return i;
		}
		return -1;
	}

	/** multipart/form-data: text fields into params, file fields into files */
	private static void multipart(Req r, byte[] aBody, String aBoundary) {
		byte[] sep = ("--" + aBoundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(aBody, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2; // CRLF after the boundary
			int next = indexOf(aBody, sep, start);
			if (next < 0 || start >= aBody.length) break;
			int headEnd = indexOf(aBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(aBody, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = java.util.Arrays.copyOfRange(aBody, headEnd + 4, next - 2);
			String name = attr(head, "name"), file = attr(head, "filename");
			if (name != null && file != null) {
				r.files.put(name, value);
				r.fileNames.put(name, file);
			} else if (name != null) r.params.put(name, new String(value, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String aHead, String aName) {
		int i = aHead.indexOf(" " + aName + "=\"");
		if (i < 0) i = aHead.indexOf(";" + aName + "=\"");
		if (i < 0) return null;
		int s = i + aName.length() + 3;
		return aHead.substring(s, aHead.indexOf('"', s));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("p4p.port", "8080"));
		File data = new File(args.length > 1 ? args[1] : System.getProperty("p4p.data", "stubs/p4pserver/data"));
		P4PStandIn s = new P4PStandIn(data, port).start();
		System.out.println("P4P stand-in listening on " + s.getBaseUrl() + " with data " + data.getAbsolutePath());
	}
}
