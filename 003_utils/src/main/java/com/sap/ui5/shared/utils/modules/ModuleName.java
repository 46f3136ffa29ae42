package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are interned by path, so two ModuleNames with the same path are normally the same
 * object; equals and hashCode still compare the path.
 */
public final class ModuleName implements Comparable<ModuleName>, ModuleNameMatcher {

	/**
	 * Full name/path.in modulepath format
	 */
	private final String path;

	/**
	 * internal use only, that's why the constructor is private
	 */
	private ModuleName(String name) {
		this.path = name;
	}

	private static final TreeMap<String, ModuleName> values = new TreeMap<String, ModuleName>();

	/**
	 * Returns singleton instance of the ModuleName for the given name.
	 */
	public static ModuleName valueOf(String name) {
		// A lone "/" would become the empty path once the leading slash is stripped, so it is
		// rejected together with null and empty.
		if (name == null || name.isEmpty() || name.equals("/"))
			throw new IllegalArgumentException(
					"name must not be null or empty");
		// Only one leading slash is removed, so "/a/b.js" and "a/b.js" map to the same instance
		// while "//a.js" keeps one slash.
		if (name.startsWith("/"))
			name = name.substring(1);
		ModuleName r;
		// The shared TreeMap is not thread-safe; lookup and insert must happen under one lock or
		// two threads could create different instances for the same name.
		synchronized (ModuleName.class) {
			r = values.get(name);
			if (r == null)
				values.put(name, r = new ModuleName(name));
		}
		return r;
	}

	/**
	 * Returns a ModuleName instance based on the given string and boolean value
	 * indicating whether the string represents a resource name or a UI5 module.
	 */
	public static ModuleName fromUI5LegacyName(String name, boolean isNewSyntax) {
		return isNewSyntax ? valueOf(name) : fromUI5LegacyName(name);
	}

	/**
	 * Returns singleton instance of the ModuleName matching the given 'legacy
	 * style' name.
	 */
	public static ModuleName fromUI5LegacyName(String name) {
		// Only the package part is converted here; the file name after "jquery-" keeps its dots,
		// e.g. "sap.ui.thirdparty.jquery.jquery-1.7.1" gives
		// "sap/ui/thirdparty/jquery/jquery-1.7.1.js".
		if (name.startsWith("sap.ui.thirdparty.jquery.jquery-"))
			// the jQuery modules only get their package dots replaced
			name = "sap/ui/thirdparty/jquery/jquery-"
					+ name.substring("sap.ui.thirdparty.jquery.jquery-"
							.length());
		else if (name.startsWith("jquery.sap.") || name.startsWith("jquery-"))
			;// keep those dots
		else
			// all other legacy names just replace the dots by slashes
			name = name.replace('.', '/');
		// ".js" is always appended, so a legacy name must not already carry the extension or it
		// ends up as "x.js.js".
		return valueOf(name + ".js");
	}

	/**
	 * Returns singleton instance of the ModuleName matching the given 'RequireJS
	 * modules name syntax' name.
	 */
	public static ModuleName fromRequireJSName(String name) {
		return valueOf(name + ".js");
	}

	/**
	 * Interprets the resource name represented through this object as module
	 * using UI5's legacy naming convention and returns the corresponding
	 * module name.
	 */
	public String toUI5LegacyName() {
		if (!path.endsWith(".js"))
			throw new IllegalArgumentException(String.format(
					"can't convert a non-JS resource name %s to a UI5 module name", path));
		String moduleName = path.substring(0, path.length() - ".js".length());
		// This mirrors fromUI5LegacyName; both must keep the same prefix rules or names will not
		// round-trip.
		if (moduleName.startsWith("sap/ui/thirdparty/jquery/jquery-"))
			moduleName = "sap.ui.thirdparty.jquery.jquery-"
					+ moduleName
							.substring("sap/ui/thirdparty/jquery/jquery-".length());
		else if (moduleName.startsWith("jquery.sap.")
				|| moduleName.startsWith("jquery-"))
			;// keep the dots
		else
			moduleName = moduleName.replace('/', '.');
		return moduleName;
	}

	/**
	 * Interprets the resource name represented through this object as module
	 * and returns the corresponding RequireJS module name (the path without
	 * the .js extension).
	 */
	public String toRequireJSName() {
		if (!path.endsWith(".js"))
			throw new IllegalArgumentException(String.format(
					"can't convert a non-JS resource name %s to a requireJS module name", path));
		return path.substring(0, path.length() - ".js".length());
	}

	public String toRequireJSName(ModuleName baseName) {
		String basePackage = baseName.getPackagePath();
		String rjsPath = toRequireJSName();
		// The prefix test is plain string matching, e.g. base "a/b/c.js" and "a/b/d/e.js" give
		// "./d/e"; a name outside the base package is returned unchanged.
		if (!basePackage.isEmpty() && rjsPath.startsWith(basePackage))
			return "./" + rjsPath.substring(basePackage.length());
		return rjsPath;
	}

	/**
	 * Checks whether this name has the given type suffix.
	 */
	public boolean hasType(String type) {
		// This is a plain suffix test, so the caller must include the dot, otherwise "js" also
		// matches "foo.ajs".
		return path.endsWith(type);
	}

	/**
	 * Returns the path to the package of which this resource is a part. The path
	 * will have a trailing slash but no leading slash.
	 */
	public String getPackagePath() {
		int p = path.lastIndexOf('/');
		return p < 0 ? "" : path.substring(0, p + 1);
	}

