package com.sap.ui5.shared.utils;

import java.util.Collection;

/**
 * Consolidated methods for string manipulation
 *
 */
public class StringUtils {

	/**
	 * Joins the given strings to a new string where the given string is used as
	 * separator.
	 * 
	 * @param strings
	 *            the strings to join
	 * @param separator
	 *            separator string to use between the strings
	 * @return the strings joined and separated by the separator string
	 */
	public static String join(Collection<String> strings, String separator) {
		// An empty collection gives an empty string; a null element is written as the text "null".
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (String tag : strings) {
			if (first) {
				first = false;
			} else {
				buf.append(separator);
			}
			buf.append(tag);
		}
		return buf.toString();
	}

}
