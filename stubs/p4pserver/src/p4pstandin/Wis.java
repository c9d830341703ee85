// Stand-in for the Sollazo WIS servers (de.sollazo.weekliwebwidgets): the brochure/publication widget and kiosk
// pages with the SollazoWebInterface bridge calls, the viewer page, a document's JSON and its page images.
package p4pstandin;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import p4pstandin.P4PStandIn.Req;
import p4pstandin.P4PStandIn.Res;

final class Wis implements P4PStandIn.Part {

	private final Data mData;

	Wis(Data aData) {
		mData = aData;
	}

	private static int typeNo(String aType) {
		return aType.equals("publication") ? 2 : 1;
	}

	private Object doc(String aType, String aId) {
		for (Object d : Json.list(mData.wis, aType)) if (Json.s(d, "id", "").equals(aId)) return d;
		return null;
	}

	private LocalDate from(Object d) {
		return mData.ago(d, "ago");
	}

	private LocalDate to(Object d) {
		return from(d).plusDays(Json.i(d, "days", 7) - 1);
	}

	private static String pageUrl(Req r, String aType, Object d, int aPage) {
		return r.base + "/sollazo/" + aType + "/page/" + Json.s(d, "id", "") + "/" + aPage + ".jpg";
	}

	@Override
	public Res handle(Req r) {
		if (!r.path.startsWith("/sollazo/")) return null;
		String[] p = r.path.substring(9).split("/");
		if (p.length < 2 || !(p[0].equals("brochure") || p[0].equals("publication"))) return P4PStandIn.notFound(r);
		String type = p[0];
		switch (p[1]) {
			case "widget":
			case "kiosk":
				if (!Json.s(mData.wis, "apiKey", "").equals(r.p("key", Json.s(mData.wis, "apiKey", ""))))
					return P4PStandIn.html(403, "WIS", "<p class=\"err\">Ungültiger API-Schlüssel.</p>");
				return list(r, type, p[1].equals("kiosk"));
			case "res":
				return P4PStandIn.text(200, "text/css", "body{font-family:sans-serif;margin:0}img{width:100%;display:block;margin-bottom:8px}"
						+ "header{padding:8px;background:#222;color:#fff}button{margin:2px}");
			default:
		}
		Object d = p.length > 2 ? doc(type, p[2].replace(".json", "")) : null;
		if (d == null) return P4PStandIn.notFound(r);
		int pages = Json.list(d, "pages").size();
		switch (p[1]) {
			case "viewer":
				return viewer(r, type, d);
			case "document":
				return P4PStandIn.json(document(r, type, d));
			case "page": {
				int n = p.length > 3 && p[3].matches("\\d+\\.jpg") ? Integer.parseInt(p[3].replace(".jpg", "")) : 0;
				if (n < 1 || n > pages) return P4PStandIn.notFound(r);
				return new Res(200, "image/jpeg", Issues.image(pageLayout(d, n), 600, false, "jpg"));
			}
			default:
				return P4PStandIn.notFound(r);
		}
	}

	/** the tiles of the documents online today (in the region for a widget); a tap opens the viewer through the bridge */
	private Res list(Req r, String aType, boolean aKiosk) {
		String region = r.p("region", "");
		String open = aType.equals("publication") ? "openPublicationViewer" : "openBrochureViewer";
		StringBuilder b = new StringBuilder();
		if (aKiosk || "true".equals(r.p("showTitle"))) b.append("<h2>").append(aType.equals("publication") ? "Magazine" : "Prospekte").append("</h2>");
		int n = 0;
		for (Object d : Json.list(mData.wis, aType)) {
			if (from(d).isAfter(mData.today) || to(d).isBefore(mData.today)) continue;
			if (!aKiosk && !region.isEmpty() && !Json.list(d, "regions").contains(region)) continue;
			n++;
			String viewer = r.base + "/sollazo/" + aType + "/viewer/" + Json.s(d, "id", "");
			b.append("<a class=\"tile\" href=\"").append(Issues.html(viewer)).append("\" onclick=\"return openDoc(").append(Issues.html(Json.str(viewer)))
					.append(",").append(Json.s(d, "id", "")).append(")\"><img src=\"").append(Issues.html(pageUrl(r, aType, d, 1))).append("\"><b>")
					.append(Issues.html(Json.s(d, "title", ""))).append("</b><small>").append(Issues.html(Json.s(d, "distributor", "")))
					.append(" · gültig bis ").append(to(d)).append("</small></a>");
		}
		if (n == 0) b.append("<p>Zur Zeit keine Angebote in dieser Region.</p>");
		b.append("<style>.tile{display:inline-block;width:140px;margin:6px;vertical-align:top;color:#000;text-decoration:none}.tile img{width:140px}"
				+ ".tile small{display:block;color:#666}</style><script>function openDoc(url, id) {"
				+ "if (window.SollazoWebInterface) { SollazoWebInterface.").append(open).append("(url, id, ").append(typeNo(aType))
				.append("); return false; } return true; }</script>");
		return P4PStandIn.html(200, "WIS", b.toString());
	}

