package com.sap.ui5.proxy;

import com.sap.ui5.shared.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plain proxy: forwards the method, the headers (not Host) and the body of a request to
 * <code>&lt;scheme&gt;://&lt;host&gt;[:port]/&lt;path&gt;?&lt;query&gt;</code>, given after the servlet path as
 * <code>/&lt;scheme&gt;/&lt;host&gt;[:port]/&lt;path&gt;</code>, and returns the target's status, headers and body.
 * It takes no proxy settings and rewrites no URLs; see {@link ProxyServlet} for those.
 */
public class SimpleProxyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(SimpleProxyServlet.class.getName());

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		int slash = pathInfo == null ? -1 : pathInfo.indexOf('/', 1);
		if (slash < 0) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "expected /<scheme>/<host>[:port]/<path>");
			return;
		}
		String target = pathInfo.substring(1, slash) + "://" + pathInfo.substring(slash + 1)
				+ (request.getQueryString() != null ? "?" + request.getQueryString() : "");
		LOG.fine(request.getMethod() + " " + target);

		// Only spaces are encoded; every other character goes to the URL as given.
		HttpURLConnection connection = (HttpURLConnection) new URL(target.replace(" ", "%20")).openConnection();
		connection.setRequestMethod(request.getMethod());
		// A redirect is handed to the client with its Location instead of being followed here.
		connection.setInstanceFollowRedirects(false);
		for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			// Host is left out so that the connection sets the target's own host.
			if (!"host".equalsIgnoreCase(name)) {
				for (Enumeration<String> values = request.getHeaders(name); values.hasMoreElements();) {
					connection.addRequestProperty(name, values.nextElement());
				}
			}
		}
		// A body is forwarded only when the request declares a length or a transfer encoding. A
		// request without a body opens no output stream.
		if (request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null) {
			connection.setDoOutput(true);
			OutputStream body = connection.getOutputStream();
			IOUtils.copy(request.getInputStream(), body);
			body.close();
		}

		// This call sends the request; the headers above must all be set before it.
		int status = connection.getResponseCode();
		response.setStatus(status);
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// the status line has no name; the container frames the body itself; the target's
			// headers replace the filters' ones
			if (header.getKey() != null && !"Transfer-Encoding".equalsIgnoreCase(header.getKey())) {
				List<String> values = header.getValue();
				for (int i = 0; i < values.size(); i++) {
					if (i == 0) {
						// The first value replaces any header a filter set earlier, such as
						// Cache-Control; further values are added beside it.
						response.setHeader(header.getKey(), values.get(i));
					} else {
						response.addHeader(header.getKey(), values.get(i));
					}
				}
			}
		}
		// HttpURLConnection throws on getInputStream for an error status, so the error stream is
		// read instead. It may be null, for example when there is no body.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in != null) {
			IOUtils.copy(in, response.getOutputStream());
		}
		connection.disconnect();
	}
}
