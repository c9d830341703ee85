// Stand-in for the P4P backend: the GS/TM server (full-text search over the articles of the stand-in's own issues,
// topic monitor folders per app id / SSO id, bookmark organizing), as TMGSQuery sends and reads it.
package p4pstandin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import p4pstandin.P4PStandIn.Req;
import p4pstandin.P4PStandIn.Res;

final class Search implements P4PStandIn.Part {

	private static final String[] FILTER_KEYS = {"onlyBought", "onlyDownloaded", "docType", "pdfPlacesIds", "dateStart", "dateEnd"};

	/** an article in an issue; bookmark set when it stands for a bookmark */
	private static final class Hit {
		final Data.Doc doc;
		final Data.Article article;
		final int page;
		String bookmarkId;
		long created;

		Hit(Data.Doc aDoc, Data.Article aArticle, int aPage) {
			doc = aDoc; article = aArticle; page = aPage;
		}

		String gsId() {
			return article != null ? doc.id + "-" + article.id : "doc-" + doc.id + "-" + bookmarkId;
		}

		String text() {
			return (article.topline + " " + article.title + " " + article.subtitle + " " + article.body).toLowerCase(Locale.GERMANY);
		}
	}

	/** what a user (app id or SSO id) keeps here */
	private static final class User {
		final List<Map<String, Object>> folders = new ArrayList<>();
		/** per folder id: the day the user last looked at its articles (or saved it); the issues since then are new */
		final Map<Object, LocalDate> seen = new HashMap<>();
		Map<String, String> filters = new HashMap<>();
	}

	private final Data mData;
	private final Kiosk mKiosk;
	private final Map<String, User> mUsers = new HashMap<>();
	private int mFolderCounter;

	Search(Data aData, Kiosk aKiosk) {
		mData = aData;
		mKiosk = aKiosk;
	}

	@Override
	public synchronized Res handle(Req r) {
		Object[] ap = mKiosk.appPath(r);
		if (ap == null || !((String) ap[1]).startsWith("/gs/")) return null;
		Data.App a = (Data.App) ap[0];
		String op = ((String) ap[1]).substring(3), appId = r.p("appId"), ssoId = r.p("ssoId");
		if (appId == null && ssoId == null) return P4PStandIn.json(400, Json.obj("error", "appId missing"));
		User u = mUsers.computeIfAbsent(a.id + "/" + (ssoId != null ? ssoId : appId), k -> new User());
		Map<String, String> filters = filters(r, u);
		switch (op) {
			case "/search": {
				String phrase = r.p("phrase", "");
				if (phrase.trim().isEmpty()) return P4PStandIn.json(400, Json.obj("error", "phrase missing"));
				List<Hit> hits = find(a, List.of(phrase), filters, r, false);
				boolean second = hits.isEmpty() && "true".equals(r.p("secondSearch"));
				if (second) hits = find(a, List.of(phrase), filters, r, true);
				if ("true".equals(r.p("persist"))) u.filters = filters;
				return page(r, hits, filters, u, phrase, second);
			}
			case "/tm/get": {
				Set<String> off = Set.of(r.p("deactivateFolders", "").split(","));
				List<String> phrases = new ArrayList<>();
				boolean view = "true".equals(r.p("persistFilters")); // the user's topic monitor (not the preload at the start)
				for (Map<String, Object> f : u.folders) {
					f.put("active", !off.contains((String) f.get("id")));
					if ((Boolean) f.get("active")) phrases.add((String) f.get("phrase"));
					if ((Boolean) f.get("active") && view) u.seen.put(f.get("id"), mData.today);
				}
				if (view) u.filters = filters;
				List<Hit> hits = phrases.isEmpty() ? new ArrayList<>() : find(a, phrases, filters, r, false);
				return page(r, hits, filters, u, String.join(" ", phrases), false);
			}
			case "/tm/newarticlesnum": {
				Set<String> news = new HashSet<>();
				for (Map<String, Object> f : u.folders)
					if ((Boolean) f.get("active"))
						for (Hit h : find(a, List.of((String) f.get("phrase")), filters, r, false))
							if (!h.doc.date.isBefore(u.seen.get(f.get("id")))) news.add(h.gsId());
				return P4PStandIn.json(Json.obj("numFound", news.size()));
			}
			case "/tm/add": {
				String phrase = r.p("phrase", "").trim();
				if (phrase.isEmpty()) return P4PStandIn.json(400, Json.obj("error", "phrase missing"));
				if (folder(u, clean(phrase)) == null) {
					u.folders.add(Json.obj("id", "tm-" + (++mFolderCounter), "appId", appId, "ssoId", ssoId, "phrase", phrase, "cleanPhrase", clean(phrase),
							"active", true, "created", System.currentTimeMillis()));
					u.seen.put("tm-" + mFolderCounter, mData.today);
				}
				return P4PStandIn.json(u.folders);
			}
			case "/tm/delete":
				u.folders.removeIf(f -> f.get("id").equals(r.p("folderId")));
				return P4PStandIn.json(u.folders);
			case "/tm/list":
				return P4PStandIn.json(u.folders);
			case "/tm/merge": {
				User anon = appId == null ? null : mUsers.get(a.id + "/" + appId);
				if (anon != null && anon != u) {
					for (Map<String, Object> f : anon.folders)
						if (folder(u, (String) f.get("cleanPhrase")) == null) {
							f.put("ssoId", ssoId);
							u.folders.add(f);
						}
					u.seen.putAll(anon.seen);
					anon.folders.clear();
				}
				return P4PStandIn.json(Json.obj("folders", u.folders));
			}
			case "/bookmarks":
				return bookmarks(r, a, filters, u);
			default:
				return P4PStandIn.notFound(r);
		}
	}

