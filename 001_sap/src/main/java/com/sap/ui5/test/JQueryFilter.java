package com.sap.ui5.test;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * A {@link Filter} for test pages that ask for a jQuery version with the URL parameter
 * <code>sap-ui-jqueryversion</code>: a request for <code>.../sap/ui/thirdparty/jquery.js</code> whose own
 * query, or else whose Referer's query, names a version is forwarded to
 * <code>.../sap/ui/thirdparty/jquery/jquery-&lt;version&gt;.js</code> under the same servlet path. Every other
 * request passes on.
 */
public class JQueryFilter implements Filter {

	private static final String JQUERY = "/sap/ui/thirdparty/jquery.js";
	private static final String PARAMETER = "sap-ui-jqueryversion";
	/**
	 * Only digits and dots pass, so the version cannot bring other path characters into the
	 * forward path. "1.2.x" falls through to the plain jquery.js.
	 */
	private static final Pattern VERSION = Pattern.compile("[0-9.]+");
	/**
	 * The value must end at '&', '#' or the end of the Referer, so "1.2.3x" is not cut down to
	 * "1.2.3".
	 */
	private static final Pattern REFERER_VERSION = Pattern.compile("[?&]" + PARAMETER + "=([0-9.]+)(?:[&#]|$)");

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String pathInfo = httpRequest.getPathInfo();
		if (pathInfo != null && pathInfo.endsWith(JQUERY)) {
			String version = request.getParameter(PARAMETER);
			// The Referer is read only when the request has no parameter of its own. An invalid
			// own parameter does not fall back to it.
			if (version == null && httpRequest.getHeader("Referer") != null) {
				Matcher m = REFERER_VERSION.matcher(httpRequest.getHeader("Referer"));
				version = m.find() ? m.group(1) : null;
			}
			if (version != null && VERSION.matcher(version).matches()) {
				// Servlet path "/resources", pathInfo "/sap/ui/thirdparty/jquery.js" and version
				// "1.2.3" give "/resources/sap/ui/thirdparty/jquery/jquery-1.2.3.js".
				String path = httpRequest.getServletPath() + pathInfo.substring(0, pathInfo.length() - ".js".length())
						+ "/jquery-" + version + ".js";
				request.getRequestDispatcher(path).forward(request, response);
				return;
			}
		}
		chain.doFilter(request, response);
	}
}
