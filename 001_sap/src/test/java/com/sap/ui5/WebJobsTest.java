package com.sap.ui5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.ui5.shared.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per web job, by HTTP, against the web app started in Jetty from src/main/webapp with
 * its web.xml; the content comes from the test class path (META-INF/resources and
 * META-INF/test-resources) and from src/test/webapp. A second web app at /old uses a web.xml
 * with the deprecated class names and no dev mode. /ui5, at version 1.0, has only the version
 * filter; /ui5-0.9 and /ui5-1.2 beside it are the web app again. An HTTPS port with a
 * self-signed certificate serves the same contexts.
 */
public class WebJobsTest {

	static {
		// lets the test send Origin and Referer headers
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	static final String A_JS = "sap.ui.define(['./B'], function() {});\n";
	static final Logger PHX = Logger.getLogger("com.sap.phx");
	static final List<String> WARNINGS = new ArrayList<String>();
	static Server server;
	static String base;
	static String authority;
	static String selfSigned;

	@BeforeClass
	public static void start() throws Exception {
		PHX.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.WARNING) {
					WARNINGS.add(record.getMessage());
				}
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
		server = new Server(new InetSocketAddress("localhost", 0));
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(webapp("/", "src/main/webapp/WEB-INF/web.xml", "src/main/webapp", "src/test/webapp"));
		contexts.addHandler(webapp("/old", "src/test/resources/old-web.xml", "src/main/webapp"));
		contexts.addHandler(webapp("/ui5", "src/test/ui5/WEB-INF/web.xml", "src/test/ui5"));
		contexts.addHandler(webapp("/ui5-1.2", "src/main/webapp/WEB-INF/web.xml", "src/main/webapp", "src/test/webapp"));
		contexts.addHandler(webapp("/ui5-0.9", "src/main/webapp/WEB-INF/web.xml", "src/main/webapp", "src/test/webapp"));
		server.setHandler(contexts);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath("src/test/resources/self-signed.p12");
		ssl.setKeyStorePassword("secret");
		ServerConnector https = new ServerConnector(server, ssl);
		https.setHost("localhost");
		server.addConnector(https);
		server.start();
		authority = "localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		selfSigned = "localhost:" + https.getLocalPort();
		base = "http://" + authority;
	}

