package com.sap.ui5.resource;

import com.sap.ui5.resource.impl.ServletResourceConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A {@link Filter} that sets the cache headers of the configuration on each response: MAX_AGE when
 * the request uses the cache, else no-cache. The helpers set (replace) headers, so a servlet's own
 * headers win over the filter's.
 */
public class CacheControlFilter implements Filter {

	/** The max age of cache-buster requests, in milliseconds. */
	private static final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;

	private ResourceConfig config = null;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// doFilter relies on the config read here, so it must not run before init.
		this.config = ServletResourceConfig.getInstance(filterConfig.getServletContext());
	}

	@Override
	public void destroy() {
		this.config = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP responses pass on without cache headers.
		if (response instanceof HttpServletResponse) {
			if (config.isUseCache(request)) {
				addMaxAgeHeaders((HttpServletResponse) response, config.getMaxAge());
			} else {
				addNoCacheHeaders((HttpServletResponse) response);
			}
		}
		chain.doFilter(request, response);
	}

	/**
	 * Forbids caching the response.
	 */
	public static void addNoCacheHeaders(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		// An Expires of 0 is the epoch, a date already past.
		response.setDateHeader("Expires", 0);
	}

	/**
	 * Sets Last-Modified and an ETag for the resource and, when useCache, lets it be cached for
	 * maxAge milliseconds (a negative maxAge: for a long time); else the response must be
	 * revalidated.
	 */
	public static void addHeaders(HttpServletResponse response, boolean useCache, long maxAge,
			long lastModified, int contentLength) {
		response.setDateHeader("Last-Modified", lastModified);
		response.setHeader("ETag", createETag(lastModified, contentLength));
		if (useCache) {
			// A negative maxAge becomes one year, "max-age=31536000".
			addMaxAgeHeaders(response, maxAge < 0 ? ONE_YEAR : maxAge);
		} else {
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", 0);
		}
	}

	/**
	 * @return whether the request's If-None-Match is the ETag of the resource
	 */
	public static boolean matchesETag(HttpServletRequest request, long lastModified, int contentLength) {
		// An exact string compare: a missing header, a list of tags or a weak tag never matches.
		return createETag(lastModified, contentLength).equals(request.getHeader("If-None-Match"));
	}

	private static String createETag(long lastModified, int contentLength) {
		// lastModified 1000 and length 42 give "1000-42" in quotes. A change that keeps both time
		// and length keeps the ETag.
		return "\"" + lastModified + "-" + contentLength + "\"";
	}

	private static void addMaxAgeHeaders(HttpServletResponse response, long maxAge) {
		// maxAge is in milliseconds, the header in seconds. 604800000 gives "max-age=604800";
		// anything under 1000 gives "max-age=0".
		response.setHeader("Cache-Control", "max-age=" + maxAge / 1000);
		response.setDateHeader("Expires", System.currentTimeMillis() + maxAge);
	}
}
