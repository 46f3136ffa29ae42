/*
 * Turns wildcard path patterns into compiled regular expressions and picks the kind of matcher a
 * pattern needs: makeMatcher returns a plain ModuleName for text with no "*" and no trailing "/",
 * otherwise a ModuleNamePattern that compiles its regex once in the constructor.
 * resolvePlaceholders fills "__name__" tokens and rebuilds the matcher through makeMatcher,
 * keeping a pattern's FileTypes.
 */
package com.sap.ui5.shared.utils.modules;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern that can be used to match <code>ModuleName</code>s
 */
public final class ModuleNamePattern implements ModuleNameMatcher {

	private final String pattern;
	private final FileTypes fileTypes;
	private final Pattern regex;

	ModuleNamePattern(String pattern, FileTypes fileTypes) {
		this.pattern = pattern;
		this.fileTypes = fileTypes;
		regex = createRegEx(pattern, fileTypes);
	}

	@Override
	public boolean matches(ModuleName candidate) {
		return regex.matcher(candidate.getPath()).matches();
	}

	@Override
	public String toString() {
		return pattern + "(==>" + regex.pattern() + ")";
	}

	@Override
	public String getPath() {
		return pattern;
	}

	/**
	 * Returns the compiled regular expression of this pattern.
	 */
	public Pattern getPattern() {
		return regex;
	}

	/**
	 * Create a regular expression from the pattern string. The returned
	 * regular expression matches all "words" that are represented by the (dos
	 * like) pattern string.
	 */
	public static Pattern createRegEx(String pattern) {
		return createRegEx(pattern, null);
	}

	public static Pattern createRegEx(String pattern, boolean ignoreCase) {
		return createRegEx(pattern, null, ignoreCase);
	}

	public static Pattern createRegEx(String pattern, FileTypes fileTypes) {
		return createRegEx(pattern, fileTypes, false);
	}

	private static Pattern createRegEx(String pattern, FileTypes fileTypes,
			boolean ignoreCase) {
		if (pattern.endsWith("/") && !pattern.endsWith("**/"))
			pattern += "**";
		if (pattern.endsWith("**"))
			pattern += "/*";
		if (pattern.startsWith("/"))
			pattern = pattern.substring(1);
		pattern = pattern.replaceAll("[-.+$^?:\\\\(){}\\[\\]]", "\\\\$0");
		pattern = pattern.replace("*", "[^/]*");
		// a former "**/" (now "[^/]*[^/]*/") matches any number of path segments
		pattern = pattern.replace("[^/]*[^/]*/", "([^/]+/)*");
		if (fileTypes != null) {
			if (pattern.equals("[^/]*")
					|| pattern.endsWith("([^/]+/)*[^/]*"))
				pattern = pattern.substring(0, pattern.length()
						- "[^/]*".length())
						+ fileTypes.pattern;
		}
		return Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE
				: 0);
	}

	private static final Pattern PLACEHOLDER = Pattern
			.compile("__([a-zA-Z0-9]+)__");

	public static ModuleNameMatcher resolvePlaceholders(ModuleNameMatcher matcher,
			Map<String, String> replacements) {
		String path = matcher.getPath();
		if (replacements != null && !replacements.isEmpty()) {
			// The buffer is made only on the first token, so with no token, or a null or empty
			// map, the same matcher object comes back.
			StringBuffer buf = null;
			Matcher m = PLACEHOLDER.matcher(path);
			while (m.find()) {
				if (buf == null)
					buf = new StringBuffer(path.length() + 10);
				// An unknown placeholder is replaced by an empty string, e.g. "__x__/a" becomes
				// "/a". Replacement values are quoted, so "$" or "\" in them are taken literally.
				m.appendReplacement(buf, replacements.containsKey(m.group(1)) ? Matcher.quoteReplacement(replacements
						.get(m.group(1))) : "");
			}
			if (buf != null) {
				m.appendTail(buf);
				// Rebuilding can change the matcher's kind: resolved text without "*" and trailing
				// "/" yields an exact ModuleName.
				return makeMatcher(
						buf.toString(), 
						matcher instanceof ModuleNamePattern 
							? ((ModuleNamePattern)matcher).fileTypes
							: null);
			}
		}
		return matcher;
	}


	public static ModuleNameMatcher makeMatcher(String pattern) {
		return makeMatcher(pattern, null);
	}

	public static ModuleNameMatcher makeMatcher(String pattern, FileTypes fileTypes) {
		// The fileTypes argument only takes effect on the pattern branch; an exact name just gets
		// ".js" when it lacks a known extension.
		if (pattern.indexOf("*") < 0 && !pattern.endsWith("/"))
			return ModuleName.addTypeIfUnknown(pattern);
		return new ModuleNamePattern(pattern, fileTypes);
	}
	
	public static FileTypes makeFileTypes(Collection<String> fileTypes) {
		return new FileTypes(fileTypes);
	}

	public static FileTypes makeFileTypes(String[] fileTypes) {
		return new FileTypes(Arrays.asList(fileTypes));
	}

	public static class FileTypes {
		public final Set<String> fileTypes;
		final String pattern;

		FileTypes(Collection<String> fileTypes) {
			// The TreeSet drops duplicates and sorts, so the alternation is built in sorted order.
			this.fileTypes = new TreeSet<String>(fileTypes);
			pattern = makePatternString(this.fileTypes);
		}
		
		private static String makePatternString(Collection<String> fileTypes) {
			StringBuilder buf = new StringBuilder();
			buf.append("[^/]*").append("(");
			boolean first = true;
			for (String type : fileTypes) {
				if (!first)
					buf.append("|");
				// "js" and ".js" both end up matching a literal ".js"; the quoted type text is
				// never read as regex.
				if (!type.startsWith("."))
					buf.append("\\."); // NOTE: Java requires doubling of the backslash in its strings
				buf.append(Pattern.quote(type));
				first = false;
			}
			buf.append(")");
			return buf.toString();
		}
	}
}
