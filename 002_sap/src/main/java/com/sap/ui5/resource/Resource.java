package com.sap.ui5.resource;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A resource served by the ResourceServlet: its request path, its URL, its metadata and its content.
 * A path that ends with "/" denotes a folder.
 */
public abstract class Resource {

	/** "/themes/<theme>/" followed by the rest of the path; group 1 is the theme. */
	private static final Pattern THEME_PATH = Pattern.compile(".*/themes/([^/]+)/.+");

	/** A resource bundle file name with at least one locale part; group 1 is all but the last part. */
	private static final Pattern LOCALIZED_BUNDLE = Pattern.compile("(.*/[^/_]+(?:_[^/_]+)*)_[^/_.]+\\.properties");

	private final String path;
	private final URL url;
	/**
	 * Both stay -1, meaning unknown, until a setter or apply() sets them.
	 */
	private long lastModified = -1;
	private int contentLength = -1;
	private String contentType;
	private String contentEncoding;
	private final Map<String, String> properties = new HashMap<String, String>();

	public Resource(String path, URL url) {
		this.path = path;
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * @return the last segment of the path, e.g. "a.js" for "/resources/x/a.js" and "x" for "/resources/x/"
	 */
	public String getName() {
		// A folder path loses its trailing "/" first, so the folder's own name is returned instead
		// of an empty string. The root "/" still gives an empty name.
		String name = isFile() ? path : path.substring(0, path.length() - 1);
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public boolean isFile() {
		return isFileRequest(path);
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * Copies the metadata and the properties of the given resource into this one.
	 */
	public void apply(Resource other) {
		this.lastModified = other.lastModified;
		this.contentLength = other.contentLength;
		this.contentType = other.contentType;
		this.contentEncoding = other.contentEncoding;
		// Properties are merged: names only this resource has are kept, and shared names take the
		// other's value.
		this.properties.putAll(other.properties);
	}

	public abstract InputStream getInputStream() throws IOException;

	/**
	 * Writes the content to the given stream, which stays open.
	 */
	public void pipe(OutputStream os) throws IOException {
		IOUtils.copy(getInputStream(), os);
	}

	/**
	 * @return the entry of this resource in a folder listing
	 */
	public String toJSON() {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("name", getName());
		json.put("path", path);
		json.put("isFile", isFile());
		json.put("lastModified", lastModified);
		json.put("contentLength", contentLength);
		json.put("contentType", contentType);
		json.put("source", getProperty("source"));
		return JSONUtils.serialize(json);
	}

	/**
	 * A request for a file; any path that does not end with "/" (a folder) is one.
	 */
	public static boolean isFileRequest(String path) {
		// The empty path does not end with "/", so it counts as a file.
		return !path.endsWith("/");
	}

	public static boolean isThemeRequest(String path) {
		return THEME_PATH.matcher(path).matches();
	}

	/**
	 * @return the same file under the "base" theme; the path itself when it is there already
	 */
	public static String negotiateThemeRequest(String path) {
		Matcher m = THEME_PATH.matcher(path);
		if (!m.matches()) {
			return path;
		}
		// Only group 1 is replaced, e.g. "/r/x/themes/foo/img/a.png" gives
		// "/r/x/themes/base/img/a.png". With several "/themes/" segments, the greedy prefix makes
		// the last one count.
		return path.substring(0, m.start(1)) + "base" + path.substring(m.end(1));
	}

	public static boolean isResourceBundleRequest(String path) {
		return path.endsWith(".properties");
	}

	/**
	 * Drops the last locale part: "_de_DE" gives "_de", "_de" gives none. Returns the path itself
	 * when it has no locale part.
	 */
	public static String negotiateResourceBundleRequest(String path) {
		Matcher m = LOCALIZED_BUNDLE.matcher(path);
		// The locale part must be in the file name, so "/r_1/x.properties" is returned unchanged.
		// A last part containing a dot never matches.
		return m.matches() ? m.group(1) + ".properties" : path;
	}
}
