/*
 * Builds the servlet objects as dynamic proxies. Each fake routes calls by method name to a small
 * answer and keeps attributes in its own map. Every other method is answered with null, or with
 * false or zero when the result is primitive.
 */
package com.sap.ui5.resource;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet API objects for tests: a context over a web app folder with init parameters, a request
 * with headers, attributes and a local port, and a response that records its headers.
 */
final class Fakes {

	interface Answer {
		Object answer(Method method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, final Answer answer) {
		return (T) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object result = answer.answer(method, args);
			// A proxy may not return null for a primitive result, so false is given for boolean
			// and a boxed 0 for the other primitive types.
			if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
				return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
			}
			return result;
		});
	}

	static ServletContext context(final File webapp, final Map<String, String> initParameters) {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return fake(ServletContext.class, (method, args) -> {
			switch (method.getName()) {
			case "getInitParameter": return initParameters.get(args[0]);
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": return attributes.put((String) args[0], args[1]);
			// Only names ending in ".js" get a MIME type; all other names get null.
			case "getMimeType": return ((String) args[0]).endsWith(".js") ? "application/javascript" : null;
			case "getResource": return resource(webapp, (String) args[0]);
			case "getResourcePaths": {
				// As in the servlet API, a missing folder gives null. Children are full paths, and
				// folders carry a trailing slash.
				File[] files = new File(webapp, (String) args[0]).listFiles();
				if (files == null) {
					return null;
				}
				TreeSet<String> paths = new TreeSet<String>();
				for (File file : files) {
					paths.add(args[0] + file.getName() + (file.isDirectory() ? "/" : ""));
				}
				return paths;
			}
			default: return null;
			}
		});
	}

	static Object resource(File webapp, String path) throws MalformedURLException {
		// Paths without a leading slash are rejected, as the servlet API requires.
		if (!path.startsWith("/")) {
			throw new MalformedURLException(path);
		}
		File file = new File(webapp, path);
		return file.exists() ? file.toURI().toURL() : null;
	}

	static HttpServletRequest request(final Map<String, String> headers, final int localPort) {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return fake(HttpServletRequest.class, (method, args) -> {
			switch (method.getName()) {
			case "getHeader": return headers.get(args[0]);
			// The port lets configuration tests choose whether a request arrives on a productive
			// port.
			case "getLocalPort": return localPort;
			case "getAttribute": return attributes.get(args[0]);
			case "setAttribute": return attributes.put((String) args[0], args[1]);
			default: return null;
			}
		});
	}

	/** A response whose headers, dates as numbers, are written to the given map. */
	static HttpServletResponse response(final Map<String, Object> headers) {
		return fake(HttpServletResponse.class, (method, args) -> {
			// Matches setHeader, addHeader, setDateHeader and addDateHeader. A later value for the
			// same name replaces the earlier one, and setIntHeader is not recorded.
			if (method.getName().matches("(set|add)(Date)?Header")) {
				headers.put((String) args[0], args[1]);
			}
			return null;
		});
	}
}
