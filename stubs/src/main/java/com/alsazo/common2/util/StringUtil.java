/*
 * Stand-in for the maker's library com.alsazo.common2, which cannot be had here: only the members
 * that com.alsazo.shared2 calls.
 */
package com.alsazo.common2.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Splits text on the literal pairSeparator, then each pair on the first keyValueSeparator. A
	 * pair without it maps to "", empty pairs are skipped, and insertion order is kept.
	 */
	public static Map<String, String> parseToMap(String text, String pairSeparator, String keyValueSeparator) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		if (pairSeparator.isEmpty()) {
			pairSeparator = text;
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(pairSeparator, start);
			if (end < 0) {
				end = text.length();
			}
			String pair = text.substring(start, end);
			if (!pair.isEmpty()) {
				int i = pair.indexOf(keyValueSeparator);
				if (i < 0) {
					map.put(pair, "");
				} else {
					map.put(pair.substring(0, i), pair.substring(i + keyValueSeparator.length()));
				}
			}
			start = end + pairSeparator.length();
		}
		return map;
	}

}
