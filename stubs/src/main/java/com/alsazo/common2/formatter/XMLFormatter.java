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
 * Writes a value as XML: the root element is the object tag for an object or map, the
 * collection tag for a collection or array; each property or map entry is an element named by
 * it, collection elements are object tag elements, and null is an empty element.
 */
public class XMLFormatter {

	private String objectTag = "object";
	private String collectionTag = "collection";
	private Boolean printVersion = Boolean.TRUE;

	public XMLFormatter() {
	}

	public void setObjectTag(String objectTag) {
		this.objectTag = objectTag;
	}

	public void setCollectionTag(String collectionTag) {
		this.collectionTag = collectionTag;
	}

	/** True (the default): the output starts with the XML declaration; null or false: it doesn't. */
	public void setPrintVersion(Boolean printVersion) {
		this.printVersion = printVersion;
	}

	public byte[] getResultAsByteArray(Object value) {
		StringBuilder sb = new StringBuilder();
		if (Boolean.TRUE.equals(printVersion)) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		}
		element(sb, FormatterUtil.isList(value) ? collectionTag : objectTag, value,
				Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** path holds the containers being written, so a cycle is written as an empty element. */
	private void element(StringBuilder sb, String name, Object value, Set<Object> path) {
		String text = value instanceof Number || value instanceof Boolean ? value.toString() : FormatterUtil.text(value);
		if (text != null) {
			sb.append('<').append(name).append('>');
			escape(sb, text);
			sb.append("</").append(name).append('>');
			return;
		}
		if (value == null || !path.add(value)) {
			sb.append('<').append(name).append("/>");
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
				sb.append('<').append(name).append("/>");
				return;
			}
			sb.append('<').append(name).append('>');
			if (items != null) {
				for (Object item : items) {
					element(sb, objectTag, item, path);
				}
			} else {
				for (Map.Entry<String, Object> field : fields.entrySet()) {
					element(sb, xmlName(field.getKey()), field.getValue(), path);
				}
			}
			sb.append("</").append(name).append('>');
		} finally {
			path.remove(value);
		}
	}

	/** The text with markup characters escaped and characters XML 1.0 cannot hold left out. */
	private static void escape(StringBuilder sb, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				if (c >= 0x20 && c != 0xfffe && c != 0xffff || c == '\t' || c == '\n' || c == '\r') {
					sb.append(c);
				}
			}
		}
	}

	/** A valid element name: other characters become '_', and '_' leads when the first can't. */
	private static String xmlName(String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

}
