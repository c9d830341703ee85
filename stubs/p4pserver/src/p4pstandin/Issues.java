// Stand-in for the P4P backend: writes the issue files the P4P publishing system would deliver - a plain PDF per
// issue and per page from the data's articles, the issue zips (PDF, media.json, wordindex, PagesMap.json, HTML pages),
// covers and page thumbnails.
package p4pstandin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Lays out the issues of the data and builds (once, deterministically) their PDFs, zips and images. */
final class Issues {

	static final float W = 595, H = 842, MARGIN = 40;
	private static final Charset WIN_ANSI = Charset.forName("windows-1252");
	private static final DateTimeFormatter DATE_DE = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMANY);
	// Helvetica / Helvetica-Bold widths (1/1000 em) of the characters 32..126 (standard AFM metrics)
	private static final int[] HELV = {278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
			1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
			333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556, 556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
	private static final int[] HELV_BOLD = {278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584, 278, 333, 278, 278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611,
			975, 722, 722, 722, 722, 667, 611, 778, 722, 278, 556, 722, 611, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 333, 278, 333, 584, 556,
			333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278, 556, 278, 889, 611, 611, 611, 611, 389, 556, 333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584};

	/** a text line of a page: baseline x/y in PDF points (origin bottom left) */
	static final class Line {
		final float x, y, size;
		final boolean bold;
		final String text;
		final Color color;

		Line(float aX, float aY, float aSize, boolean aBold, String aText, Color aColor) {
			x = aX; y = aY; size = aSize; bold = aBold; text = aText; color = aColor;
		}
	}

	/** a filled rectangle of a page */
	static final class Rect {
		final float x, y, w, h;
		final Color color;

		Rect(float aX, float aY, float aW, float aH, Color aColor) {
			x = aX; y = aY; w = aW; h = aH; color = aColor;
		}
	}

	/** where an article stands on its page (PDF points, top > bottom) */
	static final class Box {
		final Data.Article article;
		final float top, bottom;
		float x = MARGIN;

		Box(Data.Article aArticle, float aTop, float aBottom) {
			article = aArticle; top = aTop; bottom = aBottom;
		}
	}

	static final class Page {
		float width = W;
		final List<Line> lines = new ArrayList<>();
		final List<Rect> rects = new ArrayList<>();
		final List<Box> boxes = new ArrayList<>();
	}

	/** the built files of an issue */
	static final class Built {
		final Data.Doc doc;
		final List<Page> pages = new ArrayList<>();
		/** zip files by name: "<id>.zip", page zips "<id>.<n>.zip", "<id>.zip.preview.zip" */
		final Map<String, byte[]> zips = new LinkedHashMap<>();

		Built(Data.Doc aDoc) {
			doc = aDoc;
		}

		String issueZip() {
			return doc.id + ".zip";
		}

		/** the zip the app downloads first: page 1 of a page-by-page issue, else the issue zip */
		byte[] downloadZip() {
			return zips.get(doc.isPageByPage() ? doc.id + ".1.zip" : issueZip());
		}
	}

	static {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
	}

	private final Map<Integer, Built> mBuilt = new ConcurrentHashMap<>();

	Built get(Data.Doc aDoc) {
		return mBuilt.computeIfAbsent(aDoc.id, id -> build(aDoc));
	}

	// ### layout ###

	static float width(String aText, float aSize, boolean aBold) {
		int[] t = aBold ? HELV_BOLD : HELV;
		float w = 0;
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			w += c >= 32 && c <= 126 ? t[c - 32] : "äöüéèáà".indexOf(c) >= 0 ? 556 : aBold ? 611 : 556;
		}
		return w * aSize / 1000f;
	}

	private static Color color(String aHex) {
		return new Color(Integer.parseInt(aHex.substring(1), 16));
	}

	/** adds the wrapped lines of a text, returns the new y */
	static float text(Page p, String aText, float y, float aSize, boolean aBold, float aLeading, Color aColor) {
		if (aText.isEmpty()) return y;
		float max = W - 2 * MARGIN;
		StringBuilder line = new StringBuilder();
		for (String word : aText.split(" ")) {
			String next = line.length() == 0 ? word : line + " " + word;
			if (width(next, aSize, aBold) > max && line.length() > 0) {
				y -= aLeading;
				if (y > MARGIN) p.lines.add(new Line(MARGIN, y, aSize, aBold, line.toString(), aColor));
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(next);
			}
		}
		if (line.length() > 0) {
			y -= aLeading;
			if (y > MARGIN) p.lines.add(new Line(MARGIN, y, aSize, aBold, line.toString(), aColor));
		}
		return y;
	}

	private static Page layout(Data.Doc d, int aPageIdx) {
		List<Data.Article> a = d.pages.get(aPageIdx);
		if (!d.spreads.contains((double) (aPageIdx + 1))) return layout(d, aPageIdx, a);
		// a double page: its articles in two halves side by side
		int half = (a.size() + 1) / 2;
		Page p = layout(d, aPageIdx, a.subList(0, half)), right = layout(d, aPageIdx, a.subList(half, a.size()));
		p.width = 2 * W;
		for (Line l : right.lines) p.lines.add(new Line(l.x + W, l.y, l.size, l.bold, l.text, l.color));
		for (Rect r : right.rects) p.rects.add(new Rect(r.x + W, r.y, r.w, r.h, r.color));
		for (Box b : right.boxes) {
			b.x += W;
			p.boxes.add(b);
		}
		return p;
	}

	private static Page layout(Data.Doc d, int aPageIdx, List<Data.Article> aArticles) {
		Page p = new Page();
		Color head = color(d.group.color);
		float top = H - MARGIN;
		p.rects.add(new Rect(MARGIN, top - 30, W - 2 * MARGIN, 30, head));
		p.lines.add(new Line(MARGIN + 8, top - 21, 16, true, d.name, Color.WHITE));
		String right = d.date.format(DATE_DE) + " | Seite " + (aPageIdx + 1);
		p.lines.add(new Line(W - MARGIN - 8 - width(right, 9, false), top - 19, 9, false, right, Color.WHITE));
		float y = top - 40;
		for (Data.Article a : aArticles) {
			float start = y;
			y = text(p, a.topline.toUpperCase(Locale.GERMANY), y, 9, true, 12, head);
			y = text(p, a.title, y, 18, true, 22, Color.BLACK);
			y = text(p, a.subtitle, y, 11, true, 15, Color.DARK_GRAY);
			y = text(p, "Von " + a.author, y, 8, false, 12, Color.GRAY);
			y = text(p, a.body, y - 4, 10, false, 13, Color.BLACK);
			y -= 8;
			p.boxes.add(new Box(a, start, Math.max(y, MARGIN)));
			if (y > MARGIN) p.rects.add(new Rect(MARGIN, y, W - 2 * MARGIN, 0.8f, Color.LIGHT_GRAY));
			y -= 10;
		}
		return p;
	}

	// ### PDF ###

	private static String pdfString(String aText) {
		return "(" + aText.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")";
	}

	private static String rgb(Color c) {
		return String.format(Locale.ROOT, "%.3f %.3f %.3f", c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
	}

	/** a plain PDF 1.4 with one text page per given page, Helvetica fonts, correct xref */
	static byte[] pdf(List<Page> aPages, String aTitle) {
		List<byte[]> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < aPages.size(); i++) kids.append(6 + 2 * i).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>".getBytes(WIN_ANSI));
		objs.add(("<< /Type /Pages /Kids [" + kids + "] /Count " + aPages.size() + " >>").getBytes(WIN_ANSI));
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(WIN_ANSI));
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".getBytes(WIN_ANSI));
		objs.add(("<< /Title " + pdfString(aTitle) + " /Producer (P4P stand-in) >>").getBytes(WIN_ANSI));
		for (int i = 0; i < aPages.size(); i++) {
			Page p = aPages.get(i);
			StringBuilder c = new StringBuilder();
			for (Rect r : p.rects)
				c.append(rgb(r.color)).append(" rg ").append(String.format(Locale.ROOT, "%.2f %.2f %.2f %.2f re f\n", r.x, r.y, r.w, r.h));
			for (Line l : p.lines)
				c.append("BT ").append(l.bold ? "/F2 " : "/F1 ").append(fmt(l.size)).append(" Tf ").append(rgb(l.color)).append(" rg ")
						.append(fmt(l.x)).append(' ').append(fmt(l.y)).append(" Td ").append(pdfString(l.text)).append(" Tj ET\n");
			byte[] content = c.toString().getBytes(WIN_ANSI);
			objs.add(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(p.width) + " " + fmt(H) + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
					+ (7 + 2 * i) + " 0 R >>").getBytes(WIN_ANSI));
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.writeBytes(("<< /Length " + content.length + " >>\nstream\n").getBytes(WIN_ANSI));
			s.writeBytes(content);
			s.writeBytes("\nendstream".getBytes(WIN_ANSI));
			objs.add(s.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
		int[] offsets = new int[objs.size()];
		for (int i = 0; i < objs.size(); i++) {
			offsets[i] = out.size();
			out.writeBytes(((i + 1) + " 0 obj\n").getBytes(WIN_ANSI));
			out.writeBytes(objs.get(i));
			out.writeBytes("\nendobj\n".getBytes(WIN_ANSI));
		}
		int xref = out.size();
		StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int o : offsets) x.append(String.format("%010d 00000 n \n", o));
		x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R /Info 5 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		out.writeBytes(x.toString().getBytes(WIN_ANSI));
		return out.toByteArray();
	}

	private static String fmt(float f) {
		return f == Math.rint(f) ? Integer.toString((int) f) : String.format(Locale.ROOT, "%.2f", f);
	}

	// ### data files of the issue zip ###

	/** wordindex/<n>.json: the words of the page with their boxes in PDF points (as PdfRawPageWordIndex reads it) */
	static String wordIndex(Page p) {
		List<Object> words = new ArrayList<>();
		for (Line l : p.lines) {
			float x = l.x;
			for (String w : l.text.split(" ")) {
				float ww = width(w, l.size, l.bold);
				if (!w.isEmpty()) words.add(Json.obj("t", w, "x1", fmt(x), "y1", fmt(l.y - 0.21f * l.size), "x2", fmt(x + ww), "y2", fmt(l.y + 0.72f * l.size)));
				x += ww + width(" ", l.size, l.bold);
			}
		}
		return Json.str(Json.obj("pageWidth", p.width, "pageHeight", H, "words", words));
	}

	static String html(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * media.json: per page the article items with their boxes in the 768x1024 reference space (as PdfMedia reads them),
	 * then the issue's rich media items in a row at the foot of the page; their files go to aFiles
	 */
	static String mediaJson(Built b, Map<String, byte[]> aFiles) {
		float s = Math.min(768f / W, 1024f / H);
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < b.pages.size(); i++) {
			List<Object> items = new ArrayList<>();
			for (Box box : b.pages.get(i).boxes) {
				Data.Article a = box.article;
				items.add(Json.obj("media_type", "article_json", "x", Math.round(box.x * s), "y", Math.round((H - box.top) * s),
						"width", Math.round((W - 2 * MARGIN) * s), "height", Math.round((box.top - box.bottom) * s), "page", i + 1,
						"articleId", a.id, "documentId", b.doc.id, "hauptzeile", a.title, "kurztitel", a.title, "unterzeile", a.subtitle,
						"dachzeile", a.topline, "vorspann", a.teaser, "teaser", a.teaser, "autorzeile", a.author, "rubrik", a.ressort,
						"resort", a.ressort, "buch", b.doc.group.shortName, "text", a.body,
						"content", Json.obj("title", a.title, "subtitle", a.subtitle, "topline", a.topline, "teaser", html(a.teaser),
								"author", html(a.author), "body", "<p>" + html(a.body) + "</p>", "image", "", "images", Json.arr())));
			}
			int k = 0;
			for (Object o : b.doc.media) {
				if (Json.i(o, "page", 0) != i + 1) continue;
				String type = Json.s(o, "type", "url"), title = Json.s(o, "title", "");
				Object source = ((Map<?, ?>) o).get("source");
				Map<String, Object> item = Json.obj("media_type", type, "x", 49 + 230 * k++, "y", 880, "width", 200, "height", 100, "page", i + 1,
						"media_source", source, "title", title);
				if (type.equals("html5")) // the app shows <source with '_' for '.'>/index.html
					aFiles.put(((String) source).replace('.', '_') + "/index.html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>"
							+ html(title) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
				if (type.equals("gallery")) {
					Map<String, Object> props = new LinkedHashMap<>();
					int n = 0;
					for (Object f : (List<?>) source) {
						props.put((String) f, Json.obj("title", title, "description", title + " (" + ++n + ")"));
						aFiles.put((String) f, picture(color(b.doc.group.color), n));
					}
					item.put("properties", props);
				}
				items.add(item);
			}
			m.put(Integer.toString(i + 1), items);
		}
		return Json.str(m);
	}

	/** a gallery picture: a 320x240 PNG in the title's colour with its number */
	private static byte[] picture(Color aColor, int aNo) {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(aColor);
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		for (int i = 0; i < aNo; i++) g.fillOval(20 + 60 * i, 90, 40, 40);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String htmlPage(Data.Doc d, int aIdx) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<style>body{font-family:sans-serif;margin:16px}header{background:" + d.group.color + ";color:#fff;padding:8px}"
				+ ".top{color:" + d.group.color + ";font-weight:bold;font-size:small}</style></head><body><header><b>" + html(d.name)
				+ "</b> &middot; " + html(d.date.format(DATE_DE)) + " &middot; Seite " + (aIdx + 1) + "</header>");
		for (Data.Article a : d.pages.get(aIdx))
			b.append("<article id=\"a").append(a.id).append("\"><p class=\"top\">").append(html(a.topline)).append("</p><h1>").append(html(a.title))
					.append("</h1><h2>").append(html(a.subtitle)).append("</h2><p><i>Von ").append(html(a.author)).append("</i></p><p>")
					.append(html(a.body)).append("</p></article>");
		return b.append("</body></html>").toString();
	}

	private static byte[] zip(Data.Doc d, Map<String, byte[]> aEntries) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out)) {
				for (Map.Entry<String, byte[]> e : aEntries.entrySet()) {
					ZipEntry ze = new ZipEntry(e.getKey());
					ze.setTimeLocal(d.date.atTime(4, 0)); // fixed time: the same bytes on every build
					z.putNextEntry(ze);
					z.write(e.getValue());
					z.closeEntry();
				}
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Built build(Data.Doc d) {
		Built b = new Built(d);
		for (int i = 0; i < d.pages.size(); i++) b.pages.add(layout(d, i));
		if (d.isHtml()) {
			Map<String, byte[]> e = new LinkedHashMap<>();
			for (int i = 0; i < d.pages.size(); i++) e.put(String.format("page-%02d.html", i + 1), htmlPage(d, i).getBytes(StandardCharsets.UTF_8));
			b.zips.put(b.issueZip(), zip(d, e));
			return b;
		}
		Map<String, byte[]> e = new LinkedHashMap<>(), mediaFiles = new LinkedHashMap<>();
		byte[] media = mediaJson(b, mediaFiles).getBytes(StandardCharsets.UTF_8);
		e.put(d.id + ".pdf", pdf(b.pages, d.name + " " + d.date));
		e.put("media.json", media);
		e.putAll(mediaFiles);
		for (int i = 0; i < b.pages.size(); i++) e.put("wordindex/" + (i + 1) + ".json", wordIndex(b.pages.get(i)).getBytes(StandardCharsets.UTF_8));
		b.zips.put(b.issueZip(), zip(d, e));
		int review = Json.i(d.group.props, "pagesreview", 0);
		if (review > 0) {
			Map<String, byte[]> pe = new LinkedHashMap<>();
			pe.put(d.id + ".pdf", pdf(b.pages.subList(0, Math.min(review, b.pages.size())), d.name + " " + d.date));
			b.zips.put(b.issueZip() + ".preview.zip", zip(d, pe));
		}
		if (d.isPageByPage()) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (int i = 0, real = 1; i < b.pages.size(); i++) {
				boolean spread = b.pages.get(i).width > W;
				map.put(Integer.toString(i + 1), Json.obj("PageNumber", i + 1, "RealPageNumber", real, "DoublePage", spread, "Box", "{0, 0, " + fmt(b.pages.get(i).width) + ", " + fmt(H) + "}"));
				real += spread ? 2 : 1;
			}
			for (int i = 0; i < b.pages.size(); i++) {
				Map<String, byte[]> pe = new LinkedHashMap<>();
				if (i == 0) {
					pe.put("PagesMap.json", Json.str(map).getBytes(StandardCharsets.UTF_8));
					pe.put("media.json", media);
					for (int k = 0; k < b.pages.size(); k++) pe.put("wordindex/" + (k + 1) + ".json", e.get("wordindex/" + (k + 1) + ".json"));
				}
				pe.put(d.id + "." + (i + 1) + ".pdf", pdf(b.pages.subList(i, i + 1), d.name + " " + d.date + " " + (i + 1)));
				pe.put("Page_" + (i + 1) + ".png", image(b.pages.get(i), 150, false, "png"));
				b.zips.put(d.id + "." + (i + 1) + ".zip", zip(d, pe));
			}
		}
		return b;
	}

	// ### images ###

	/** draws a page like the PDF shows it (text when fonts are there, else grey bars), as JPEG or PNG */
	static byte[] image(Page p, int aWidth, boolean aGray, String aFormat) {
		float s = aWidth / p.width;
		int h = Math.round(H * s);
		BufferedImage img = new BufferedImage(aWidth, h, aGray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, aWidth, h);
		g.setStroke(new BasicStroke(1));
		for (Rect r : p.rects) {
			g.setColor(r.color);
			g.fillRect(Math.round(r.x * s), Math.round((H - r.y - r.h) * s), Math.max(1, Math.round(r.w * s)), Math.max(1, Math.round(r.h * s)));
		}
		for (Line l : p.lines) {
			g.setColor(l.color);
			int x = Math.round(l.x * s), y = Math.round((H - l.y) * s);
			try {
				Font f = new Font(Font.SANS_SERIF, l.bold ? Font.BOLD : Font.PLAIN, Math.max(1, Math.round(l.size * s)));
				float w = g.getFontMetrics(f).stringWidth(l.text), want = width(l.text, l.size, l.bold) * s;
				g.setFont(w > want ? f.deriveFont(java.awt.geom.AffineTransform.getScaleInstance(want / w, 1)) : f); // as wide as in the PDF
				g.drawString(l.text, x, y);
			} catch (Throwable t) { // no fonts on this machine
				g.fillRect(x, Math.round(y - l.size * 0.6f * s), Math.round(width(l.text, l.size, l.bold) * s), Math.max(1, Math.round(l.size * 0.5f * s)));
			}
		}
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, aFormat, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