	/**
	 * Returns the base name of the module. For example, for input "foo/baz/bar.js"
	 * this will return "bar.js".
	 */
	public String getBaseName() {
		int p = path.lastIndexOf('/');
		return p < 0 ? path : path.substring(p + 1);
	}

	/**
	 * Checks whether the base name of this name is the given string.
	 * @param basename The base name to check.
	 * @return <code>true</code> if the base name of this resource equals the
	 * given name.
	 */
	public boolean hasBaseName(String basename) {
		return getBaseName().equals(basename);
	}

	/**
	 * @return The internal full name of this resource
	 */
	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		return path.equals(((ModuleName) o).path);
	}

	@Override
	public int compareTo(ModuleName o) {
		return this.path.compareTo(o.path);
	}

	@Override
	public boolean matches(ModuleName candidate) {
		return this.path.equals(candidate.path);
	}

	/**
	 * modules with known type has one of the known extensions
	 */
	private static final Pattern KNOWN_TYPES = Pattern
			.compile("\\.(properties|css|(?:(?:view\\.|fragment\\.)?html)|"
					+ "(?:(?:view\\.|fragment\\.|controller\\.)?js)|"
					+ "(?:(?:view\\.|fragment\\.)?json)|"
					+ "(?:(?:view\\.|fragment\\.)?xml))$");

	/**
	 *
	 * @return The debug-name variant of the given name or
	 * <code>null</code> if no debug variant is defined
	 */
	public static ModuleName getDebugName(ModuleName name) {
		String path = name.getPath();
		Matcher m = KNOWN_TYPES.matcher(path);
		// Only .css and .js types (including view./fragment./controller.js) get a debug variant,
		// and a name that already ends in "-dbg" returns null, e.g. "a/b.controller.js" gives
		// "a/b-dbg.controller.js".
		if (m.find() && (m.group().endsWith(".css") || m.group().endsWith(".js"))
				&& !path.substring(0, m.start()).endsWith("-dbg"))
			return valueOf(path.substring(0, m.start()) + "-dbg" + m.group());
		return null;
	}

	/**
	 * @return The non-debug variant of the given name or
	 * <code>null</code> if the given name is not a debug variant
	 */
	public static ModuleName getNonDebugName(ModuleName name) {
		String path = name.getPath();
		Matcher m = KNOWN_TYPES.matcher(path);
		// This is the inverse of getDebugName: "a/b-dbg.css" gives "a/b.css".
		if (m.find() && (m.group().endsWith(".css") || m.group().endsWith(".js"))
				&& path.substring(0, m.start()).endsWith("-dbg"))
			return valueOf(path.substring(0, m.start() - "-dbg".length())
					+ m.group());
		return null;
	}

	/**
	 * If the given string does not already have a known extensions, .js is added.
	 * That being said "foo.some.name.js" will return a ModuleName for exact this string,
	 * while "foo.blub" will actually return "foo.blub.js"
	 */
	public static ModuleName addTypeIfUnknown(String name) {
		return addTypeIfUnknown(name, ".js");
	}

	/**
	 * If the given string does not already have a known extensions, the default type is added.
	 * That being said "foo.some.name.js" will return a ModuleName for exact this string,
	 * while "foo.blub" will actually return "foo.blub.[defaultType]"
	 */
	public static ModuleName addTypeIfUnknown(String name, String defaultType) {
		// The known-type check is anchored at the end, so "foo.blub" gains the default type but
		// "foo.view.xml" is kept.
		if (!KNOWN_TYPES.matcher(name).find())
			name += defaultType;
		return valueOf(name);
	}

	/**
	 * This matches a "." or ".." segment (any run of dots) at the start or after a slash; names
	 * without one are taken as absolute.
	 */
	private static final Pattern ANY_SPECIAL_PATH_SEGMENT = Pattern.compile("(?:^|/)\\.+/");

	private static final Pattern SPECIAL_PATH_SEGMENT = Pattern.compile("\\.+");

	public ModuleName resolveRelativeRequireJSName(String relativeName) {
		return resolveRelativePath(relativeName + ".js");
	}

	public ModuleName resolveRelativePath(String relativePath) {
		Matcher m = ANY_SPECIAL_PATH_SEGMENT.matcher(relativePath);
		if (m.find(0)) {
			List<String> segments = new ArrayList<String>();
			int p = path.lastIndexOf('/');
			// Segments of this name's package are the base only when the relative path starts with
			// a dot segment; "a/./b" still resolves, but from the root.
			if (m.start() == 0 && p > 0)
				for (String segment : path.substring(0, p).split("/"))
					segments.add(segment);
			for (String segment : relativePath.split("/")) {
				if (SPECIAL_PATH_SEGMENT.matcher(segment).matches())
					switch (segment.length()) {
					case 1:
						// just the current segment, no action needed
						break;
					// Trying to go above the root fails rather than being silently clamped.
					case 2:
						if (segments.isEmpty())
							throw new IllegalStateException(String.format(
									"Can't navigate to parent of root (%s %s",
									getPackagePath(), relativePath));
						// go one back - this is the basic remove-last operation
						segments.remove(segments.size() - 1);
						break;
					// Three or more dots are rejected rather than treated as an ordinary segment.
					default:
						throw new IllegalStateException(String.format(
								"Illegal path segment '%s'", segment));
					}
				else
					segments.add(segment);
			}
			// The rebuilt path has no leading slash, e.g. "./c" from "a/b.js" gives "a/c".
			relativePath = StringUtils.join(segments, "/");
		}
		return valueOf(relativePath);
	}

}
