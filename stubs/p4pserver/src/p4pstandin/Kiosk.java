// Stand-in for the P4P backend: the P4P platform part (main JSON, pdf places, issue files and images, app ids,
// payments, coupons, probe abo, print abo, push, P4P Life, PITC cloud, hello messages, HTML pages, resources).
package p4pstandin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import p4pstandin.P4PStandIn.Req;
import p4pstandin.P4PStandIn.Res;

final class Kiosk implements P4PStandIn.Part {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter RELEASE = DateTimeFormatter.ofPattern("dd/MM/yy");
	private static final Pattern COVER = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-\\d+-page-0-cover(-big)?\\.jpg");
	private static final Pattern THUMB = Pattern.compile("/pdf/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-\\d+-page-(\\d+)-thumb-gs\\.jpg");
	private static final Pattern FILE = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/([^/]+)");
	private static final Pattern APP = Pattern.compile("/p4p/([^/]+)(/.*)");

	/** a P4P AppID: its devices, what was bought/granted for it, its SSO account */
	static final class Account {
		final String appId;
		final Set<String> devices = new LinkedHashSet<>();
		final List<Map<String, Object>> payments = new ArrayList<>();
		final Set<String> coupons = new HashSet<>();
		final Set<Integer> probeGroups = new HashSet<>();
		String ssoId;

		Account(String aAppId) {
			appId = aAppId;
		}
	}

	/** what an app's users stored here */
	static final class State {
		int counter = 1000000, orders; // app ids of 10 characters, as the apps ask for at least that
		final Map<String, String> deviceApp = new HashMap<>();
		final Map<String, Account> accounts = new LinkedHashMap<>();
		final Set<String> resetDevices = new HashSet<>();
		final Map<String, String> pushTokens = new HashMap<>();
		final Map<String, Boolean> pushOn = new HashMap<>();
		final Map<String, Set<String>> channels = new HashMap<>();
		final Map<String, Set<Integer>> confirmedMsgs = new HashMap<>();
		final Map<String, Integer> inappSwitch = new HashMap<>();
		final List<Object> pushOpens = new ArrayList<>(), events = new ArrayList<>(), aboReports = new ArrayList<>();
		final Map<String, Map<String, String>> kv = new HashMap<>();
		final Map<String, Map<String, Object[]>> files = new HashMap<>(); // user -> name -> {bytes, lastModified, metadata}

		String newOrderId(Data.App a) {
			return a.prefix + "-ORDER-" + (++orders);
		}
	}

	private final Data mData;
	private final Issues mIssues;
	private final Map<String, State> mStates = new HashMap<>();
	private final String mStamp;

	Kiosk(Data aData, Issues aIssues) {
		mData = aData;
		mIssues = aIssues;
		mStamp = aData.today.atStartOfDay().format(DATE_TIME);
	}

	synchronized State state(Data.App a) {
		return mStates.computeIfAbsent(a.id, k -> new State());
	}

	static String now() {
		return LocalDateTime.now().format(DATE_TIME);
	}

	/** the app and the rest of a path /p4p/<applicationId>/<rest>, null if there is no such app */
	Object[] appPath(Req r) {
		Matcher m = APP.matcher(r.path);
		if (!m.matches() || !mData.apps.containsKey(m.group(1))) return null;
		return new Object[] {mData.apps.get(m.group(1)), m.group(2)};
	}

	static String url(Req r, Data.App a, String aPath) {
		return r.base + "/p4p/" + a.id + aPath;
	}

	@Override
	public Res handle(Req r) throws Exception {
		if (r.path.matches("(/(without|minversion)/[^/]+)?/pdf/companies_v2\\.json")) return mainJson(r);
		if (r.path.startsWith("/pdf/places/")) return places(r);
		Matcher m;
		if ((m = COVER.matcher(r.path)).matches() || (m = THUMB.matcher(r.path)).matches()) return image(r, m);
		if ((m = FILE.matcher(r.path)).matches()) return issueFile(r, m);
		if (r.path.startsWith("/printabo/")) return printAbo(r);
		Object[] ap = appPath(r);
		if (ap == null) return null;
		Data.App a = (Data.App) ap[0];
		String rest = (String) ap[1];
		State s = state(a);
		synchronized (s) {
			switch (rest) {
				case "/appid": return appIdGet(r, a, s);
				case "/register": return register(r, a, s);
				case "/unregister": return unregister(r, s);
				case "/resetflag": s.resetDevices.remove(udid(r)); return okArr();
				case "/resetappid": return resetAppId(r, a, s);
				case "/payments": return P4PStandIn.json(Json.arr(Json.obj("status", "ok", "payments", account(r, a, s).payments)));
				case "/buy": return buy(r, a, s);
				case "/probeabo": return probeAbo(r, a, s);
				case "/coupon": return coupon(r, a, s);
				case "/externalabo": s.aboReports.add(new LinkedHashMap<>(r.params)); return okArr();
				case "/mobile": return push(r, s);
				case "/directpush/puchannel": return channels(r, a, s);
				default:
			}
			if (rest.startsWith("/life/")) return life(r, a, s, rest.substring(5));
			if (rest.startsWith("/pitc/")) return cloud(r, a, s, rest.substring(5));
			if (rest.startsWith("/html/")) return page(r, a, rest.substring(6));
			if (rest.startsWith("/res/")) return resource(r, a, rest.substring(5));
		}
		return null;
	}

