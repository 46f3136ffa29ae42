/*
 * Tests how responses get their cache and CORS headers and how a request's path is rewritten, by
 * calling the filters and helpers directly. Each test writes into one fake response that records
 * its headers in the shared map, so later assertions see the last value set. Requests are fakes
 * that hold a single header. The filter tests pass a lambda as the chain to show whether the
 * request is handed on.
 */
package com.sap.ui5.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The rules for the headers of a response: cache headers and ETags, accepted origins, and the
 * cache buster prefix of a path.
 */
public class ResponseRulesTest {

	/**
	 * Shared by every call in a test, so each assertion reads only the most recent value of a
	 * header.
	 */
	final Map<String, Object> headers = new HashMap<String, Object>();
	final HttpServletResponse response = Fakes.response(headers);

	static HttpServletRequest request(String header, String value) {
		// The 8080 is the fake request's port; only the one given header is present.
		return Fakes.request(Collections.singletonMap(header, value), 8080);
	}

	@Test
	public void cacheHeadersFollowUseCacheAndMaxAge() {
		// A max age of 60000 gives "max-age=60", so the age is taken in milliseconds and written
		// in seconds.
		CacheControlFilter.addHeaders(response, true, 60000, 1000, 5);
		assertEquals("max-age=60", headers.get("Cache-Control"));
		assertEquals(1000L, headers.get("Last-Modified"));
		// The ETag is the modification time and the length, joined by a dash and quoted.
		assertEquals("\"1000-5\"", headers.get("ETag"));

		// A negative max age falls back to 31536000 seconds, which is 365 days.
		CacheControlFilter.addHeaders(response, true, -1, 1000, 5);
		assertEquals("max-age=31536000", headers.get("Cache-Control"));

		CacheControlFilter.addHeaders(response, false, 60000, 1000, 5);
		assertEquals("no-cache", headers.get("Cache-Control"));

		CacheControlFilter.addNoCacheHeaders(response);
		assertEquals("no-cache, no-store, must-revalidate", headers.get("Cache-Control"));
	}

	@Test
	public void etagMatchesOnlyTheSameModificationAndLength() {
		HttpServletRequest request = request("If-None-Match", "\"1000-5\"");

		assertTrue(CacheControlFilter.matchesETag(request, 1000, 5));
		// A different length gives a different ETag, so the same modification time alone does not
		// match.
		assertFalse(CacheControlFilter.matchesETag(request, 1000, 6));
		assertFalse(CacheControlFilter.matchesETag(request("Other", "x"), 1000, 5));
	}

	@Test
	public void filterSetsCacheHeadersByConfigurationAndPassesOn() throws Exception {
		final boolean[] passed = { false };
		CacheControlFilter filter = new CacheControlFilter();
		// The fake config answers every call with a context whose MAX_AGE init parameter is
		// 120000, which the filter turns into "max-age=120".
		filter.init(Fakes.fake(javax.servlet.FilterConfig.class, (method, args) -> Fakes.context(new File("."),
				Collections.singletonMap("com.sap.ui5.resource.MAX_AGE", "120000"))));

		filter.doFilter(request("a", "b"), response, (request, response) -> passed[0] = true);

		assertEquals("max-age=120", headers.get("Cache-Control"));
		assertTrue(passed[0]);
	}

	@Test
	public void originIsAnsweredByTheAcceptedOrigins() {
		String origin = "https://app.example.com";

		CORSUtil.addAllowOriginHeader(request("Origin", origin), response, new String[] { "*" }, "/a.js");
		// remove clears the header so the next case cannot pass on a value left from this one.
		assertEquals("*", headers.remove("Access-Control-Allow-Origin"));

		// The pattern "*.example.com" accepts the host "app.example.com", and the request's own
		// origin is echoed rather than "*".
		CORSUtil.addAllowOriginHeader(request("Origin", origin), response, new String[] { "https://other", "*.example.com" }, "/a.js");
		assertEquals(origin, headers.remove("Access-Control-Allow-Origin"));

		// An origin of "null" that is listed as accepted is answered with "*".
		CORSUtil.addAllowOriginHeader(request("Origin", "null"), response, new String[] { "null", "x" }, "/a.js");
		assertEquals("*", headers.remove("Access-Control-Allow-Origin"));

		CORSUtil.addAllowOriginHeader(request("Origin", origin), response, new String[] { "https://other", "*.example.org" }, "/a.js");
		CORSUtil.addAllowOriginHeader(request("Referer", origin), response, new String[] { "*" }, "/a.js");
		// Neither a non-matching origin nor a request that has only a Referer and no Origin sets
		// the header.
		assertNull(headers.get("Access-Control-Allow-Origin"));
	}

	@Test
	public void mergedModuleFilterPassesOnARequestWithoutPath() throws Exception {
		final boolean[] passed = { false };
		// Only getServletPath is answered, so the path info is null and the filter must still call
		// the chain.
		HttpServletRequest request = Fakes.fake(HttpServletRequest.class,
				(method, args) -> "getServletPath".equals(method.getName()) ? "/resources" : null);

		new MergedModuleFilter().doFilter(request, response, (req, res) -> passed[0] = true);

		assertTrue(passed[0]);
	}

	@Test
	public void cacheBusterPrefixIsStrippedAndMarked() {
		HttpServletRequest request = request("a", "b");
		// The token between the tildes is removed, leaving the plain resource path, and the
		// request is marked as a cache-buster request.
		request.setAttribute(ResourceServlet.REQ_ATTR_PATH, "/~1.2-3~/sap-ui-merged.js");
		CacheBusterUtil.handleDynamicCacheBusterRequest(request, response);
		assertEquals("/sap-ui-merged.js", request.getAttribute(ResourceServlet.REQ_ATTR_PATH));
		assertEquals(Boolean.TRUE, request.getAttribute(ResourceServlet.REQ_ATTR_CACHEBUSTER_REQUEST));

		request = request("a", "b");
		request.setAttribute(ResourceServlet.REQ_ATTR_PATH, "/~abc~/sap-ui-merged.js");
		// With "abc" as the token, the path is left as it is and no mark is set.
		CacheBusterUtil.handleDynamicCacheBusterRequest(request, response);
		assertEquals("/~abc~/sap-ui-merged.js", request.getAttribute(ResourceServlet.REQ_ATTR_PATH));
		assertNull(request.getAttribute(ResourceServlet.REQ_ATTR_CACHEBUSTER_REQUEST));
	}
}
