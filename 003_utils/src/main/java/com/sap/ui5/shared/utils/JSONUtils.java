package com.sap.ui5.shared.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility functions for writing JSON. The simple/poor man's serialization is
 * not aimed to handle all possible java objects, only a subset of maps, iterables and strings,
 * numbers, and boolean objects.
 *
 */
public class JSONUtils {

	/**
	 * Serialized a java object to JSON. Handles only iterables, maps, strings, numbers and booleans,
	 * so it's rather a simple/poor man's serialization.
	 * 
	 * @param obj
	 *            the Java object to serialize; may have iterables, maps, strings and numbers
	 * @return the serialized JSON object.
	 */
	public static String serialize(Object obj) {
		// null serializes to a Java null, not the JSON text "null", so nulls in lists or map
		// values appear as the word null via append.
		if (obj == null)
			return null;
		if (obj instanceof Number || obj instanceof Boolean)
			return String.valueOf(obj);
		if (obj instanceof Iterable) {
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			for (Object entry : (Iterable<?>) obj) {
				// Length above 1 means something follows the opening bracket, so a comma is needed
				// before the next element.
				if (builder.length() > 1) {
					builder.append(",");
				}
				builder.append(serialize(entry));
			}
			builder.append("]");
			return builder.toString();
		}

		if (obj instanceof java.util.Map) {
			// Keys are turned into quoted strings first, so distinct keys with the same toString
			// collapse to one entry, the last one seen winning.
			Map<String, Object> uniqueMap = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((java.util.Map<?, ?>) obj).entrySet()) {
				uniqueMap.put(String.format("\"%s\":", escapeQuotes(entry.getKey())),
						entry.getValue());
			}
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			// HashMap order is unspecified, so the member order of the output may differ from the
			// input map.
			for (Map.Entry<String, Object> entry : uniqueMap.entrySet()) {
				if (builder.length() > 1) {
					builder.append(",");
				}
				builder.append(entry.getKey());
				builder.append(serialize(entry.getValue()));
			}
			builder.append("}");
			return builder.toString();
		}
		// Any other object is written as a string from its toString, with backslashes, double
		// quotes and control characters escaped.
		return String.format("\"%s\"", escapeQuotes(obj));
	}

	private static String escapeQuotes(Object obj) {
		if (obj != null) {
			String objString = obj.toString();
			// Backslashes are doubled first; escaping quotes first would double the backslash
			// added before each quote.
			objString = objString.replace("\\", "\\\\").replaceAll("\"", "\\\\\"");
			// JSON allows no control character in a string, so each one is written as a unicode escape
			StringBuilder builder = new StringBuilder(objString.length());
			for (char c : objString.toCharArray()) {
				if (c < 0x20) {
					builder.append(String.format("\\u%04x", (int) c));
				} else {
					builder.append(c);
				}
			}
			return builder.toString();
		}
		return null;
	}
}