	static Res okArr() {
		return P4PStandIn.json(Json.arr(Json.obj("status", "ok")));
	}

	static Res errArr(String aError) {
		return P4PStandIn.json(Json.arr(Json.obj("status", "err", "error", aError, "currentDate", now())));
	}

	// ### main JSON ###

	private Map<String, Object> company(Req r, Data.App a) {
		String p = r.base + "/p4p/" + a.id;
		Map<String, Object> country = Json.obj("pubPdfPlacesJSONZIP", r.base + "/pdf/places/" + a.id + ".zip", "advertisementsJSON", "",
				"pubPdfPlacesJSON", r.base + "/pdf/places/" + a.id + ".json", "categoriesJSON", "", "pdfCategoriesJSON", "");
		Map<String, Object> countries = new LinkedHashMap<>();
		for (Object c : a.list("countries")) countries.put(c.toString(), Json.arr(country));
		Map<String, Object> mapping = new LinkedHashMap<>();
		for (Data.Group g : a.groups) if (g.region != null) mapping.put(Integer.toString(g.id), g.region);
		Map<String, Object> params = new LinkedHashMap<>(Json.map(a.raw, "gsParams"));
		params.putAll(Json.obj("GSBaseURL", p + "/gs", "PITCService", p + "/pitc/", "PITCContentUrl", p + "/pitc/content/",
				"sollazoMapping", Json.str(mapping), "privacyUrl", p + "/html/privacy", "termsOfUseUrl", p + "/html/terms",
				"impressumUrl", p + "/html/impressum", "forgottenPWUrl", r.base + "/erasmo/forgot", "aboInfoText", Json.s(Json.map(a.raw, "pages"), "aboinfo", ""),
				"secureDownload", "0"));
		Map<String, Object> hello = new LinkedHashMap<>();
		Map<String, Object> texts = Json.map(a.raw, "hello");
		for (String type : texts.keySet()) {
			Map<String, Object> langs = new LinkedHashMap<>();
			for (String lang : Json.map(texts, type).keySet())
				if (lang.length() == 2) langs.put(lang, Json.obj("messageUrl", p + "/html/hello-" + type + "?lang=" + lang, "messageModified", mStamp,
						"minVersion", Json.s(Json.map(texts, type), "minVersion", "0")));
			hello.put(type, Json.obj("androidSm", langs, "androidTab", langs));
		}
		hello.put("Tutorial", Json.obj("androidSm", Json.obj("de", Json.obj("messageUrl", p + "/res/tutorial.zip", "messageModified", mStamp))));
		return Json.obj("appId", a.id, "companyId", a.companyId, "companyName", a.name,
				"advertisementsJSON", "", "advertisementsJSONUpdate", "", "pdfCategoriesJSON", "", "pdfCategoriesJSONUpdate", "",
				"couponCheck", p + "/coupon?udid=%@&code=%@", "crashreportURL", "", "getAppIdUrl", p + "/appid", "minVersion", "0",
				"paymentsBuyV2", p + "/buy", "paymentsList", p + "/payments?udid=%@", "paymentsProbeAbo", p + "/probeabo",
				"pdfPlacesJSONUpdate", mStamp, "productsJSON", "", "productsJSONUpdate", "",
				"pubPdfPlacesJSON", country.get("pubPdfPlacesJSON"), "pubPdfPlacesJSONZIP", country.get("pubPdfPlacesJSONZIP"),
				"pushServerUrl", p + "/mobile", "registerDeviceUrl", p + "/register", "unregisterDeviceUrl", p + "/unregister",
				"setResetFlagUrl", p + "/resetflag", "resetAppIdUrl", p + "/resetappid", "renderTimeout", 30, "topTitleLimit", 10,
				"updateText", Json.s(a.raw, "updateText", ""), "androidStoreLink", Json.s(a.raw, "androidStoreLink", ""), "countryPdfPlaceJSON", countries, "feedbackEmail", Json.obj("de", Json.s(a.raw, "feedbackEmail", ""), "en", Json.s(a.raw, "feedbackEmail", "")),
				"impressumUrl", p + "/html/impressum", "impressumModified", mStamp, "privacyUrl", p + "/html/privacy", "privacyModified", mStamp,
				"filesHTML", Json.obj("privacy", Json.obj("url", p + "/html/privacy", "modified", mStamp), "impressum", Json.obj("url", p + "/html/impressum", "modified", mStamp),
						"termsOfUse", Json.obj("url", p + "/html/terms", "modified", mStamp)),
				"inAppMsg", true, "p4plifeApiUrl", p + "/life", "parameters", params,
				"settings", Json.obj("forAll", Json.obj("SSO", Json.obj("baseUrl", p + "/sso", "login", "/login", "logout", "/logout?udid={udid}&p4pssoId={p4pssoId}",
						"register", "/register", "lost-password", "/lost-password", "loginEndpoint", p + "/sso/api/login"))),
				"externalAbo", p + "/externalabo", "messageActive", 1, "helloMessages", hello,
				"richmediaIconsZipModified", mStamp, "richmediaIconsZipUrl", p + "/res/icons.zip",
				"avTemplateZipModified", mStamp, "avTemplateZipAndroidUrl", p + "/res/avtemplate.zip", "akamaiUrl", "", "probeAboOncePerApp", "0");
	}

