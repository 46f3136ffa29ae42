/*
 * Before each test, sets up four sources: a temporary web app folder, a class path folder and a
 * jar placed on a new context class loader, and a local HTTP server as the remote location. It
 * then drives the locator built by the factory against them. Overlapping files tell the sources
 * apart by content: a.js exists in the web app and the folder, and b.js in the folder and the jar.
 * After each test the previous context class loader is restored and the server is stopped.
 */
package com.sap.ui5.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.ui5.resource.impl.ServletResourceLocator;
import com.sap.ui5.resource.util.ResourceComparator;
import com.sap.ui5.shared.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of resource paths and the lookup order of the default locator over a web app folder,
 * a class path folder, a jar and a remote location.
 */
public class ResourceRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final Map<String, String> parameters = new HashMap<String, String>();
	ClassLoader previousLoader;
	HttpServer remote;
	File webapp;

	@Before
	public void createLocations() throws IOException {
		webapp = tmp.newFolder("webapp");
		write(new File(webapp, "resources/a.js"), "webapp a");
		File folder = tmp.newFolder("classes");
		write(new File(folder, "META-INF/resources/a.js"), "folder a");
		write(new File(folder, "META-INF/resources/b.js"), "folder b");
		write(new File(folder, "META-INF/resources/sub/c.js"), "folder c");
		File jar = tmp.newFile("lib.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// Folder entries are written explicitly so that the jar listing can see "e/". Every entry
		// gets the same fixed time for the last-modified check.
		for (String name : new String[] { "META-INF/", "META-INF/resources/", "META-INF/resources/b.js", "META-INF/resources/d.js",
				"META-INF/resources/e/", "META-INF/resources/e/f.js" }) {
			JarEntry entry = new JarEntry(name);
			entry.setTime(1500000000000L);
			out.putNextEntry(entry);
			// File content is "jar " plus the file name, so d.js holds "jar d.js", which is 8
			// bytes.
			out.write(name.endsWith("/") ? new byte[0] : ("jar " + name.substring(name.lastIndexOf('/') + 1)).getBytes("UTF-8"));
		}
		out.close();
		previousLoader = Thread.currentThread().getContextClassLoader();
		// The null parent leaves only the folder and the jar on this loader, searched in that
		// order, which is why b.js is served from the folder.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(
				new URL[] { folder.toURI().toURL(), jar.toURI().toURL() }, null));

		// Port 0 lets the system pick a free port, which is read back for REMOTE_LOCATION.
		remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		remote.createContext("/", exchange -> {
			// Only a.js and r.js answer 200; every other path gets 404 with a body.
			boolean found = exchange.getRequestURI().getPath().matches("/resources/(a|r)\\.js");
			byte[] body = ("remote " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		remote.start();
		// Dev mode keeps the server cache off, so every lookup goes to the sources again.
		parameters.put("com.sap.ui5.resource.DEV_MODE", "true");
		parameters.put("com.sap.ui5.resource.REMOTE_LOCATION", "http://localhost:" + remote.getAddress().getPort());
	}

	@After
	public void restore() {
		Thread.currentThread().setContextClassLoader(previousLoader);
		remote.stop(0);
	}

	static void write(File file, String content) throws IOException {
		IOUtils.writeFileUTF8(file, content);
	}

	static String content(Resource resource) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resource.pipe(out);
		return out.toString("UTF-8");
	}

	/**
	 * A new fake context on each call makes the locator read the current parameters.
	 */
	ResourceLocator locator() {
		return ResourceLocatorFactory.createResourceLocator(Fakes.context(webapp, parameters));
	}

	@Test
	public void negotiationFallsBackStepByStepAndStops() {
		assertEquals("/r/x/messagebundle_de.properties", Resource.negotiateResourceBundleRequest("/r/x/messagebundle_de_DE.properties"));
		assertEquals("/r/x/messagebundle.properties", Resource.negotiateResourceBundleRequest("/r/x/messagebundle_de.properties"));
		assertEquals("/r/x/messagebundle.properties", Resource.negotiateResourceBundleRequest("/r/x/messagebundle.properties"));
		// There is no match here: the last segment "x" has no underscore, and the underscore in
		// "r_1" sits in a folder name.
		assertEquals("/r_1/x.properties", Resource.negotiateResourceBundleRequest("/r_1/x.properties"));
		assertTrue(Resource.isResourceBundleRequest("/r/x/messagebundle.properties"));

		assertTrue(Resource.isThemeRequest("/r/x/themes/foo/img/a.png"));
		// Nothing follows the theme name, so the ".+" after "foo/" in the pattern has nothing to
		// match.
		assertFalse(Resource.isThemeRequest("/r/x/themes/foo"));
		assertEquals("/r/x/themes/base/img/a.png", Resource.negotiateThemeRequest("/r/x/themes/foo/img/a.png"));
		assertEquals("/r/x/themes/base/img/a.png", Resource.negotiateThemeRequest("/r/x/themes/base/img/a.png"));
	}

	@Test
	public void pathsEndingWithASlashAreFolders() {
		assertTrue(Resource.isFileRequest("/resources/sap-ui-core"));
		assertFalse(Resource.isFileRequest("/resources/sap/"));
	}

	@Test
	public void lookupGoesWebappThenClassPathThenRemote() throws IOException {
		ResourceLocator locator = locator();

		Resource a = locator.findResource("/resources/a.js");
		assertEquals("webapp a", content(a));
		assertEquals("WEBAPP", a.getProperty("source"));
		assertEquals("application/javascript", a.getContentType());
		Resource b = locator.findResource("/resources/b.js");
		assertEquals("folder b", content(b));
		assertEquals("CLASSPATH", b.getProperty("source"));
		Resource d = locator.findResource("/resources/d.js");
		assertEquals("jar d.js", content(d));
		assertEquals(8, d.getContentLength());
		assertEquals(1500000000000L, d.getLastModified());
		Resource r = locator.findResource("/resources/r.js");
		assertEquals("remote /resources/r.js", content(r));
		assertEquals("REMOTE", r.getProperty("source"));
		// missing.js is in no local source, and the remote answers 404.
		assertNull(locator.findResource("/resources/missing.js"));

		parameters.put("com.sap.ui5.resource.PREFER_REMOTE_LOCATION", "true");
		// A fresh locator sees PREFER_REMOTE_LOCATION, so the remote a.js wins over the web app
		// copy.
		assertEquals("remote /resources/a.js", content(locator().findResource("/resources/a.js")));
	}

	@Test
	public void listingMergesAllLocalLocations() {
		ResourceLocator locator = locator();

		// a.js and b.js appear once each although two sources hold each of them. e/ comes from the
		// jar entry and sub/ from the folder's directory.
		assertEquals(Arrays.asList("/resources/a.js", "/resources/b.js", "/resources/d.js", "/resources/e/", "/resources/sub/"),
				locator.listResourcePaths("/resources/"));
		assertEquals(Arrays.asList("/resources/e/f.js"), locator.listResourcePaths("/resources/e/"));
		assertEquals(Collections.emptyList(), locator.listResourcePaths("/missing/"));

		List<Resource> resources = locator.listResources("/resources/");
		Collections.sort(resources, ResourceComparator.getInstance());
		List<String> names = new ArrayList<String>();
		for (Resource resource : resources) {
			names.add(resource.getName());
		}
		assertEquals(Arrays.asList("e", "sub", "a.js", "b.js", "d.js"), names);
		// After sorting, the folders e and sub take indexes 0 and 1, so index 2 is a.js, which is
		// resolved from the web app first.
		String json = resources.get(2).toJSON();
		assertTrue(json, json.contains("\"name\":\"a.js\"") && json.contains("\"isFile\":true") && json.contains("\"source\":\"WEBAPP\""));
	}

	@Test
	public void serverCacheKeepsTheFirstContent() throws IOException {
		// Dropping DEV_MODE and REMOTE_LOCATION brings back the defaults, where the server cache
		// is on.
		parameters.clear();
		ResourceLocator locator = locator();
		assertEquals("webapp a", content(locator.findResource("/resources/a.js")));

		write(new File(webapp, "resources/a.js"), "changed");

		// The cached resource still gives the first content after the file changed on disk.
		assertEquals("webapp a", content(locator.findResource("/resources/a.js")));
		assertEquals("CACHE,WEBAPP", locator.findResource("/resources/a.js").getProperty("source"));
	}

	/**
	 * Must be public with a public constructor taking the ServletContext, because the factory
	 * builds it by reflection.
	 */
	public static class CustomLocator extends ServletResourceLocator {
		public CustomLocator(ServletContext context) {
			super(context);
		}
	}

	@Test
	public void factoryCreatesTheConfiguredLocator() {
		parameters.put("com.sap.ui5.resource.RESOURCE_LOCATOR", CustomLocator.class.getName());
		// The temporary loader has no parent and cannot see the test classes, and the factory
		// loads the named class through the context class loader.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

		assertTrue(locator() instanceof CustomLocator);
	}
}
