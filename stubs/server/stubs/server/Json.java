/*
 * Part of the stand-in for the app's backend server (see ReplacementServer): a small JSON reader and
 * writer. The writer keeps the literal types the app's DaoConverter needs: a Double always has a
 * decimal point or an exponent, an Integer or a Long is written as a plain integer.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON text; where an object repeats a key, parsing keeps the last value.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != text.length()) {
			throw new IllegalArgumentException("trailing text at " + p.i);
		}
		return v;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(v, sb);
		return sb.toString();
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private char next() {
		if (i >= s.length()) {
			throw new IllegalArgumentException("unexpected end");
		}
		return s.charAt(i++);
	}

	private void expect(char c) {
		ws();
		if (next() != c) {
			throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}
	}

	private Object value() {
		ws();
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			ws();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			do {
				ws();
				if (next() != '"') {
					throw new IllegalArgumentException("expected key at " + (i - 1));
				}
				String k = string();
				expect(':');
				m.put(k, value());
				ws();
				c = next();
			} while (c == ',');
			if (c != '}') {
				throw new IllegalArgumentException("expected } at " + (i - 1));
			}
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			ws();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				ws();
				c = next();
			} while (c == ',');
			if (c != ']') {
				throw new IllegalArgumentException("expected ] at " + (i - 1));
			}
			return l;
		}
		if (c == '"') {
			return string();
		}
		// Laxer than the JSON grammar: Java's number parsing takes "007" as 7 and "+1.5f" as 1.5.
		int start = i - 1;
		while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		String w = s.substring(start, i);
		if (w.equals("true")) {
			return Boolean.TRUE;
		}
		if (w.equals("false")) {
			return Boolean.FALSE;
		}
		if (w.equals("null")) {
			return null;
		}
		if (w.contains(".") || w.contains("e") || w.contains("E")) {
			return Double.valueOf(w);
		}
		// An integer beyond the long range, such as 9223372036854775808, throws
		// NumberFormatException, though JSON sets no limit.
		return Long.valueOf(w);
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		for (char c = next(); c != '"'; c = next()) {
			if (c == '\\') {
				c = next();
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			// JSON has no NaN or infinity, so these are written as null.
			double d = ((Number) v).doubleValue();
			// Double.toString always gives "47.0" or "1.0E-5", never a bare integer.
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(v.toString(), sb);
		}
	}

	private static void quote(String str, StringBuilder sb) {
		sb.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