	/** below the base URL <base>/without/<key> each company lacks that key (a broken server); below <base>/minversion/<v> the
	 *  apps older than version v must update */
	private Res mainJson(Req r) {
		String wanted = r.std("application_id", "applicationId");
		String without = r.path.startsWith("/without/") ? r.path.split("/")[2] : null;
		String minVersion = r.path.startsWith("/minversion/") ? r.path.split("/")[2] : "";
		List<Object> list = new ArrayList<>();
		for (Data.App a : mData.apps.values()) if (wanted == null || wanted.equals(a.id)) {
			Map<String, Object> c = company(r, a);
			c.put("minAndroidAppVersion", minVersion);
			c.remove(without);
			list.add(c);
		}
		return P4PStandIn.json(list).header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(mData.today.atStartOfDay().atOffset(ZoneOffset.UTC)));
	}

	// ### pdf places ###

	private Map<String, Object> docJson(Data.Doc d) {
		Issues.Built b = mIssues.get(d);
		Map<String, Object> j = Json.obj("id", d.id, "groupId", d.group.id, "filetype", d.group.filetype,
				"media_size", 0, "compression", "zip", "hasMedia", !d.isHtml(),
				"pdf_size", b.downloadZip().length, "issue_zip", b.issueZip(), "release_date_full", d.date.format(RELEASE),
				"pdf_update", d.date.atTime(4, 0).format(DATE_TIME), "media_json_update", d.date.atTime(4, 0).format(DATE_TIME),
				"name", d.name, "pages", d.pages.size());
		if (d.isPageByPage()) j.put("pageByPage", 1);
		if (d.free) j.put("products", Json.arr(Json.obj("available", 1, "productId", d.freeProductId())));
		return j;
	}

	private Object placesJson(Data.App a) {
		List<Object> groups = new ArrayList<>();
		int order = 0;
		for (Data.Group g : a.groups) {
			List<Object> docs = new ArrayList<>(), products = new ArrayList<>();
			for (Data.Doc d : g.docs) docs.add(docJson(d));
			for (Object p : g.products) products.add(Json.obj("available", 1, "subscriptionPeriod", Json.i(p, "subscriptionPeriod", 1), "productId", Json.s(p, "productId", "")));
			Map<String, Object> props = new LinkedHashMap<>(g.props);
			props.put("pdfscount", g.docs.size());
			groups.add(Json.obj("groupName", g.name, "groupId", g.id, "groupProperties", props, "products", products, "documents", docs,
					"order", ++order, "shortname", g.shortName, "fullname", g.name, "languages", Json.obj("de", Json.obj("infoText", g.name))));
		}
		return groups;
	}

	private Res places(Req r) throws Exception {
		String name = r.path.substring("/pdf/places/".length());
		Data.App a = mData.apps.get(name.replaceAll("\\.(zip|json)$", ""));
		if (a == null) return P4PStandIn.notFound(r);
		byte[] json = Json.str(placesJson(a)).getBytes(StandardCharsets.UTF_8);
		if (name.endsWith(".json")) return new Res(200, "application/json; charset=utf-8", json);
		return new Res(200, "application/zip", zip(Map.of(a.id + ".json", json)));
	}

	static byte[] zip(Map<String, byte[]> aEntries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : aEntries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return out.toByteArray();
	}

	// ### issue files and images ###

	private Data.Doc doc(Matcher m) {
		Data.App a = mData.appByCompany(Integer.parseInt(m.group(1)));
		Data.Doc d = a == null ? null : a.docs.get(Integer.parseInt(m.group(3)));
		return d != null && d.group.id == Integer.parseInt(m.group(2)) ? d : null;
	}

	private Res image(Req r, Matcher m) {
		Data.Doc d = doc(m);
		if (d == null) return P4PStandIn.notFound(r);
		Issues.Built b = mIssues.get(d);
		boolean thumb = r.path.endsWith("-thumb-gs.jpg");
		int page = thumb ? Math.max(1, Math.min(b.pages.size(), Integer.parseInt(m.group(4)))) : 1;
		int width = thumb ? 150 : m.group(4) != null ? 600 : 200;
		return new Res(200, "image/jpeg", Issues.image(b.pages.get(page - 1), width, thumb, "jpg"))
				.header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(d.date.atStartOfDay().atOffset(ZoneOffset.UTC)));
	}

	private Res issueFile(Req r, Matcher m) {
		Data.Doc d = doc(m);
		byte[] data = d == null ? null : mIssues.get(d).zips.get(m.group(4));
		if (data != null && d.broken) data = java.util.Arrays.copyOf(data, data.length / 2); // the data marks its zips broken: sent cut off
		return data == null ? P4PStandIn.notFound(r) : P4PStandIn.bytes(r, "application/zip", data);
	}

	// ### app id ###

	static String udid(Req r) {
		return r.std("udid", "UDID");
	}

	/** the account the device is registered with, a new one on first contact (callers hold the state's lock) */
	Account account(Req r, Data.App a, State s) {
		String udid = udid(r), appId = udid == null ? r.std("appid", "appId") : s.deviceApp.get(udid);
		if (appId == null && udid != null) return bind(a, s, udid, null);
		Account acc = appId == null ? null : s.accounts.get(appId);
		return acc != null ? acc : new Account("");
	}

	/** registers the device with the account of the app id (a new account when null) */
	Account bind(Data.App a, State s, String aUdid, String aAppId) {
		String old = s.deviceApp.get(aUdid);
		if (old != null) s.accounts.get(old).devices.remove(aUdid);
		String id = aAppId != null ? aAppId : a.prefix + "-" + (++s.counter);
		Account acc = s.accounts.computeIfAbsent(id, Account::new);
		acc.devices.add(aUdid);
		s.deviceApp.put(aUdid, id);
		return acc;
	}

	private Res appIdGet(Req r, Data.App a, State s) {
		String udid = udid(r), oldUdid = r.std("old_udid");
		if (udid == null) return errArr("udid missing");
		boolean isNew = false;
		if (!s.deviceApp.containsKey(udid)) {
			String moved = oldUdid == null ? null : s.deviceApp.get(oldUdid);
			if (moved != null) s.accounts.get(moved).devices.remove(oldUdid);
			bind(a, s, udid, moved);
			isNew = moved == null;
		}
		Account acc = s.accounts.get(s.deviceApp.get(udid));
		Map<String, Object> o = Json.obj("appId", acc.appId, "new", isNew ? 1 : 0, "reset", s.resetDevices.contains(udid) ? 1 : 0, "status", "ok",
				"currentDate", LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME));
		if (acc.ssoId != null) o.putAll(Json.obj("sso_id", acc.ssoId, "p4pssoId", acc.ssoId));
		return P4PStandIn.json(Json.arr(o));
	}

	private Res register(Req r, Data.App a, State s) {
		String udid = udid(r), appId = r.std("appid", "appId");
		Account acc = appId == null ? null : s.accounts.get(appId.toUpperCase(Locale.ROOT));
		if (udid == null || acc == null) return errArr("unknown app id");
		if (!acc.devices.contains(udid) && acc.devices.size() >= a.maxDevices) return errArr("max devices!");
		bind(a, s, udid, acc.appId);
		return P4PStandIn.json(Json.arr(Json.obj("status", "ok", "payments", acc.payments)));
	}

	private Res unregister(Req r, State s) {
		String udid = udid(r), appId = r.std("appid", "appId");
		Account acc = appId == null ? null : s.accounts.get(appId.toUpperCase(Locale.ROOT));
		if (udid == null || acc == null || !acc.devices.remove(udid)) return errArr("device not registered with this app id");
		s.deviceApp.remove(udid);
		return okArr();
	}

	private Res resetAppId(Req r, Data.App a, State s) {
		Account acc = account(r, a, s);
		if (acc.appId.isEmpty()) return errArr("unknown app id");
		for (String d : acc.devices) s.deviceApp.remove(d);
		acc.devices.clear();
		return okArr();
	}

	// ### B.4 payments ###

	/** records a purchase: joins the payment of the same product/title/issue */
	static Map<String, Object> pay(Account acc, String aProductId, int aPeriod, int aGroupId, Integer aIssueId, LocalDate aDate, int aDays, String aOrderId) {
		Map<String, Object> pay = null;
		for (Map<String, Object> p : acc.payments)
			if (Json.s(Json.map(p, "product"), "productId", "").equals(aProductId) && Json.i(p, "groupID", 0) == aGroupId
					&& Json.i(p, "issueID", -1) == (aIssueId == null ? -1 : aIssueId)) pay = p;
		if (pay == null) {
			pay = Json.obj("product", Json.obj("subscriptionPeriod", aPeriod, "productId", aProductId), "groupID", aGroupId);
			if (aIssueId != null) pay.put("issueID", aIssueId);
			pay.put("purchases", new ArrayList<>());
			acc.payments.add(pay);
		}
		Json.list(pay, "purchases").add(Json.obj("date", aDate.format(DATE), "days", aDays, "transactionId", aOrderId));
		return pay;
	}

	private Res buy(Req r, Data.App a, State s) {
		Account acc = account(r, a, s);
		String productId = r.p("product_id", "");
		Data.Group g = a.group(Json.i(r.params, "pdf_place_id", -1));
		if (acc.appId.isEmpty() || g == null) return errArr("unknown app id or pdf place");
		int days = Json.i(r.params, "days", 0);
		String orderId;
		LocalDate start;
		if (productId.startsWith("freeIssue.")) {
			Data.Doc d = a.docs.get(Json.i(r.params, "pdf_document_id", -1));
			if (d == null || d.group != g || !productId.equals(d.freeProductId())) return errArr("no free issue " + productId);
			orderId = s.newOrderId(a);
			start = d.date;
			days = 1;
			boolean had = false;
			for (Map<String, Object> p : acc.payments) had |= Json.i(p, "issueID", -1) == d.id && Json.s(Json.map(p, "product"), "productId", "").equals(productId);
			if (!had) pay(acc, productId, 1, g.id, d.id, start, days, orderId);
		} else if (productId.startsWith("PrintAbo.")) {
			String[] codes = productId.substring(9).split("\\."); // PrintAbo.<number>.<postcode>
			if (codes.length < 2 || printSubscriber(a, g, codes[0], codes[1]) == null) return errArr("unknown print subscription");
			orderId = s.newOrderId(a);
			start = LocalDate.now();
			pay(acc, productId, 0, g.id, null, start, days, orderId);
		} else {
			return P4PStandIn.json(Json.arr(Json.obj("status", "err", "error", "store receipt can not be verified by this server",
					"tryAgain", "0", "currentDate", now())));
		}
		return P4PStandIn.json(Json.arr(Json.obj("status", "ok", "currentDate", now(), "startDate", start.format(DATE), "days", days,
				"orderId", orderId, "payments", acc.payments)));
	}

	private Res probeAbo(Req r, Data.App a, State s) {
		Account acc = account(r, a, s);
		String productId = r.p("product_id", "");
		Data.Group g = a.group(Json.i(r.params, "pdf_place_id", -1));
		int days = g == null ? 0 : Json.i(g.props, "probeaboDays", 0);
		if (acc.appId.isEmpty() || g == null || days <= 0 || !productId.startsWith("probeAbo.") || g.product(productId) == null)
			return errArr("no probe abo " + productId);
		if (!acc.probeGroups.add(g.id)) return errArr("probe abo already used");
		pay(acc, productId, 0, g.id, null, LocalDate.now(), days, s.newOrderId(a));
		return P4PStandIn.json(Json.arr(Json.obj("status", "ok", "currentDate", now())));
	}

	// ### B.9 coupons ###

	private Res coupon(Req r, Data.App a, State s) {
		Account acc = account(r, a, s);
		String code = r.p("code", "").trim().toUpperCase(Locale.ROOT);
		Object c = null;
		for (Object o : a.list("coupons")) if (Json.s(o, "code", "").equalsIgnoreCase(code)) c = o;
		if (c == null || acc.appId.isEmpty()) return errArr("invalid coupon code");
		if (!acc.coupons.add(code)) return errArr("coupon already redeemed");
		String product = "COUPON-" + code;
		int days = Json.i(c, "days", 1);
		Map<String, Object> res = Json.obj("status", "ok", "currentDate", now());
		List<Object> issues = Json.list(c, "issues"), groups = Json.list(c, "groups"), multi = new ArrayList<>();
		if (!issues.isEmpty()) {
			for (Object io : issues) {
				Data.Doc d = a.docs.get(((Number) io).intValue());
				String order = s.newOrderId(a);
				pay(acc, product, 1, d.group.id, d.id, d.date, days, order);
				multi.add(Json.obj("pdfDocument", d.id, "days", days, "orderId", order));
			}
			res.put("pdfPlace", Json.i(c, "group", a.docs.get(((Number) issues.get(0)).intValue()).group.id));
			if (multi.size() == 1) res.putAll(Json.obj("pdfDocument", Json.i(multi.get(0), "pdfDocument", 0), "days", days));
			else res.put("multiplePdfDocuments", multi);
		} else if (!groups.isEmpty()) {
			for (Object go : groups) {
				String order = s.newOrderId(a);
				pay(acc, product, days, ((Number) go).intValue(), null, LocalDate.now(), days, order);
				multi.add(Json.obj("pdfPlace", ((Number) go).intValue(), "days", days, "orderId", order));
			}
			res.put("multiplePdfPlaces", multi);
		} else {
			pay(acc, product, days, Json.i(c, "group", 0), null, LocalDate.now(), days, s.newOrderId(a));
			res.putAll(Json.obj("pdfPlace", Json.i(c, "group", 0), "days", days));
		}
		return P4PStandIn.json(Json.arr(res));
	}

	// ### B.11 print abo ###

	private Object printSubscriber(Data.App a, Data.Group g, String aNumber, String aPostcode) {
		for (Object p : a.list("printAbos"))
			if (Json.s(p, "number", "").equals(aNumber) && Json.s(p, "postcode", "").equals(aPostcode) && List.of(Json.s(g.props, "printAboId", "").split(";")).contains(Json.s(p, "printAboId", ""))) return p;
		return null;
	}

	private Res printAbo(Req r) {
		for (Data.App a : mData.apps.values())
			for (Object p : a.list("printAbos"))
				if (Json.s(p, "number", "").equals(r.p("code", "")) && Json.s(p, "postcode", "").equals(r.p("password", ""))
						&& Json.s(p, "printAboId", "").equals(r.p("id", ""))) return P4PStandIn.text(200, "text/plain", "Alles o.k.");
		return P4PStandIn.text(200, "text/plain", "Fehler: Abonnentennummer und Postleitzahl passen nicht");
	}

	// ### push ###

	private Res push(Req r, State s) {
		String udid = udid(r), op = r.p("opcode", "");
		if (udid == null) return P4PStandIn.json(Json.obj("errorCode", "ERROR", "error", "udid missing"));
		switch (op) {
			case "register":
				if (r.p("token", "").isEmpty()) return P4PStandIn.json(Json.obj("errorCode", "ERROR", "error", "token missing"));
				s.pushTokens.put(udid, r.p("token"));
				s.pushOn.putIfAbsent(udid, true);
				return P4PStandIn.json(Json.obj("errorCode", "OK"));
			case "getpushstate":
				return P4PStandIn.json(Json.obj("errorCode", "OK", "state", Boolean.toString(s.pushTokens.containsKey(udid) && s.pushOn.getOrDefault(udid, false))));
			case "setpushstateon":
			case "setpushstateoff":
				s.pushOn.put(udid, op.endsWith("on"));
				return P4PStandIn.json(Json.obj("errorCode", "OK"));
			default:
				return P4PStandIn.json(Json.obj("errorCode", "ERROR", "error", "unknown opcode " + op));
		}
	}

	private Res channels(Req r, Data.App a, State s) {
		String udid = r.p("udid");
		if (udid == null) return P4PStandIn.json(400, Json.obj("errorCode", "ERROR", "error", "udid missing"));
		Set<String> known = new LinkedHashSet<>(), defaults = new LinkedHashSet<>();
		for (Object c : a.list("pushChannels")) {
			known.add(Json.s(c, "id", ""));
			if (Json.b(c, "default")) defaults.add(Json.s(c, "id", ""));
		}
		Set<String> subs = s.channels.computeIfAbsent(udid, k -> new LinkedHashSet<>(defaults));
		String op = r.p("opcode", ""), channel = r.p("channel", "");
		if (!op.isEmpty()) {
			if (op.equals("bulksubscribe")) subs.clear();
			for (String id : channel.split(","))
				if (known.contains(id)) {
					if (op.equals("unsubscribe")) subs.remove(id);
					else subs.add(id);
				}
			return P4PStandIn.json(Json.obj("errorCode", "OK", "subscribed", new ArrayList<>(subs)));
		}
		List<Object> list = new ArrayList<>();
		String lang = r.p("lang", "de");
		for (Object c : a.list("pushChannels")) {
			Map<String, Object> names = Json.map(c, "name");
			list.add(Json.obj("id", Json.s(c, "id", ""), "name", Json.s(names, lang, Json.s(names, "de", "")), "subscribed", subs.contains(Json.s(c, "id", ""))));
		}
		return P4PStandIn.json(list);
	}

	// ### P4P Life ###

	private Res life(Req r, Data.App a, State s, String aRest) {
		String udid = r.p("udid");
		switch (aRest) {
			case "/msg/inappmsg/get": {
				if (udid == null) return errArr("udid missing");
				Set<Integer> done = s.confirmedMsgs.getOrDefault(udid, Set.of());
				List<Object> msgs = new ArrayList<>();
				if (s.inappSwitch.getOrDefault(udid, 1) == 1)
					for (Object m : a.list("inappMessages")) {
						int id = Json.i(m, "id", 0);
						if (done.contains(id)) continue;
						String type = Json.s(m, "type", "PLAIN");
						// HTML: the page's URL; COUPON: the URL of the page template the app fills in with what the coupon granted
						Map<String, Object> o = Json.obj("id", id, "msg", type.equals("PLAIN") ? Json.s(m, "msg", "") : url(r, a, "/life/msg/html/" + id),
								"format", Json.s(m, "format", "text"), "type", type, "resendAfterHours", 24);
						if (type.equals("COUPON")) o.put("couponCode", Json.s(m, "couponCode", ""));
						msgs.add(o);
					}
				return P4PStandIn.json(Json.arr(Json.obj("status", "ok", "messages", msgs)));
			}
			case "/msg/inappmsg/confirm": {
				int id = Json.i(r.params, "msgId", -1);
				boolean known = false;
				for (Object m : a.list("inappMessages")) known |= Json.i(m, "id", 0) == id;
				if (udid == null || !known) return errArr("unknown message");
				if (!"1".equals(r.p("resend"))) s.confirmedMsgs.computeIfAbsent(udid, k -> new HashSet<>()).add(id);
				return okArr();
			}
			case "/msg/pushmsg/confirm":
				s.pushOpens.add(Json.obj("udid", udid, "trackId", r.p("trackId"), "date", now()));
				return P4PStandIn.json(Json.arr(Json.obj("status", "OK")));
			case "/channels":
				if (udid == null) return P4PStandIn.json(Json.obj("status", "error", "error", "udid missing"));
				if (r.post()) {
					Object ch = Json.tryParse(r.p("channels"));
					if (ch instanceof Map && ((Map<?, ?>) ch).containsKey("inapp")) s.inappSwitch.put(udid, Json.i(ch, "inapp", 1));
				}
				return P4PStandIn.json(Json.obj("status", "OK", "inapp", s.inappSwitch.getOrDefault(udid, 1), "application_id", a.id,
						"currentDate", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
			case "/tracking/config":
				return P4PStandIn.json(Json.obj("url", url(r, a, "/life/tracking/events"), "maxEventsPerRequest", 20, "minRequestIntervalSeconds", 30));
			case "/tracking/events": {
				if (!r.post()) return P4PStandIn.json(s.events);
				Object batch = Json.tryParse(r.bodyText);
				if (!(batch instanceof Map) || !(((Map<?, ?>) batch).get("events") instanceof List))
					return P4PStandIn.json(400, Json.obj("status", "error", "error", "events missing"));
				s.events.add(batch);
				return P4PStandIn.json(Json.obj("status", "ok", "received", Json.list(batch, "events").size()));
			}
			default:
		}
		if (aRest.startsWith("/msg/html/"))
			for (Object m : a.list("inappMessages"))
				if (aRest.equals("/msg/html/" + Json.i(m, "id", 0))) return P4PStandIn.html(200, a.name, Json.s(m, "html", ""));
		return P4PStandIn.notFound(r);
	}

	// ### PITC cloud ###

	static String md5(String aText) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Res cloud(Req r, Data.App a, State s, String aRest) {
		String user = r.p("ssoId", r.p("appId"));
		if (aRest.startsWith("/content/")) {
			String[] parts = aRest.substring(9).split("/", 2);
			String owner = null;
			for (String u : s.files.keySet()) if (md5(u + a.salt).equals(parts[0])) owner = u;
			for (String u : s.kv.keySet()) if (owner == null && md5(u + a.salt).equals(parts[0])) owner = u;
			Map<String, Object[]> files = owner == null ? Map.of() : s.files.getOrDefault(owner, Map.of());
			if (parts.length > 1 && parts[1].equals("index.json")) {
				List<Object> index = new ArrayList<>();
				for (Map.Entry<String, Object[]> e : files.entrySet())
					index.add(Json.obj("name", e.getKey(), "lastModified", e.getValue()[1], "metadata", new Json.Raw((String) e.getValue()[2])));
				return P4PStandIn.json(index);
			}
			Object[] f = parts.length > 1 ? files.get(parts[1]) : null;
			return f == null ? P4PStandIn.notFound(r) : P4PStandIn.bytes(r, "application/octet-stream", (byte[]) f[0]);
		}
		if (user == null) return P4PStandIn.json(Json.obj("errorCode", "ERROR", "error", "appId missing"));
		Map<String, String> kv = s.kv.computeIfAbsent(user, k -> new LinkedHashMap<>());
		Map<String, Object[]> files = s.files.computeIfAbsent(user, k -> new LinkedHashMap<>());
		switch (aRest) {
			case "/kvstore": {
				Object data = Json.tryParse(r.p("data"));
				if (data instanceof List)
					for (Object o : (List<?>) data)
						for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
							if (e.getValue() == null || e.getValue().toString().isEmpty()) kv.remove(e.getKey().toString());
							else kv.put(e.getKey().toString(), e.getValue() instanceof String ? (String) e.getValue() : Json.str(e.getValue()));
						}
				List<Object> all = new ArrayList<>();
				for (Map.Entry<String, String> e : kv.entrySet()) all.add(Json.obj(e.getKey(), e.getValue()));
				return P4PStandIn.json(all);
			}
			case "/add": {
				byte[] pkg = r.files.get("package");
				if (pkg == null) return P4PStandIn.json(Json.obj("errorCode", "ERROR", "error", "package missing"));
				Object meta = Json.tryParse(r.p("metadata", "{}"));
				files.put(r.fileNames.get("package"), new Object[] {pkg, now(), Json.str(meta instanceof Map ? meta : Map.of())});
				return P4PStandIn.json(Json.obj("errorCode", "OK"));
			}
			case "/del":
				return P4PStandIn.json(files.remove(r.p("package", "")) != null ? Json.obj("errorCode", "OK")
						: Json.obj("errorCode", "ERROR", "error", "no such package"));
			case "/merge": {
				String appId = r.p("appId"), ssoId = r.p("ssoId");
				if (appId == null || ssoId == null) return P4PStandIn.json(Json.obj("errorCode", "ERROR", "error", "appId and ssoId needed"));
				s.kv.computeIfAbsent(ssoId, k -> new LinkedHashMap<>()).putAll(s.kv.getOrDefault(appId, Map.of()));
				s.files.computeIfAbsent(ssoId, k -> new LinkedHashMap<>()).putAll(s.files.getOrDefault(appId, Map.of()));
				return P4PStandIn.json(Json.obj("errorCode", "OK"));
			}
			default:
				return P4PStandIn.notFound(r);
		}
	}

	// ### HTML pages, resources ###

	private Res page(Req r, Data.App a, String aName) {
		Map<String, Object> pages = Json.map(a.raw, "pages");
		if (aName.startsWith("hello-")) {
			Map<String, Object> texts = Json.map(Json.map(a.raw, "hello"), aName.substring(6));
			String t = Json.s(texts, r.p("lang", "de"), Json.s(texts, "de", null));
			return t == null ? P4PStandIn.notFound(r) : P4PStandIn.html(200, a.name, t);
		}
		if (aName.equals("consent"))
			return P4PStandIn.html(200, a.name, Json.s(pages, "privacy", "") + "<p><button onclick=\"location.hash='accept'\">Zustimmen</button> "
					+ "<button onclick=\"location.hash='decline'\">Ablehnen</button></p>");
		String t = Json.s(pages, aName, null);
		return t == null ? P4PStandIn.notFound(r) : P4PStandIn.html(200, a.name, t);
	}

	private static byte[] icon(Color aColor, int aSize) throws Exception {
		BufferedImage img = new BufferedImage(aSize, aSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(aColor);
		g.fillOval(0, 0, aSize - 1, aSize - 1);
		g.setColor(Color.WHITE);
		g.fillOval(aSize / 3, aSize / 3, aSize / 3, aSize / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private Res resource(Req r, Data.App a, String aName) throws Exception {
		Map<String, byte[]> e = new LinkedHashMap<>();
		switch (aName) {
			case "avtemplate.zip":
				e.put("index.html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
						+ "<link rel=\"stylesheet\" href=\"{{AV_TEMPLATE_BASE_URL}}/style.css\"></head><body><p class=\"topline\">{{topline}}</p>"
						+ "<h1>{{title}}</h1><h2>{{subtitle}}</h2><p class=\"author\">{{author}}</p><img src=\"{{image}}\"/><div class=\"body\">{{body}}</div>"
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
				e.put("style.css", ("body{font-family:serif;margin:16px}.topline{font:bold small sans-serif;color:"
						+ (a.groups.isEmpty() ? "#333" : a.groups.get(0).color) + "}.author{font-style:italic}").getBytes(StandardCharsets.UTF_8));
				break;
			case "icons.zip": {
				List<Object> icons = new ArrayList<>();
				String[] types = {"article_json", "url", "video", "gallery"};
				Color[] colors = {new Color(0x1d4f91), new Color(0x2a9d8f), new Color(0xe63946), new Color(0xf4a261)};
				for (int i = 0; i < types.length; i++) {
					e.put(types[i] + ".png", icon(colors[i], 32));
					e.put(types[i] + "@2x.png", icon(colors[i], 64));
					icons.add(Json.obj("media_type", types[i], "resolution", "Standard", "position", "top-right", "icon", types[i] + ".png"));
					icons.add(Json.obj("media_type", types[i], "resolution", "Retina", "position", "top-right", "icon", types[i] + "@2x.png"));
				}
				e.put("icons.json", Json.str(icons).getBytes(StandardCharsets.UTF_8));
				break;
			}
			case "tutorial.zip":
				e.put("index.html", P4PStandIn.html(200, a.name, "<h1>" + Issues.html(a.name) + "</h1><p>Tippen Sie auf eine Ausgabe, um sie zu laden. "
						+ "Ein zweiter Tipp öffnet sie.</p>").body);
				break;
			default:
				return P4PStandIn.notFound(r);
		}
		return new Res(200, "application/zip", zip(e));
	}
}
