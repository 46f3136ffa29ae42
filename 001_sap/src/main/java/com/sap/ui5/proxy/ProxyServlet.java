package com.sap.ui5.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Servlet to act as a proxy for HTTP GET, HEAD, POST, PUT and DELETE requests.
 * 
 * Takes proxy host, proxy port, proxy bypass, URL rewrite settings from the
 * servlet configuration or request headers. Request headers will be used as a
 * override.
 * 
 * If the request has an Authorization header and a suppress-www-authenticate
 * header and the target answers with HTTP 401, the WWW-Authenticate header will
 * be removed from the response headers. This supresses the browser login dialog.
 * 
 * If the URL rewrite setting is enabled, the response content will be analyzed
 * and URLs get rewritten.
 * 
 * The proxy uses the following structure: /proxy/scheme/target host and path
 * 
 * For example: /proxy/http/www.apache.org/ when requesting
 * 
 * http://localhost:9080/proxy/http/www.apache.org/
 * 
 * Take care about the trailing slash. For example when requesting resource with
 * relative resources, the URL pattern needs to be used to match the requested
 * file:
 * 
 * /proxy/http/www.example.com/index.html
 * 
 * or
 * 
 * /proxy/http/www.example.com/images/example.png
 *
 */
// TODO: Support files upload/download
public class ProxyServlet extends HttpServlet {

	// ==================================================================================================================================
	// Class Variables
	// ==================================================================================================================================

	private static final long serialVersionUID = -6294019263041583445L;
	private static final int IO_BUFFER_SIZE = 4096;
	private static final Pattern IPv4_ADDRESS = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	
	// ==================================================================================================================================
	// Instance Variables
	// ==================================================================================================================================

	private Logger log;
	
	/**
	 * Request headers which will be blocked by the proxy.
	 */
	private String[] BLOCKED_REQUEST_HEADERS = new String[] { 
		// proxy specified configuration (no tunneling to target request)
		"proxy.host",
		"proxy.port",
		"proxy.bypass",
		"proxy.username",
		"proxy.password",
		"proxy.urlrewrite",
		// Do not tunnel host header; the host header of the target is set
		// separately from the target URI
		"host",
		// Do not tunnel referer header because it relates to the proxy service
		// and not to the target application.
		"referer",
		// Special header, removes header www-authenticate if capture-proxy
		// requires authorization
		"suppress-www-authenticate",
		// Content-Length must not be tunneled from the applications
		// request
		"content-length" 
	};
	
