/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.formatter;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a value as JSON. Holds no state, so one instance may serve several threads.
 */
public class JSONFormatter {

	public JSONFormatter() {
	}

	public String getResultAsString(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		return sb.toString();
	}

	public byte[] getResultAsByteArray(Object value) {
		return getResultAsString(value).getBytes(StandardCharsets.UTF_8);
	}

	/** path holds the containers being written, so a cycle is written as null. */
	private void write(StringBuilder sb, Object value, Set<Object> path) {
		if (value == null) {
			sb.append("null");
			return;
		}
		if (value instanceof Boolean) {
			sb.append(value);
			return;
		}
		if (value instanceof Number) {
			String number = value.toString();
			boolean finite = !((value instanceof Double || value instanceof Float) && (number.contains("N") || number.contains("I")));
			sb.append(finite ? number : "null");
			return;
		}
		String text = FormatterUtil.text(value);
		if (text != null) {
			quote(sb, text);
			return;
		}
		if (!path.add(value)) {
			sb.append("null");
			return;
		}
		try {
			List<Object> items = null;
			Map<String, Object> fields = null;
			try {
				if (FormatterUtil.isList(value)) {
					items = FormatterUtil.items(value);
				} else {
					fields = FormatterUtil.fields(value);
				}
			} catch (RuntimeException e) {
				sb.append("null");
				return;
			}
			if (items != null) {
				sb.append('[');
				for (int i = 0; i < items.size(); i++) {
					if (i > 0) {
						sb.append(',');
					}
					write(sb, items.get(i), path);
				}
				sb.append(']');
			} else {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> field : fields.entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					quote(sb, field.getKey());
					sb.append(':');
					write(sb, field.getValue(), path);
				}
				sb.append('}');
			}
		} finally {
			path.remove(value);
		}
	}

	private static void quote(StringBuilder sb, String text) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

}