	static WebAppContext webapp(String contextPath, String descriptor, String... folders) {
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath(contextPath);
		webapp.setBaseResource(new ResourceCollection(folders));
		webapp.setDescriptor(descriptor);
		webapp.setParentLoaderPriority(true);
		return webapp;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static class Reply {
		int status;
		HttpURLConnection connection;
		String body;

		String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	static Reply http(String method, String path, String contentType, String body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		Reply reply = new Reply();
		reply.connection = connection;
		reply.status = connection.getResponseCode();
		InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		reply.body = in == null ? "" : IOUtils.readStreamUTF8(in, true).toString();
		return reply;
	}

	static Reply get(String path, String... headers) throws IOException {
		return http("GET", path, null, null, headers);
	}

	/** Posts a multipart form with one field, a file when fileName is given. */
	static Reply upload(String path, String fileName) throws IOException {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\""
				+ (fileName != null ? "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain" : "")
				+ "\r\n\r\nhello\r\n--XyZ--\r\n";
		return http("POST", path, "multipart/form-data; boundary=XyZ", body);
	}

	@Test
	public void w01ServeAResource() throws IOException {
		Reply a = get("/resources/my/lib/A.js", "Origin", "https://other.example");
		assertEquals(200, a.status);
		assertEquals(A_JS, a.body);
		assertTrue(a.header("Content-Type").startsWith("application/javascript"));
		assertEquals("no-cache", a.header("Cache-Control"));
		assertTrue(a.header("Last-Modified") != null);
		assertEquals("*", a.header("Access-Control-Allow-Origin"));
		assertTrue(a.header("x-sap-ResourceUrl").endsWith("META-INF/resources/my/lib/A.js"));
		assertEquals(304, get("/resources/my/lib/A.js", "If-None-Match", a.header("ETag")).status);

		assertTrue(get("/resources/my/lib/bundle.xml").header("x-sap-ResourceUrl").contains("src/test/webapp/"));
		assertEquals("<html><body>A</body></html>\n", get("/test-resources/my/lib/qunit/A.qunit.html").body);
		assertEquals(404, get("/resources/my/lib/missing.js").status);
		assertEquals("no-cache", get("/old/resources/my/lib/B-dbg.js").header("Cache-Control"));
	}

	@Test
	public void w02LocaleAndThemeFallBack() throws IOException {
		Reply de = get("/resources/my/lib/messagebundle_de_DE.properties");
		assertEquals("text=Deutsch\n", de.body);
		assertTrue(de.header("Content-Type").replace(" ", "").equalsIgnoreCase("text/plain;charset=ISO-8859-1"));
		assertEquals("text=Text\n", get("/resources/my/lib/messagebundle_fr.properties").body);
		assertEquals(".a{background:url(img/a.png) url(/b.png) url(http://cdn.example.org/c.png)}\n", get("/resources/my/lib/themes/foo/library.css").body);
	}

	@Test
	public void w03CacheBuster() throws IOException {
		String stamp = get("/resources/sap-ui-cachebuster").body;
		assertTrue(stamp, stamp.matches("~\\d+~"));
		assertTrue(get("/resources/sap-ui-cachebuster/sap-ui-core.js").body.contains("var sTimeStamp = '" + stamp + "';"));
		Reply a = get("/resources/" + stamp + "/my/lib/A.js");
		assertEquals(A_JS, a.body);
		assertEquals("max-age=31536000", a.header("Cache-Control"));
		assertEquals(415, get("/resources/sap-ui-cachebuster/a.css").status);
	}

	@Test
	public void w04TestSuiteRedirect() throws IOException {
		for (String path : new String[] { "/resources/testsuite", "/test-resources/testsuite" }) {
			Reply reply = get(path);
			assertEquals(302, reply.status);
			assertEquals(base + "/resources/testsuite/testframe.html", reply.header("Location"));
		}
	}

	@Test
	public void w05FolderListing() throws IOException {
		Reply html = get("/resources/my/lib/");
		assertTrue(html.body.contains("<title>Index of /resources/my/lib/</title>"));
		assertTrue(html.body, html.body.contains("\\\"path\\\":\\\"/resources/my/lib/A.js\\\""));
		String json = get("/resources/my/lib/?format=json").body;
		assertTrue(json, json.startsWith("[{") && json.contains("\"path\":\"/resources/my/lib/A.js\"")
				&& json.indexOf("\"name\":\"themes\"") < json.indexOf("\"name\":\"A.js\""));

		assertEquals(501, get("/resources/my/lib/?format=xml").status);
		assertEquals(403, get("/old/resources/my/lib/").status);
	}

	@Test
	public void w06Preflight() throws IOException {
		Reply reply = http("OPTIONS", "/resources/my/lib/A.js", null, null);
		assertEquals("*", reply.header("Access-Control-Allow-Origin"));
		assertEquals("GET", reply.header("Access-Control-Allow-Methods"));
		assertEquals("x-requested-with", reply.header("Access-Control-Allow-Headers"));
	}

	@Test
	public void w07BootstrapMerge() throws IOException {
		assertEquals("var core;\n", get("/resources/sap-ui-core.js").body);
		System.setProperty("wtp.deploy", "true");
		try {
			assertEquals("var core;\nvar less;\n", get("/resources/sap-ui-core.js").body);
		} finally {
			System.clearProperty("wtp.deploy");
		}
	}

	@Test
	public void w08MergedModules() throws IOException {
		String merged = get("/resources/sap-ui-merged.js?m=my/lib/A").body;
		assertTrue(merged, merged.startsWith("sap.ui.require.preload({") && merged.contains("\"my/lib/A.js\":function(){" + A_JS)
				&& merged.contains("\"my/lib/B.js\":function(){var B = 'B';"));
		String defined = get("/resources/sap-ui-merged-dbg.js?d=my.lib.bundle").body;
		assertTrue(defined, defined.contains("\"my/lib/B.js\"") && !defined.contains("my/lib/A.js"));
		assertEquals("var jQuery;\njQuery.sap.declare('untitled');\njQuery.sap.declare('jquery.sap.global', false);\n"
				+ "sap.ui.require.preload({\n\t\"my/lib/B.js\":function(){var B = 'B';\n}\n},\"sap.ui.core.library-preload\"\n);\n"
				+ "sap.ui.requireSync(\"sap/ui/core/Core\");\n// as this module contains the Core, we ensure that the Core has been booted\n"
				+ "sap.ui.getCore().boot && sap.ui.getCore().boot();\n", get("/resources/sap-ui-core?m=my/lib/B").body.replace("\r\n", "\n"));
		Reply busted = get("/resources/~1~/sap-ui-merged.js?m=my/lib/B");
		assertTrue(busted.body.contains("\"my/lib/B.js\""));
		assertEquals("max-age=31536000", busted.header("Cache-Control"));

		assertEquals(".a{background:url(../../../my/lib/themes/base/img/a.png) url(/b.png) url(http://cdn.example.org/c.png)}\n",
				get("/resources/sap-ui-merged/themes/base/library.css?l=my.lib").body);
		assertEquals("[{\"color\":\"red\"}]", get("/resources/sap-ui-merged/themes/foo/library-parameters.json?l=my.lib").body);
	}

	@Test
	public void w09VersionedUrls() throws IOException {
		assertEquals(A_JS, get("/1.0/resources/my/lib/A.js").body);
		assertEquals(A_JS, get("/1-next/resources/my/lib/A.js").body);
		assertEquals("<html><body>A</body></html>\n", get("/1-prev/test-resources/my/lib/qunit/A.qunit.html").body);
		// 1.2 follows 1.0 in "0.9, 1.2, 1.10", so /ui5-1.2 serves it
		assertEquals(200, get("/ui5/1-next/resources/my/lib/bundle.xml").status);
		// /ui5-1.2 is deployed, so 1.2 is served there and not moved to 1.10
		assertEquals(200, get("/ui5/1.2/resources/my/lib/bundle.xml").status);
		// 1.1 is not listed, so it is not moved to 0.9, the first listed version, but served in /ui5
		assertEquals(404, get("/ui5/1.1/resources/my/lib/bundle.xml").status);
	}

	@Test
	public void w10CacheHeadersForOtherRequests() throws IOException {
		assertEquals("no-cache, no-store, must-revalidate", get("/upload/introspector").header("Cache-Control"));
		assertEquals("max-age=604800", get("/old/upload/introspector").header("Cache-Control"));
	}

	@Test
	public void w11Discovery() throws IOException {
		String tests = get("/discovery/all_tests").body;
		assertTrue(tests, tests.contains("{\"lib\":\"my.lib\",\"name\":\"qunit/A.qunit.html\",\"url\":\"/test-resources/my/lib/qunit/A.qunit.html\"}"));
		assertEquals("{\"all_libs\":[{\"entry\":\"my/lib\"}]}", get("/discovery/all_libs").body);
		assertTrue(get("/discovery/app_pages").body.contains("{\"entry\":\"index.html\"}"));
		assertEquals("[my.lib.MyControl]", get("/discovery/controls").body);
		assertEquals("{\"all_suites\":[{\"entry\":\"my/lib/qunit/testsuite.qunit.html\"}]}", get("/discovery/all_suites").body);
		assertTrue(get("/discovery/testsuite.html").body.contains("suite.addTestPage(\"/test-resources/my/lib/qunit/testsuite.qunit.html\");"));
		String allTests = get("/discovery/testsuite.alltests.html").body;
		assertTrue(allTests.contains("/test-resources/my/lib/qunit/A.qunit.html") && !allTests.contains("testsuite.qunit.html"));
		Reply owner = get("/discovery/ownership/my.lib");
		assertEquals("{\"owner\":\"J\u00fcrgen\"}", owner.body);
		assertEquals("19", owner.header("Content-Length"));

		assertEquals(404, get("/discovery/ownership/other.lib").status);
		Reply unknown = get("/discovery/unknown");
		assertEquals(200, unknown.status);
		assertEquals("", unknown.body);
		String stamp = get("/old/resources/sap-ui-cachebuster").body.replace("~", "");
		assertEquals(304, get("/old/discovery/all_libs", "If-None-Match", stamp).status);
	}

	@Test
	public void w12Proxy() throws IOException {
		Reply reply = get("/proxy/http/" + authority + "/resources/my/lib/A.js");
		assertEquals(200, reply.status);
		assertEquals(A_JS, reply.body);
		assertEquals(404, get("/proxy/http/" + authority + "/resources/my/lib/missing.js").status);
		assertEquals("var B = 'B\u00e9';\n", get("/proxy/http/" + authority + "/resources/my/lib/B-dbg.js").body);
		Reply head = http("HEAD", "/proxy/http/" + authority + "/resources/my/lib/A.js", null, null);
		assertEquals(200, head.status);
		assertEquals(String.valueOf(A_JS.length()), head.header("Content-Length"));
		// the certificate is in no trust store
		assertEquals(500, get("/proxy/https/" + selfSigned + "/resources/my/lib/A.js").status);
	}

	@Test
	public void w13SimpleProxy() throws IOException {
		assertEquals(A_JS, get("/simpleproxy/http/" + authority + "/resources/my/lib/A.js").body);
		Reply uploaded = upload("/simpleproxy/http/" + authority + "/upload", "proxied.txt");
		assertEquals(200, uploaded.status);
		assertTrue(uploaded.body.contains("\"name\":\"proxied.txt\""));
		assertEquals(404, get("/simpleproxy/http/" + authority + "/resources/my/lib/missing.js").status);
	}

	@Test
	public void w14FileUpload() throws IOException {
		Reply uploaded = upload("/upload", "a.txt");
		assertEquals(200, uploaded.status);
		assertTrue(uploaded.body, uploaded.body.contains("\"name\":\"a.txt\"") && uploaded.body.contains("\"size\":5")
				&& uploaded.body.contains("\"contentType\":\"text/plain\""));
		assertTrue(get("/upload/introspector").body.contains("\"name\":\"a.txt\""));
		// a control character in a name is escaped, as JSON requires
		assertTrue(upload("/upload", "a\tb.txt").body.contains("\"name\":\"a\\u0009b.txt\""));

		assertEquals(400, upload("/upload", null).status);
		assertEquals(400, http("POST", "/upload", "text/plain", "a.txt").status);
	}

	@Test
	public void w15JQueryVersion() throws IOException {
		String path = "/resources/sap/ui/thirdparty/jquery.js";
		assertEquals("var jquery = '1.2.3';\n", get(path + "?sap-ui-jqueryversion=1.2.3").body);
		assertEquals("var jquery = '1.2.3';\n", get(path, "Referer", "http://host/test.html?a=b&sap-ui-jqueryversion=1.2.3").body);
		assertEquals("var jquery = 'default';\n", get(path + "?sap-ui-jqueryversion=1.2.x").body);
		assertEquals("var jquery = 'default';\n", get(path).body);
	}

	@Test
	public void w16DeprecatedClassNames() throws IOException {
		assertEquals(A_JS, get("/old/resources/my/lib/A.js").body);
		assertEquals("{\"all_libs\":[{\"entry\":\"my/lib\"}]}", get("/old/discovery/all_libs").body);
		assertEquals(A_JS, get("/old/proxy/http/" + authority + "/resources/my/lib/A.js").body);
		assertEquals(A_JS, get("/old/simpleproxy/http/" + authority + "/resources/my/lib/A.js").body);
		assertEquals(200, upload("/old/upload", "old.txt").status);
		assertTrue(get("/old/upload/introspector").body.contains("\"name\":\"old.txt\""));
		assertEquals("var jquery = '1.2.3';\n", get("/old/resources/sap/ui/thirdparty/jquery.js?sap-ui-jqueryversion=1.2.3").body);

		for (String name : new String[] { "resource.ResourceServlet", "resource.CacheControlFilter", "discovery.DiscoveryServlet",
				"proxy.ProxyServlet", "proxy.SimpleProxyServlet", "fileupload.FileUploadServlet",
				"fileupload.FileUploadIntrospectorServlet", "test.JQueryFilter" }) {
			boolean warned = false;
			for (String warning : WARNINGS) {
				warned |= warning.startsWith("Deprecation Info") && warning.contains("\"com.sap.phx." + name + "\"");
			}
			assertTrue(name, warned);
		}
	}
}
