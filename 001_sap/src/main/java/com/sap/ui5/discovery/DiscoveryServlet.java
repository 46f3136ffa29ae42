/*
 * HTTP endpoint that maps the request path to a RequestType, asks DiscoveryService for the
 * matching data and renders it as hand-built JSON or, for the two testsuite types, as an HTML page
 * that registers test pages. Rendered text is cached in a static map keyed by request type and the
 * cache-buster timestamp from the servlet context, with ownership also keyed by library name;
 * lookup and fill happen inside a synchronized block. Outside dev mode an If-None-Match equal to
 * the timestamp is answered with 304, and responses carry the timestamp as ETag, or no-cache
 * headers when there is none. init must run first because it creates config and discoveryService.
 */
package com.sap.ui5.discovery;

import com.sap.ui5.resource.CORSUtil;
import com.sap.ui5.resource.CacheControlFilter;
import com.sap.ui5.resource.ResourceConfig;
import com.sap.ui5.resource.ResourceLocator;
import com.sap.ui5.resource.ResourceLocatorFactory;
import com.sap.ui5.resource.ResourceServlet;
import com.sap.ui5.resource.impl.ServletResourceConfig;
import com.sap.ui5.util.ServletHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiscoveryServlet extends HttpServlet {

	private static final long serialVersionUID = -1L;
	/**
	 * Static, so shared by every instance, while the lock in service is per instance; entries are
	 * only added, never removed.
	 */
	private static Map<String, String> cache = new HashMap<String, String>();
	private ResourceConfig config = null;
	private DiscoveryService discoveryService = null;

	public void init() throws ServletException {
		this.config = ServletResourceConfig.getInstance(this.getServletContext());
		ResourceLocator locator = ResourceLocatorFactory.createResourceLocator(this.getServletContext());
		String baseUrl = ServletHelper.getTestResourcesBaseUrl(this.getServletContext());
		this.discoveryService = new DiscoveryService(locator, baseUrl);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// May be null, in which case no 304 is sent and nothing is cached.
		String timestamp = (String) this.getServletContext().getAttribute(ResourceServlet.CTX_ATTR_CACHEBUSTER_TIMESTAMP);
		CORSUtil.addAllowOriginHeader(request, response, this.config.getAcceptedOrigins(), request.getPathInfo());

		boolean isDevMode = isDevMode(request);
		// do not return if is in dev mode
		String eTag = request.getHeader("If-None-Match");
		if (!isDevMode && eTag != null && eTag.equals(timestamp)) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		PrintWriter writer = null;
		String content = null;
		String contentType = "application/json;charset=UTF-8";
		try {
			RequestType reqType = RequestType.parseRequest(request);
			// E.g. "DISCOVER_CONTROLS~" followed by the timestamp; ownership builds its own key
			// below because it also needs the library name.
			String cacheKey = reqType + "~" + timestamp;
			synchronized (this) {
				if(!RequestType.DISCOVER_OWNERSHIP.equals(reqType)) {
				content = DiscoveryServlet.cache.get(cacheKey);
				}
				if (content == null) {
					switch (reqType) {
					case DISCOVER_ALL_TESTS: {
						// Libraries are needed to split each test key into library and name.
						List<String> allLibs = this.discoveryService.getAllUiLibraries();
						Map<String, String> allTests = this.discoveryService.getAllTests();
						content = writeResponseTests(allTests, allLibs, reqType);
					}break;
					case DISCOVER_ALL_UI_LIBS: {
						List<String> allLibs = this.discoveryService.getAllUiLibraries();
						content = writeResponseCollection(allLibs, reqType);
					}
						break;
					case DISCOVER_APP_PAGES: {
						List<String> appPages = this.discoveryService.getApplicationPages();
						content = writeResponseCollection(appPages, reqType);
					}
						break;
					case DISCOVER_CONTROLS: {
						List<String> controls = this.discoveryService.getAllControls();
						content = writeControls(controls);
					}
						break;
					case DISCOVER_ALL_SUITES: {
						List<String> suites = this.discoveryService.getAllTestSuites();
						content = writeResponseCollection(suites, reqType);
					}
						break;
					case DISCOVER_TESTSUITE_ALL_SUITES: {
						List<String> suites = this.discoveryService.getAllTestSuites();
						content = writeTestSuite(suites, this.getServletContext().getContextPath());
					}
						break;
					case DISCOVER_TESTSUITE_ALL_TESTS: {
						Map<String, String> allTestsMap = this.discoveryService.getAllTests();
						List<String> allTestsList = new ArrayList<String>();
						for(String testPage : allTestsMap.keySet()) {
							// Suite pages are left out so the generated page lists only individual
							// tests, sorted for a stable order.
							if(!testPage.matches(".*/testsuite(\\..*)?\\.qunit.html")) {
								allTestsList.add(testPage);
							}
						}
						Collections.sort(allTestsList);
						content = writeTestSuite(allTestsList, this.getServletContext().getContextPath());
					}
						break;
					case DISCOVER_OWNERSHIP: {
						// The library name is the rest of the path after "/ownership/", e.g.
						// "/ownership/sap.m" gives "sap.m".
						String libraryName = request.getPathInfo().substring(("/" + RequestType.DISCOVER_OWNERSHIP.getPath() + "/").length());
						cacheKey = reqType + "~" + libraryName + "~" + timestamp;
						content = DiscoveryServlet.cache.get(cacheKey);
						if(content == null) {
							content = this.discoveryService.getUILibraryOwnership(libraryName);
							if( content == null || content.isEmpty() ) {
								// Returning here skips both caching and the body, so a missing
								// file is looked up again on the next request.
								response.setStatus(HttpServletResponse.SC_NOT_FOUND);
								return;
							}
						}
					}
					break;
					case UNKNOWN:
						break;
					default:
						// Every constant has a case above, so this is only reached if a constant
						// is added without one.
						throw new IllegalStateException("Bingo! You got it!");
					}
					// Skipped in dev mode and without a timestamp so those responses are always
					// rebuilt.
					if (!isDevMode && timestamp != null && !DiscoveryServlet.cache.containsKey(cacheKey)) {
						DiscoveryServlet.cache.put(cacheKey, content);
					}
				}
			}

			if ( RequestType.DISCOVER_TESTSUITE_ALL_SUITES.equals(reqType) || RequestType.DISCOVER_TESTSUITE_ALL_TESTS.equals(reqType)) {
				contentType = "text/html";
			}

			if (timestamp == null) {					
				CacheControlFilter.addNoCacheHeaders(response);
			} else { 
				response.setHeader("Cache-Control", "must-revalidate");
		        response.setHeader("Expires", "-1");
				response.addHeader("ETag", timestamp);
			}			
			if (content != null) {
				response.setContentType(contentType);
				// Called after setContentType so the charset given in the JSON content type is the
				// one used to count bytes.
				response.setContentLength(content.getBytes(response.getCharacterEncoding()).length);
				writer = response.getWriter();
				writer.write(content);
				writer.flush();
			}

		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * The config's dev mode is overridden for any local port listed as productive (see
	 * ServletResourceConfig#isDevMode(ServletRequest)).
	 */
	private boolean isDevMode(ServletRequest request) {
		return this.config.isDevMode(request);
	}

	/**
	 * E.g. entries "a" and "b" for all_libs give {"all_libs":[{"entry":"a"},{"entry":"b"}]}; the
	 * trailing comma is removed only when an entry was written.
	 */
	final static String writeResponseCollection(List<String> result, RequestType reqType) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("{\"").append(reqType.getPath()).append("\":[");
		for (String entry : result) {
			sb.append("{\"entry\":\"").append(entry).append("\"}");
			sb.append(",");
		}
		if (result.size() > 0) {
			sb.setLength(sb.length() - 1);
		}
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * Each test becomes an object with lib (slashes turned to dots), name and url, e.g. key
	 * "sap/m/Button.qunit.html" with library "sap/m" gives lib "sap.m" and name
	 * "Button.qunit.html"; keys that getTestEntry cannot split are left out.
	 */
	final static String writeResponseTests(Map<String, String> result, List<String> libs, RequestType reqType) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("{\"").append(reqType.getPath()).append("\":[");
		for (Map.Entry<String, String> entry : result.entrySet()) {
			String key = entry.getKey();
			String[] resource = getTestEntry(libs, key);
			if (resource == null) {
				continue;
			}
			String url = entry.getValue();
			sb.append("{");
			sb.append("\"lib\":").append("\"").append(resource[0].replace('/', '.')).append("\"");
			sb.append(",");
			sb.append("\"name\":").append("\"").append(resource[1]).append("\"");
			sb.append(",");
			sb.append("\"url\":").append("\"").append(url).append("\"");
			sb.append("}");
			sb.append(",");
		}
		// drop the trailing separator only if an entry was written
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.setLength(sb.length() - 1);
		}
		sb.append("]}");
		return sb.toString();
	}

	/**
	 * Extends the prefix one folder at a time until it is a known library: for
	 * "sap/m/Button.qunit.html" with "sap/m" listed, "sap" fails, "sap/m" matches and the name is
	 * "Button.qunit.html". When no prefix matches, the first segment becomes the library and the
	 * name is the whole key, e.g. "foo/bar.html" gives "foo" and "foo/bar.html"; a key without a
	 * slash gives null unless it is itself a library.
	 */
	private static String[] getTestEntry(List<String> libs, String url) {
		// the key itself names a library
		if (libs.contains(url)) {
			return new String[] { url, "" };
		}

		int index = url.indexOf('/');
		if (index == -1) {
			return null;
		}
		String[] resource = new String[2];
		resource[0] = url.substring(0, index);
		// index is always a position inside url here, so the loop ends only on a match or when no
		// slash is left.
		while (!libs.contains(resource[0]) && index < url.length()) {
			index = url.indexOf('/', index + 1);
			if (index == -1) {
				resource[0] = url.substring(0, url.indexOf('/'));
				break;
			} else {
				resource[0] = url.substring(0, index);
			}
		}

		resource[1] = url.substring(index + 1);
		return resource;
	}

	/**
	 * Turns "sap/m/Button.control" into sap.m.Button and joins the names unquoted, e.g.
	 * [sap.m.Button,sap.m.Input]; a null list gives "[]".
	 */
	final static String writeControls(List<String> controls) {
		StringBuilder sb = new StringBuilder(128);
		sb.append("[");
		if (controls != null) {
			for (String entry : controls) {
				// Longer than the opening bracket means an entry was already written.
				if (sb.length() > 1) {
					sb.append(",");
				}
				entry = entry.substring(0, entry.lastIndexOf("."));
				entry = entry.replace("/", ".");
				sb.append(entry);
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Each page is added under the context path plus a literal "/test-resources/" segment, e.g.
	 * context "/app" gives "/app/test-resources/sap/m/qunit/testsuite.qunit.html".
	 */
	static final String writeTestSuite(Collection<String> suites, String contextPath) {
		StringBuffer content = new StringBuffer();

		content.append("<!DOCTYPE html>\n");
		content.append("<html>\n");
		content.append("  <head>\n");
		content.append("    <title>Generic TestSuite</title>\n");
		content.append("    <script type=\"text/javascript\" src=\"" + contextPath + "/resources/sap/ui/qunit/qunit-redirect.js\"></script>\n");
		content.append("    <script>\n");
		content.append("    function suite() {\n");
		content.append("      var suite = new top.jsUnitTestSuite();\n");
		for (String suite : suites) {
			content.append("      suite.addTestPage(\"" + contextPath + "/test-resources/" + suite + "\");\n");
		}
		content.append("      return suite;\n");
		content.append("    }\n");
		content.append("    </script>\n");
		content.append("  </head>\n");
		content.append("  <body>\n");
		content.append("  </body>\n");
		content.append("</html>\n");

		return content.toString();
	}

	enum RequestType {
		/**
		 * Each constant carries the path segment that selects it and, for the JSON collection
		 * types, names the top-level array.
		 */
		DISCOVER_ALL_TESTS("all_tests"), DISCOVER_ALL_UI_LIBS("all_libs"), DISCOVER_APP_PAGES("app_pages"), DISCOVER_CONTROLS("controls"), DISCOVER_ALL_SUITES("all_suites"), DISCOVER_TESTSUITE_ALL_SUITES(
				"testsuite.html"), DISCOVER_TESTSUITE_ALL_TESTS("testsuite.alltests.html"), DISCOVER_OWNERSHIP("ownership"), UNKNOWN("");

		private final String path;

		private RequestType(String path) {
			this.path = path;
		}

		public String getPath() {
			return this.path;
		}

		/**
		 * A null or empty path, or "/" alone, selects all tests; otherwise the leading slash is
		 * dropped and all_libs and the two testsuite pages need an exact match, app_pages,
		 * controls and all_suites only a prefix, and ownership a following slash.
		 */
		public static RequestType parseRequest(HttpServletRequest request) {
			String pathInfo = request.getPathInfo();
			if (pathInfo != null && !"".equals(pathInfo)) {
				pathInfo = pathInfo.substring(1);
				RequestType reqType = null;
				if (pathInfo == null || "".equals(pathInfo) || DISCOVER_ALL_TESTS.getPath().equals(pathInfo)) {
					reqType = DISCOVER_ALL_TESTS;
				} else if (DISCOVER_ALL_UI_LIBS.getPath().equals(pathInfo)) {
					reqType = DISCOVER_ALL_UI_LIBS;
				} else if (pathInfo.startsWith(DISCOVER_APP_PAGES.getPath())) {
					reqType = DISCOVER_APP_PAGES;
				} else if (pathInfo.startsWith(DISCOVER_CONTROLS.getPath())) {
					reqType = DISCOVER_CONTROLS;
				} else if (pathInfo.startsWith(DISCOVER_ALL_SUITES.getPath())) {
					reqType = DISCOVER_ALL_SUITES;
				} else if (DISCOVER_TESTSUITE_ALL_SUITES.getPath().equals(pathInfo)) {
					reqType = DISCOVER_TESTSUITE_ALL_SUITES;
				} else if (DISCOVER_TESTSUITE_ALL_TESTS.getPath().equals(pathInfo)) {
					reqType = DISCOVER_TESTSUITE_ALL_TESTS;
				} else if( pathInfo != null && pathInfo.startsWith(DISCOVER_OWNERSHIP.getPath() + "/")) {
					reqType = DISCOVER_OWNERSHIP;
				} else {
					reqType = UNKNOWN;
				}

				return reqType;
			}
			return DISCOVER_ALL_TESTS;
		}

	}
}