	private static Map<String, Object> folder(User u, String aClean) {
		for (Map<String, Object> f : u.folders) if (aClean.equalsIgnoreCase((String) f.get("cleanPhrase"))) return f;
		return null;
	}

	static String clean(String aPhrase) {
		return aPhrase.replace("\"", "").replaceAll("\\s+", " ").trim().toLowerCase(Locale.GERMANY);
	}

	/** the filter fields of the request, the persisted ones when it has none */
	private static Map<String, String> filters(Req r, User u) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String k : FILTER_KEYS) if (r.p(k) != null) f.put(k, r.p(k));
		return f.isEmpty() ? u.filters : f;
	}

	private static Set<Integer> ids(String aList) {
		Set<Integer> s = new HashSet<>();
		for (String x : (aList == null ? "" : aList).split(",")) if (x.trim().matches("\\d+")) s.add(Integer.parseInt(x.trim()));
		return s;
	}

	/** whether the issue passes the filters and the searchable ranges of the request */
	private boolean passes(Data.Doc d, Map<String, String> f, Req r) {
		Object range = Json.tryParse(r.p("range"));
		if (range instanceof List && !((List<?>) range).isEmpty()) {
			Integer days = null;
			for (Object o : (List<?>) range) if (o instanceof Map && ((Map<?, ?>) o).containsKey(Integer.toString(d.group.id))) days = Json.i(o, Integer.toString(d.group.id), 0);
			if (days == null || days > 0 && d.date.isBefore(mData.today.minusDays(days))) return false;
		}
		Set<Integer> groups = ids(f.get("pdfPlacesIds"));
		if (!groups.isEmpty() && !groups.contains(d.group.id)) return false;
		if (f.containsKey("docType") && !f.get("docType").equals(d.group.filetype)) return false;
		if ("true".equals(f.get("onlyBought")) && !ids(r.p("boughtDocumentsIds")).contains(d.id)) return false;
		if ("true".equals(f.get("onlyDownloaded")) && !ids(r.p("downloadedDocumentsIds")).contains(d.id)) return false;
		if (f.containsKey("dateStart") && d.date.isBefore(LocalDate.parse(f.get("dateStart")))) return false;
		return !f.containsKey("dateEnd") || !d.date.isAfter(LocalDate.parse(f.get("dateEnd")));
	}

	/** the articles matching one of the phrases (second search: all words of a phrase, anywhere), newest first */
	private List<Hit> find(Data.App a, List<String> aPhrases, Map<String, String> f, Req r, boolean aWords) {
		List<Hit> hits = new ArrayList<>();
		for (Data.Doc d : a.docs.values()) {
			if (!passes(d, f, r)) continue;
			Set<Integer> done = new HashSet<>();
			for (int p = 0; p < d.pages.size(); p++)
				for (Data.Article ar : d.pages.get(p)) {
					if (!done.add(ar.id)) continue;
					Hit h = new Hit(d, ar, p + 1);
					for (String phrase : aPhrases) {
						String c = clean(phrase);
						boolean match = !aWords ? h.text().contains(c) : !c.isEmpty();
						if (aWords) for (String w : c.split(" ")) match &= h.text().contains(w);
						if (match) {
							hits.add(h);
							break;
						}
					}
				}
		}
		hits.sort(Comparator.comparing((Hit h) -> h.doc.date).reversed().thenComparing(h -> h.doc.id).thenComparing(h -> h.page));
		return hits;
	}

	/** the text (a snippet around the first hit for the body) with the search words marked with <em> */
	private static String mark(String aText, String aPhrase, boolean aSnippet) {
		List<String> words = new ArrayList<>(List.of(clean(aPhrase).split(" ")));
		words.add(0, clean(aPhrase));
		words.removeIf(w -> w.length() < 2);
		String t = aText;
		if (aSnippet) {
			int at = -1;
			for (String w : words) if (at < 0) at = t.toLowerCase(Locale.GERMANY).indexOf(w);
			int from = Math.max(0, at - 60), to = Math.min(t.length(), Math.max(at, 0) + 160);
			t = (from > 0 ? "…" : "") + t.substring(from, to) + (to < t.length() ? "…" : "");
		}
		t = Issues.html(t);
		if (words.isEmpty()) return t;
		StringBuilder alt = new StringBuilder();
		for (String w : words) alt.append(alt.length() > 0 ? "|" : "").append(Pattern.quote(Issues.html(w)));
		return t.replaceAll("(?iu)(" + alt + ")", "<em>$1</em>");
	}

	/** a result page as TMGSQuery.Response parses it */
	private Res page(Req r, List<Hit> hits, Map<String, String> f, User u, String aPhrase, boolean aSecond) {
		int per = Math.max(1, Json.i(r.params, "numItemsPerPage", 10)), pageNum = Math.max(1, Json.i(r.params, "pageNum", 1));
		int start = Math.min(hits.size(), (pageNum - 1) * per);
		List<Object> docs = new ArrayList<>();
		Map<String, Object> highlighting = new LinkedHashMap<>();
		for (Hit h : hits.subList(start, Math.min(hits.size(), start + per))) {
			Map<String, Object> d = Json.obj("id", h.gsId(), "document_id", h.doc.id, "pdf_place_id", h.doc.group.id,
					"release_date", h.doc.date + "T00:00:00Z");
			if (h.article != null) d.put("article_id", Integer.toString(h.article.id));
			if (h.bookmarkId != null) d.put("bookmarkId", h.bookmarkId);
			docs.add(d);
			String thumb = r.base + "/pdf/company/" + h.doc.group.app.companyId + "/pdfplace/" + h.doc.group.id + "/pages/" + h.doc.id + "/pdf-" + h.doc.id
					+ "-page-" + h.page + "-thumb-gs.jpg";
			highlighting.put(h.gsId(), h.article == null
					? Json.obj("title_highlight", Json.arr(Issues.html(h.doc.name)), "subtitle_highlight", Json.arr(h.doc.date.toString())) // page and image: the app's bookmark
					: Json.obj("title_highlight", Json.arr(mark(h.article.title, aPhrase, false)), "subtitle_highlight", Json.arr(mark(h.article.subtitle, aPhrase, false)),
							"body_highlight", Json.arr(mark(h.article.body, aPhrase, true)), "image_src", Json.arr(thumb)));
		}
		Map<String, Object> filters = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : f.entrySet())
			filters.put(e.getKey(), e.getKey().startsWith("only") ? (Object) Boolean.valueOf(e.getValue()) : e.getValue());
		return P4PStandIn.json(Json.obj("responseHeader", Json.obj("status", 0, "params", Json.obj("q", aPhrase)),
				"response", Json.obj("numFound", hits.size(), "start", start, "docs", docs), "highlighting", highlighting,
				"filters", filters, "folders", u.folders, "secondSearch", aSecond));
	}

	private Res bookmarks(Req r, Data.App a, Map<String, String> f, User u) {
		Object list = Json.tryParse(r.p("bookmarks", "[]"));
		if (!(list instanceof List)) return P4PStandIn.json(400, Json.obj("error", "bookmarks must be a JSON array"));
		List<Hit> hits = new ArrayList<>();
		for (Object b : (List<?>) list) {
			Data.Doc d = a.docs.get(Json.i(b, "documentId", -1));
			if (d == null || !passes(d, f, r)) continue;
			String articleId = Json.s(b, "articleId", "");
			Hit h = null;
			for (int p = 0; p < d.pages.size() && h == null; p++)
				for (Data.Article ar : d.pages.get(p)) if (articleId.equals(Integer.toString(ar.id))) h = new Hit(d, ar, p + 1);
			if (h == null && !articleId.isEmpty()) continue; // the article is not in that issue
			if (h == null) h = new Hit(d, null, 1);
			h.bookmarkId = Json.s(b, "id", "");
			h.created = ((Map<?, ?>) b).get("createdAt") instanceof Number ? ((Number) ((Map<?, ?>) b).get("createdAt")).longValue() : 0;
			hits.add(h);
		}
		hits.sort(Comparator.comparingLong((Hit h) -> h.created).reversed());
		return page(r, hits, f, u, "", false);
	}
}
