// Stand-in for the P4P backend: the model of its data folder (apps with titles, issues, articles, coupons,
// print subscribers, push channels, messages; accounts for the logins; Sollazo WIS brochures).
package p4pstandin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The data folder, read once at start; issue dates are counted back from the day of the start. */
final class Data {

	static final class Article {
		int id;
		String topline, title, subtitle, author, ressort, teaser, body;
	}

	static final class Doc {
		int id;
		Group group;
		LocalDate date;
		String name;
		boolean free, broken;
		final List<List<Article>> pages = new ArrayList<>();
		/** the page numbers (1..) that are double pages (spreads) */
		List<Object> spreads;
		/** rich media items beside the articles: {page, type (url, html5, gallery), source, title} */
		List<Object> media;

		boolean isHtml() {
			return "html".equals(group.filetype);
		}

		boolean isPageByPage() {
			return Json.b(group.props, "pageByPageDownload") && !isHtml();
		}

		String freeProductId() {
			return free ? "freeIssue." + group.app.id + "." + id : null;
		}
	}

	static final class Group {
		App app;
		int id;
		String name, shortName, region, kind, color, filetype;
		Map<String, Object> props;
		List<Object> products;
		final List<Doc> docs = new ArrayList<>();

		/** the product of this title with the given id (case insensitive), null if there is none */
		Object product(String aProductId) {
			for (Object p : products)
				if (Json.s(p, "productId", "").equalsIgnoreCase(aProductId)) return p;
			return null;
		}
	}

	static final class App {
		String id, name, prefix, salt;
		int companyId, maxDevices;
		Map<String, Object> raw;
		final List<Group> groups = new ArrayList<>();
		final Map<Integer, Doc> docs = new LinkedHashMap<>();
		final Map<Integer, Article> articles = new LinkedHashMap<>();

		Group group(int aId) {
			for (Group g : groups) if (g.id == aId) return g;
			return null;
		}

		List<Object> list(String aKey) {
			return Json.list(raw, aKey);
		}
	}

	final LocalDate today;
	final Map<String, App> apps = new LinkedHashMap<>();
	final Map<String, Object> accounts;
	final Map<String, Object> wis;

	Data(File aDir) throws IOException {
		today = LocalDate.now();
		File[] files = new File(aDir, "apps").listFiles((d, n) -> n.endsWith(".json"));
		if (files == null) throw new IOException("no apps in " + aDir);
		java.util.Arrays.sort(files);
		for (File f : files) {
			App a = readApp(read(f));
			apps.put(a.id, a);
		}
		accounts = read(new File(aDir, "accounts.json"));
		wis = read(new File(aDir, "wis.json"));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> read(File aFile) throws IOException {
		if (!aFile.exists()) return new LinkedHashMap<>();
		return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8));
	}

	LocalDate ago(Object aMap, String aKey) {
		return today.minusDays(Json.i(aMap, aKey, 0));
	}

	private App readApp(Map<String, Object> r) {
		App a = new App();
		a.raw = r;
		a.id = Json.s(r, "appId", "");
		a.name = Json.s(r, "companyName", a.id);
		a.prefix = Json.s(r, "appIdPrefix", "P4P");
		a.salt = Json.s(r, "pitcSalt", "");
		a.companyId = Json.i(r, "companyId", 1);
		a.maxDevices = Json.i(r, "maxDevices", 3);
		for (Object o : a.list("articles")) {
			Article ar = new Article();
			ar.id = Json.i(o, "id", 0);
			ar.topline = Json.s(o, "topline", "");
			ar.title = Json.s(o, "title", "");
			ar.subtitle = Json.s(o, "subtitle", "");
			ar.author = Json.s(o, "author", "");
			ar.ressort = Json.s(o, "ressort", "");
			ar.body = Json.s(o, "body", "");
			int cut = ar.body.indexOf(' ', 80);
			ar.teaser = Json.s(o, "teaser", cut > 0 ? ar.body.substring(0, cut) + " …" : ar.body);
			a.articles.put(ar.id, ar);
		}
		for (Object go : a.list("groups")) {
			Group g = new Group();
			g.app = a;
			g.id = Json.i(go, "id", 0);
			g.name = Json.s(go, "name", "");
			g.shortName = Json.s(go, "short", g.name);
			g.region = Json.s(go, "region", null);
			g.kind = Json.s(go, "kind", g.region != null ? "region" : "title");
			g.color = Json.s(go, "color", "#333333");
			g.filetype = Json.s(go, "filetype", "pdf");
			g.props = Json.map(go, "properties");
			g.products = Json.list(go, "products");
			for (Object io : Json.list(go, "issues")) {
				Doc d = new Doc();
				d.id = Json.i(io, "id", 0);
				d.group = g;
				d.date = ago(io, "ago");
				d.name = Json.s(io, "name", g.name);
				d.free = Json.b(io, "free");
				d.broken = Json.b(io, "broken");
				d.spreads = Json.list(io, "spreads");
				d.media = Json.list(io, "media");
				for (Object po : Json.list(io, "pages")) {
					List<Article> page = new ArrayList<>();
					for (Object ao : (List<?>) po) page.add(a.articles.get(((Number) ao).intValue()));
					d.pages.add(page);
				}
				g.docs.add(d);
				a.docs.put(d.id, d);
			}
			a.groups.add(g);
		}
		return a;
	}

	App appByCompany(int aCompanyId) {
		for (App a : apps.values()) if (a.companyId == aCompanyId) return a;
		return null;
	}
}