	private Res viewer(Req r, String aType, Object d) {
		int type = typeNo(aType);
		String id = Json.s(d, "id", ""), title = Json.s(d, "title", "");
		StringBuilder b = new StringBuilder("<link rel=\"stylesheet\" href=\"" + r.base + "/sollazo/" + aType + "/res/viewer.css\"><header><b>" + Issues.html(title)
				+ "</b> <button onclick=\"closeViewer()\">Schließen</button><button onclick=\"download()\">Herunterladen</button>"
				+ "<button onclick=\"share()\">Teilen</button></header><p id=\"status\"></p>");
		for (int i = 1; i <= Json.list(d, "pages").size(); i++) b.append("<img src=\"").append(Issues.html(pageUrl(r, aType, d, i))).append("\">");
		b.append("<script>var S = window.SollazoWebInterface || {}, ID = ").append(id).append(", TYPE = ").append(type).append(";")
				.append("function status(t) { document.getElementById('status').textContent = t; }")
				.append("function closeViewer() { if (S.closeBrochureViewer) S.closeBrochureViewer(); else history.back(); }")
				.append("function download() { fetch(").append(Json.str(r.base + "/sollazo/" + aType + "/document/" + id + ".json"))
				.append(").then(function(r) { return r.text(); }).then(function(t) { if (S.downloadDocument) S.downloadDocument(t, TYPE); }); }")
				.append("function share() { if (S.shareLink) S.shareLink(location.href, ").append(Json.str(title)).append(", ")
				.append(Json.str(Json.s(d, "distributor", ""))).append(", 0, 0); }")
				.append("try { S.setAccessToken = function(t) { var p = JSON.parse(atob(t.split('.')[1].replace(/-/g, '+').replace(/_/g, '/')));")
				.append(" status('Angemeldet: ' + p.sub); };")
				.append(" S.setOfflineDocumentForIdentifier = function(doc, id) { if (doc) status('Offline gespeichert'); };")
				.append(" S.documentDidFinishDownload = function(id) { status('Heruntergeladen'); };")
				.append(" S.documentDidFinishDownloadWithError = function(id, msg) { status(msg); }; } catch (e) {}")
				.append("if (S.offlineDocumentForIdentifier) S.offlineDocumentForIdentifier(ID, TYPE);")
				.append("if (S.requestAccessToken) S.requestAccessToken();</script>");
		return P4PStandIn.html(200, title, b.toString());
	}

	/** the document JSON the app stores for offline reading (WISProductServices.setBrochureDocument); a file keeps the name
	 * its URL ends with, as WISFilesDownloader stores it */
	private Object document(Req r, String aType, Object d) {
		List<Object> pages = new ArrayList<>();
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"Resources/viewer.css\"></head><body><header>"
				+ Issues.html(Json.s(d, "title", "")) + "</header>");
		for (int i = 1; i <= Json.list(d, "pages").size(); i++) {
			pages.add(Json.obj("page", i, "url", pageUrl(r, aType, d, i), "fileName", i + ".jpg"));
			html.append("<img src=\"Pages/").append(i).append(".jpg\">");
		}
		return Json.obj("id", Json.i(d, "id", 0), "documentType", typeNo(aType), "title", Json.s(d, "title", ""), "validFrom", from(d).toString(),
				"validTo", to(d).toString(), "onlineFrom", from(d).toString(), "onlineTo", to(d).toString(), "numberOfPages", pages.size(),
				"distributorName", Json.s(d, "distributor", ""), "coverImageURL", pageUrl(r, aType, d, 1), "html", html.append("</body></html>").toString(),
				"pages", pages, "resources", Json.arr(Json.obj("url", r.base + "/sollazo/" + aType + "/res/viewer.css", "fileName", "viewer.css")));
	}

	private Issues.Page pageLayout(Object d, int aPage) {
		Issues.Page p = new Issues.Page();
		Color c = new Color(Integer.parseInt(Json.s(d, "color", "#444444").substring(1), 16));
		p.rects.add(new Issues.Rect(0, Issues.H - 120, Issues.W, 120, c));
		p.lines.add(new Issues.Line(Issues.MARGIN, Issues.H - 70, 30, true, Json.s(d, "title", ""), Color.WHITE));
		p.lines.add(new Issues.Line(Issues.MARGIN, Issues.H - 100, 14, false, Json.s(d, "distributor", "") + " · Seite " + aPage, Color.WHITE));
		Issues.text(p, Json.list(d, "pages").get(aPage - 1).toString(), Issues.H - 200, 28, true, 36, Color.BLACK);
		return p;
	}
}