	// ==================================================================================================================================
	// Class Initializer
	// ==================================================================================================================================

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Must run first: getServletConfig() in dispatchRequest returns the config stored here.
		super.init(servletConfig);
		this.log = Logger.getLogger(ProxyServlet.class.getName());
	}
	
	// ==================================================================================================================================
	// Dispatcher Methods
	// ==================================================================================================================================

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.dispatchRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.dispatchRequest(request, response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.dispatchRequest(request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.dispatchRequest(request, response);
	}

	// ==================================================================================================================================
	// Core Logic
	// ==================================================================================================================================

	/**
	 * HTTP Proxy dispatcher method. Invokes the application specified target service and takes the response back to the application.
	 * @param request HTTP Servlet request
	 * @param response HTTP Servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String method = request.getMethod();
		String pathInfo = request.getRequestURI().substring(request.getContextPath().length() + request.getServletPath().length());
		String queryString = request.getQueryString();
		String requestUrl = request.getRequestURL().toString();
		StringBuffer infoLog = new StringBuffer();
		
		infoLog.append(method).append(" ").append(request.getRequestURL());

		// resolve target URL
		String targetUriString = null;
		if (pathInfo.indexOf("/", 1) != -1) {
			// TODO: Check PathInfo here, maybe it can be handled as in jQuery Filter
			targetUriString = pathInfo.substring(1, pathInfo.indexOf("/", 1));
			targetUriString = targetUriString + "://";
			targetUriString = targetUriString + pathInfo.substring(pathInfo.indexOf("/", 1) + 1);
			// java.net.URI rejects literal spaces, so they are percent-encoded before parsing.
			targetUriString = targetUriString.replace(" ", "%20");
			if (queryString != null && !queryString.isEmpty()) {
				targetUriString = targetUriString + "?";
				targetUriString = targetUriString + queryString;
			}
		}
		if (targetUriString == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "expected /<scheme>/<host>[:port]/<path>");
			return;
		}
		URI targetUri = null;
		try {
			targetUri = new URI(targetUriString);
		} catch (URISyntaxException ex) {
			// A target that is not a valid URI becomes a ServletException, not a 400.
			throw new ServletException(ex);
		}
		infoLog.append("\n").append("  - target: ").append(targetUri.toString());

		// inspect proxy configurations
		String proxyHost = this.getServletConfig().getInitParameter("proxy.host");
		// Headers override init parameters whenever present, even empty; an empty host or port
		// means no proxy.
		if (request.getHeader("proxy.host") != null) {
			proxyHost = request.getHeader("proxy.host");
		}
		String proxyPort = this.getServletConfig().getInitParameter("proxy.port");
		if (request.getHeader("proxy.port") != null) {
			proxyPort = request.getHeader("proxy.port");
		}
		String proxyByPass = this.getServletConfig().getInitParameter("proxy.bypass");
		if (request.getHeader("proxy.bypass") != null) {
			proxyByPass = request.getHeader("proxy.bypass");
		}
		String proxyUsername = this.getServletConfig().getInitParameter("proxy.username");
		if (request.getHeader("proxy.username") != null) {
			proxyUsername = request.getHeader("proxy.username");
		}
		String proxyPassword = this.getServletConfig().getInitParameter("proxy.password");
		if (request.getHeader("proxy.password") != null) {
			proxyPassword = request.getHeader("proxy.password");
		}
		String proxyUrlRewrite = this.getServletConfig().getInitParameter("proxy.urlrewrite");
		if(request.getHeader("proxy.urlrewrite") != null) {
			proxyUrlRewrite = request.getHeader("proxy.urlrewrite");
		}
		// Rewriting is on when unset; any value other than "true" (any case) turns it off.
		boolean isUrlRewrite = proxyUrlRewrite == null ? true : Boolean.parseBoolean(proxyUrlRewrite);

		// initialize HTTP client
		HttpClient httpClient = new DefaultHttpClient();

		// configure HTTP client with the default SSL trust and host name check
		httpClient = applyDefaultTrust(httpClient);

		// configure HTTP client with proxy settings
		httpClient = applyProxy(httpClient, targetUri, proxyHost, proxyPort, proxyByPass, proxyUsername, proxyPassword);
		infoLog.append("\n")
		.append("  - proxy: ").append(proxyHost).append(":").append(proxyPort)
		.append(" - bypass: ").append(proxyByPass)
		.append(" - user: ").append(proxyUsername);
		
		// configure HTTP client with URL rewrite settings
		if(isUrlRewrite) {
			((DefaultHttpClient) httpClient).addResponseInterceptor(new ResponseContentEncoding());
		}
		
		// prepare HTTP client target request
		HttpRequestBase targetRequest = null;
		// Only GET, HEAD, POST, PUT and DELETE reach here through the do* overrides.
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(targetUri);
			// Length -1 streams the body with unknown length; the incoming Content-Length header
			// is blocked.
			post.setEntity(new InputStreamEntity(request.getInputStream(), -1));
			targetRequest = post;
		} else if ("GET".equals(method)) {
			targetRequest = new HttpGet(targetUri);
		} else if ("HEAD".equals(method)) {
			// HttpServlet.doHead hands HEAD requests to doGet
			targetRequest = new HttpHead(targetUri);
		} else if ("PUT".equals(method)) {
			HttpPut put = new HttpPut(targetUri);
			put.setEntity(new InputStreamEntity(request.getInputStream(), -1));
			targetRequest = put;
		} else if ("DELETE".equals(method)) {
			targetRequest = new HttpDelete(targetUri);
		}

		// copy headers to target request (only those, which are not blocked)
		infoLog.append("\n").append("  - request headers:");
		List<String> blockedHeaders = Arrays.asList(this.BLOCKED_REQUEST_HEADERS);
		for (@SuppressWarnings("rawtypes")
		Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
			String headerName = e.nextElement().toString();
			// Names are lowercased before the lookup, so "Proxy.Host" is blocked too; blocked
			// entries must stay lowercase.
			if (!blockedHeaders.contains(headerName.toLowerCase())) {
				targetRequest.addHeader(headerName, request.getHeader(headerName));
				// do not write credentials to the log
				String loggedValue = "authorization".equals(headerName.toLowerCase()) ? "***" : request.getHeader(headerName);
				infoLog.append("\n").append("    => ").append(headerName).append(": ").append(loggedValue);
			}
		}
		// Set host header to the target host, if the request has one
		String host = request.getHeader("host");
		if (host != null) {
			if (targetUri.getPort() > -1) {
				targetRequest.addHeader("host", targetUri.getHost() + ":" + targetUri.getPort());
			} else {
				targetRequest.addHeader("host", targetUri.getHost());
			}
		}

		// execute HTTP request that sends the prepared HTTP clients target request
		HttpResponse targetResponse;
		targetResponse = httpClient.execute(targetRequest);

		// check response headers if must remove "WWW-Authenticate" (in case of HTTP-401)
		int status = targetResponse.getStatusLine().getStatusCode();
		List<String> supressHeaders;
		// Remove WWW-Authenticate header if the request was sent with authorization and the suppress-www-authenticate header
		if (status == HttpServletResponse.SC_UNAUTHORIZED && request.getHeader("authorization") != null && request.getHeader("suppress-www-authenticate") != null) {
			supressHeaders = Arrays.asList("www-authenticate");
		} else {
			supressHeaders = Collections.emptyList();
		}

		// copy headers from target response (omit headers from supressHeaders)
		infoLog.append("\n").append("  - response headers:");
		for (Header header : targetResponse.getAllHeaders()) {
			// Names are lowercased so any spelling of WWW-Authenticate is dropped.
			if(!supressHeaders.contains(header.getName().toLowerCase())) {
				response.setHeader(header.getName(), header.getValue());
				infoLog.append("\n").append("    => ").append(header.getName()).append(": ").append(header.getValue());
			}
		}
		// Status and headers are set before any body bytes, since writing the body commits the
		// response.
		response.setStatus(status);
		infoLog.append("\n").append(" - response-status: ").append(targetResponse.getStatusLine());

		// redirect target response to application response
		HttpEntity entity = targetResponse.getEntity();
		if (entity != null) {
			// with URL rewrite
			if(isUrlRewrite) {
				// rewrite URLs in content
				// decode and encode with one charset: the declared one, else ISO-8859-1 (keeps every byte)
				String charset = EntityUtils.getContentCharSet(entity);
				// ISO-8859-1 maps each byte to one char, so decoding and re-encoding keeps the
				// bytes unchanged.
				if (charset == null) charset = "ISO-8859-1";
				// With rewriting on, ResponseContentEncoding has already decompressed the entity,
				// so plain text is searched here.
				String content = EntityUtils.toString(entity, charset);
				
				String targetServiceBaseUrl = new URL(targetUri.getScheme(), targetUri.getHost(), targetUri.getPort(), "").toString();
				String proxyServiceBaseUrl = requestUrl.substring(0, requestUrl.indexOf(targetUri.getAuthority()) + targetUri.getAuthority().length());
				
				// Plain replacement of every exact match; links with another scheme, host or port
				// stay as they are.
				content = content.replace(targetServiceBaseUrl, proxyServiceBaseUrl);
				
				byte[] contentBytes = content.getBytes(charset);
				
				InputStream is = new ByteArrayInputStream(contentBytes);
				
				// lock headers for modified content (null removes the header; an empty
				// Transfer-Encoding makes clients read until the connection closes)
				response.setHeader("Content-Encoding", null);
				response.setHeader("Transfer-Encoding", null);
				// The rewritten length differs from the target's Content-Length copied above, so
				// it is taken from the re-encoded bytes.
				response.setContentLength(contentBytes.length); 
				
				// redirect original proxy input stream to application output stream (displays manipulated content)
				pipe(is, response.getOutputStream());	
			} else {
				// without URL rewrite
				pipe(entity.getContent(), response.getOutputStream());
			}
		}
		
		// cleanup; removes previously allocated resources @see
		// ClientConnectionManager
		httpClient.getConnectionManager().shutdown();
		
		log.info(infoLog.toString());
	}

	// ==================================================================================================================================
	// External Helpers
	// ==================================================================================================================================

	/**
	 * IO helper method for simple pipe of an InputStream to an OutputStream.
	 * @param in InputStream
	 * @param out OutputStream
	 * @throws IOException
	 */
	private static void pipe(InputStream in, OutputStream out) throws IOException {
		// Closes both streams when done; nothing may be written to the response afterwards.
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * This method checks the certificates of HTTPS targets against the default trust store (a
	 * self-signed certificate must be added to the trust store that javax.net.ssl.trustStore
	 * names) and checks the host name.
	 * @param httpClient HttpClient which gets the default trust managers applied.
	 * @return HttpCLient with the default trust managers and host name check.
	 * @throws ServletException 
	 */
	private static HttpClient applyDefaultTrust(HttpClient httpClient) throws ServletException {
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null managers select the JVM default key manager, trust manager and SecureRandom.
			sslcontext.init(null, null, null);
			SSLSocketFactory sf = new SSLSocketFactory(sslcontext);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = httpClient.getConnectionManager();
			SchemeRegistry schemeRegistry = ccm.getSchemeRegistry();
			schemeRegistry.register(new Scheme("https", sf, 443));
			// The new client shares the connection manager whose registry now has the https scheme
			// on port 443.
			return new DefaultHttpClient(ccm, httpClient.getParams());
		} catch (Throwable t) {
			// Any failure while building the TLS setup surfaces as a ServletException for this
			// request.
			throw new ServletException(t);
		}
	}

	/**
	 * This method configures a HttpClient with the given proxy settings.
	 * 
	 * @param client
	 *            : HttpClient - incoming request http client
	 * @param targetUri
	 *            : URI - Target path to call
	 * @param proxyHost
	 *            : String - Proxy host
	 * @param proxyPort
	 *            : String - Proxy port
	 * @param proxyByPass
	 *            : String - Passthrough host names, seperated by whitespace and
	 *            accept anything prefix "*"
	 * @param proxyUsername
	 *            : String - Proxy authentication username
	 * @param proxyPassword
	 *            : String - Proxy authentication password
	 * @return DefaultHttpClient with applied proxy configuration
	 */
	private static HttpClient applyProxy(HttpClient client, URI targetUri, String proxyHost, String proxyPort, String proxyByPass, String proxyUsername, String proxyPassword) {
		// Host and port are both required; with either missing or empty the target is called
		// directly.
		if (proxyHost == null || proxyHost.isEmpty() || proxyPort == null || proxyPort.isEmpty()) {
			return client;
		}
		
		// match IPv4 pattern, avoid rely on network DNS resolution
		if (IPv4_ADDRESS.matcher(targetUri.getHost()).matches()) {
			return client;
		}
		
		// compare proxy bypass
		if (proxyByPass != null && !proxyByPass.isEmpty()) {
			// Split on single spaces; "*.example.com" becomes the regex ".*\.example\.com", which
			// must match the whole host.
			String[] entries = proxyByPass.split(" ");
			//Transform array of wildcard patterns to regular expressions
			for(String entry : entries) {
				//Scape dots
				entry = entry.replace(".", "\\.");
				//Transform wildcard patterns
				entry = entry.replace("*", ".*");
				//Check target hostname
				if (Pattern.compile(entry).matcher(targetUri.getHost()).matches()) {
					return client;
				}
			}
		}
		
		// Built from the same connection manager and params as the given client, so the https
		// registration carries over.
		DefaultHttpClient clientClone = new DefaultHttpClient(client.getConnectionManager(), client.getParams());

		// apply proxy to client clone
		HttpHost proxy = new HttpHost(proxyHost, Integer.valueOf(proxyPort));
		clientClone.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

		// Apply proxy authentication
		if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null) {
			CredentialsProvider cp = clientClone.getCredentialsProvider();
			AuthScope authScope = new AuthScope(proxyHost, Integer.valueOf(proxyPort));
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
			cp.setCredentials(authScope, credentials);
		}

		return clientClone;
	}

}
