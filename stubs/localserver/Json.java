// Stands in for the app's own HTTP server (localserver): a tiny JSON writer and reader for its replies and seed.
package localserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) { this.s = s; }

	/** A LinkedHashMap from key/value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static String str(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

	private static void write(StringBuilder b, Object o) {
		if (o == null) b.append("null");
		else if (o instanceof Map) {
			b.append('{'); boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) b.append(',');
				first = false; quote(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('['); boolean first = true;
			for (Object v : (Collection<?>) o) { if (!first) b.append(','); first = false; write(b, v); }
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else quote(b, o.toString());
	}

	private static void quote(StringBuilder b, String v) {
		b.append('"');
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c == '\t') b.append("\\t");
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
		return v;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObj(String text) {
		Object o = parse(text);
		if (!(o instanceof Map)) throw new IllegalArgumentException("JSON: not an object");
		return (Map<String, Object>) o;
	}

	private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

	private char next() {
		ws();
		if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
		return s.charAt(i);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>(); i++;
			if (next() == '}') { i++; return m; }
			while (true) {
				if (next() != '"') throw new IllegalArgumentException("JSON: key expected at " + i);
				String k = string();
				if (next() != ':') throw new IllegalArgumentException("JSON: ':' expected at " + i);
				i++; m.put(k, value());
				c = next(); i++;
				if (c == '}') return m;
				if (c != ',') throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>(); i++;
			if (next() == ']') { i++; return l; }
			while (true) {
				l.add(value());
				c = next(); i++;
				if (c == ']') return l;
				if (c != ',') throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
			}
		}
		if (c == '"') return string();
		for (String w : new String[] {"true", "false", "null"}) {
			if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
		}
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(st, i);
		if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + st);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		StringBuilder b = new StringBuilder(); i++;
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c != '\\') { b.append(c); continue; }
			c = s.charAt(i++);
			switch (c) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(c);
			}
		}
	}
}
