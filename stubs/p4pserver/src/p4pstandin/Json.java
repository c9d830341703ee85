// Stand-in for the P4P backend (P4P platform, GS/TM search, PITC cloud, P4P Life, Erasmo/MOL login, Sollazo WIS):
// a tiny JSON reader/writer, since org.json is only there on Android.
package p4pstandin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads JSON into Map/List/String/Double/Boolean/null and writes those (plus Number and Json.Raw) back. */
final class Json {

	/** already serialized JSON, written as it is */
	static final class Raw {
		final String json;

		Raw(String aJson) {
			json = aJson;
		}
	}

	private final String mText;
	private int mPos;

	private Json(String aText) {
		mText = aText;
	}

	static Object parse(String aText) {
		Json p = new Json(aText);
		Object v = p.value();
		p.ws();
		if (p.mPos != aText.length()) throw p.error("trailing text");
		return v;
	}

	/** parses or returns null for text that is no JSON */
	static Object tryParse(String aText) {
		try {
			return aText == null ? null : parse(aText);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private IllegalArgumentException error(String aMsg) {
		return new IllegalArgumentException("JSON " + aMsg + " at " + mPos);
	}

	private void ws() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) mPos++;
	}

	private Object value() {
		ws();
		if (mPos >= mText.length()) throw error("end");
		char c = mText.charAt(mPos);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			mPos++;
			ws();
			if (mText.charAt(mPos) == '}') { mPos++; return m; }
			while (true) {
				ws();
				String k = string();
				ws();
				expect(':');
				m.put(k, value());
				ws();
				if (mText.charAt(mPos++) == '}') return m;
				if (mText.charAt(mPos - 1) != ',') throw error("',' expected");
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			mPos++;
			ws();
			if (mText.charAt(mPos) == ']') { mPos++; return l; }
			while (true) {
				l.add(value());
				ws();
				if (mText.charAt(mPos++) == ']') return l;
				if (mText.charAt(mPos - 1) != ',') throw error("',' expected");
			}
		}
		if (c == '"') return string();
		if (mText.startsWith("true", mPos)) { mPos += 4; return Boolean.TRUE; }
		if (mText.startsWith("false", mPos)) { mPos += 5; return Boolean.FALSE; }
		if (mText.startsWith("null", mPos)) { mPos += 4; return null; }
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) mPos++;
		if (start == mPos) throw error("unexpected '" + c + "'");
		// Numbers are read leniently: any run of sign, digit, dot and exponent characters goes to
		// Double.valueOf. So "+1" or "1." are accepted although the JSON standard rejects them,
		// and every number, whole or not, comes back as a Double.
		return Double.valueOf(mText.substring(start, mPos));
	}

	private void expect(char aChar) {
		if (mPos >= mText.length() || mText.charAt(mPos) != aChar) throw error("'" + aChar + "' expected");
		mPos++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			if (mPos >= mText.length()) throw error("unterminated string");
			char c = mText.charAt(mPos++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			char e = mText.charAt(mPos++);
			switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16)); mPos += 4; break;
				// An escape not listed above keeps its character (\x gives x), while the JSON
				// standard allows only a fixed set of escapes.
				default: b.append(e);
			}
		}
	}

	// ### writer ###

	static String str(Object aValue) {
		StringBuilder b = new StringBuilder();
		write(b, aValue);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) b.append("null");
		else if (v instanceof Raw) b.append(((Raw) v).json);
		else if (v instanceof String) quote(b, (String) v);
		else if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) b.append(((Double) v).longValue());
		else if (v instanceof Number || v instanceof Boolean) b.append(v);
		else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object o : (Collection<Object>) v) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else quote(b, v.toString());
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
			}
		}
		b.append('"');
	}

	/** builds an object from key/value pairs: obj("a", 1, "b", "x") */
	static Map<String, Object> obj(Object... aKv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < aKv.length; i += 2) m.put((String) aKv[i], aKv[i + 1]);
		return m;
	}

	static List<Object> arr(Object... aItems) {
		List<Object> l = new ArrayList<>();
		for (Object o : aItems) l.add(o);
		return l;
	}

	// ### typed access to parsed data ###

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object aMap, String aKey) {
		Object v = ((Map<String, Object>) aMap).get(aKey);
		return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object aMap, String aKey) {
		Object v = ((Map<String, Object>) aMap).get(aKey);
		return v instanceof List ? (List<Object>) v : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	static String s(Object aMap, String aKey, String aDef) {
		Object v = ((Map<String, Object>) aMap).get(aKey);
		if (v instanceof Double) return str(v);
		return v == null ? aDef : v.toString();
	}

	@SuppressWarnings("unchecked")
	static int i(Object aMap, String aKey, int aDef) {
		Object v = ((Map<String, Object>) aMap).get(aKey);
		if (v instanceof Number) return ((Number) v).intValue();
		try {
			return v == null ? aDef : Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return aDef;
		}
	}

	@SuppressWarnings("unchecked")
	static boolean b(Object aMap, String aKey) {
		Object v = ((Map<String, Object>) aMap).get(aKey);
		return Boolean.TRUE.equals(v) || "true".equals(v) || "1".equals(v);
	}
}
