package com.sap.ui5.shared.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version such as "2.0", "1.28", "1-next" or "1.30.0-SNAPSHOT": up to three numbers, then an
 * optional suffix. Versions compare by their numbers only; a missing number counts as 0.
 */
public class Version implements Comparable<Version> {

	/**
	 * Minor and patch are optional groups. Group 4 takes the rest as the suffix, and DOTALL lets
	 * it span line breaks.
	 */
	private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(.*)", Pattern.DOTALL);

	private final String text;
	private final int major;
	private final int minor;
	private final int patch;
	private final String suffix;

	public Version(String text) {
		// The text must not be null; valueOf substitutes the default first.
		Matcher m = VERSION.matcher(text.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("not a version: " + text);
		}
		this.text = text.trim();
		// A number beyond the int range throws NumberFormatException.
		this.major = Integer.parseInt(m.group(1));
		// -1 marks a missing number; compareTo counts it as 0, so "2" equals "2.0.0".
		this.minor = m.group(2) != null ? Integer.parseInt(m.group(2)) : -1;
		this.patch = m.group(3) != null ? Integer.parseInt(m.group(3)) : -1;
		this.suffix = m.group(4);
	}

	/**
	 * Parses the given text, or the default when the text is null or empty.
	 */
	public static Version valueOf(String text, String defaultVersion) {
		return new Version(text == null || text.trim().isEmpty() ? defaultVersion : text);
	}

	public int getMajor() {
		return major;
	}

	/**
	 * @return the minor number, or -1 when the text has none
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * @return the text after the numbers, e.g. "-next"; empty when there is none
	 */
	public String getSuffix() {
		return suffix;
	}

	@Override
	public int compareTo(Version other) {
		// The suffix is not compared: "1.30.0-SNAPSHOT" equals "1.30.0".
		int c = Integer.compare(major, other.major);
		if (c == 0) {
			c = Integer.compare(Math.max(minor, 0), Math.max(other.minor, 0));
		}
		if (c == 0) {
			c = Integer.compare(Math.max(patch, 0), Math.max(other.patch, 0));
		}
		return c;
	}

	@Override
	public String toString() {
		return text;
	}
}
