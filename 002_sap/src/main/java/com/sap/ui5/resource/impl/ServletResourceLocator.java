/*
 * Resolves request paths to resources and lists folder contents by combining the web app, every
 * class path entry reached through the calling thread's context class loader, and an HTTP remote
 * location. findResource tries these sources in the configured order and wraps hits for the shared
 * cache. listResourcePaths merges child paths from the web app and the class path. listResources
 * resolves each listed path again, files through findResource and folders only locally. The config
 * is fetched once per instance, and the cache map is shared by every thread using this locator.
 */
package com.sap.ui5.resource.impl;

import com.sap.ui5.resource.Resource;
import com.sap.ui5.resource.ResourceConfig;
import com.sap.ui5.resource.ResourceLocator;
import com.sap.ui5.resource.ResourceUtil;
import com.sap.ui5.resource.util.LocalFileURLConnection;
import com.sap.ui5.resource.util.LocalJarURLConnection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * The default resource locator. A path is looked up in the web application, then on the class path
 * below {@link ResourceUtil#CLASSPATH_PATH_PREFIX} ("/resources/a.js" is "META-INF/resources/a.js"
 * in a folder or a jar), then at the REMOTE_LOCATION; the remote location comes first when
 * PREFER_REMOTE_LOCATION is set. With USE_SERVER_CACHE, found resources are kept in memory.
 */
public class ServletResourceLocator implements ResourceLocator {

	private static final Logger LOG = Logger.getLogger(ServletResourceLocator.class.getName());

	private final ServletContext context;
	private final ResourceConfig config;
	/**
	 * Keyed by request path and filled only on hits while server caching is on. Nothing in this
	 * class removes entries, so a cached resource is served for as long as this locator lives.
	 */
	private final Map<String, Resource> cache = new ConcurrentHashMap<String, Resource>();

	public ServletResourceLocator(ServletContext context) {
		this.context = context;
		this.config = ServletResourceConfig.getInstance(context);
	}

	@Override
	public Resource findResource(String path) {
		Resource resource = cache.get(path);
		if (resource != null) {
			return resource;
		}
		try {
			if (config.isPreferRemoteLocation()) {
				resource = findRemoteResource(path);
			}
			if (resource == null) {
				resource = findLocalResource(path);
			}
			// When remote is preferred, the remote location was already asked before the local
			// sources, so it is not asked a second time.
			if (resource == null && !config.isPreferRemoteLocation()) {
				resource = findRemoteResource(path);
			}
			if (resource != null && config.isUseServerCache()) {
				// A remote hit is already a CacheResource when REMOTE_USE_CACHE is set, so it is
				// stored as is rather than wrapped twice.
				if (!(resource instanceof CacheResource)) {
					resource = new CacheResource(resource);
				}
				cache.put(path, resource);
			}
		} catch (IOException e) {
			LOG.warning("Cannot read resource " + path + ": " + e);
			return null;
		}
		return resource;
	}

	private Resource findLocalResource(String path) throws IOException {
		URL url = context.getResource(path);
		if (url != null) {
			return new ServletResource(context, path, url, "WEBAPP");
		}
		url = classLoader().getResource(ResourceUtil.CLASSPATH_PATH_PREFIX + path);
		return url != null ? new ServletResource(context, path, url, "CLASSPATH") : null;
	}

	/**
	 * Only a resource that the remote location answers with 200 counts.
	 */
	private Resource findRemoteResource(String path) throws IOException {
		if (config.getRemoteLocation() == null) {
			return null;
		}
		Resource resource = new ServletResource(context, path, new URL(config.getRemoteLocation() + path), "REMOTE");
		// A missing statusCode property also counts as not found, since only the exact string
		// "200" passes.
		if (!"200".equals(resource.getProperty("statusCode"))) {
			return null;
		}
		return config.isRemoteUseCache() ? new CacheResource(resource) : resource;
	}

	@Override
	public List<String> listResourcePaths(String folder) {
		// The sorted set removes duplicates and orders the listing. For example, "/resources/a.js"
		// found in both the web app and a class path folder appears once.
		Set<String> paths = new TreeSet<String>();
		Set<String> webappPaths = context.getResourcePaths(folder);
		if (webappPaths != null) {
			paths.addAll(webappPaths);
		}
		try {
			Enumeration<URL> urls = classLoader().getResources(ResourceUtil.CLASSPATH_PATH_PREFIX + folder);
			while (urls.hasMoreElements()) {
				addChildPaths(urls.nextElement(), folder, paths);
			}
		} catch (IOException e) {
			LOG.warning("Cannot list class path folder " + folder + ": " + e);
		}
		return new ArrayList<String>(paths);
	}

	private static void addChildPaths(URL url, String folder, Set<String> paths) throws IOException {
		if ("file".equals(url.getProtocol())) {
			File[] files = new LocalFileURLConnection(url).getLocalFile().listFiles();
			for (File file : files != null ? files : new File[0]) {
				paths.add(folder + file.getName() + (file.isDirectory() ? "/" : ""));
			}
		} else if ("jar".equals(url.getProtocol())) {
			LocalJarURLConnection connection = new LocalJarURLConnection(url);
			String prefix = connection.getEntryName();
			JarFile jar = connection.getJarFile();
			try {
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					String name = entries.nextElement().getName();
					// The length check skips the folder's own entry. For prefix
					// "META-INF/resources/", child "e/f.js" is left out while "e/" is kept, and a
					// subfolder with no "e/" entry of its own is not listed.
					if (name.startsWith(prefix) && name.length() > prefix.length()) {
						// direct children only: "a.js" or "b/", not "b/c.js"
						String child = name.substring(prefix.length());
						int slash = child.indexOf('/');
						if (slash < 0 || slash == child.length() - 1) {
							paths.add(folder + child);
						}
					}
				}
			} finally {
				// getJarFile opens a new JarFile on each call, so it is closed here once the scan
				// is done.
				jar.close();
			}
		}
	}

	@Override
	public List<Resource> listResources(String folder) {
		List<Resource> resources = new ArrayList<Resource>();
		for (String path : listResourcePaths(folder)) {
			try {
				// Folders are resolved only locally, bypassing the remote location and the cache.
				// A path that no source resolves is left out without notice.
				Resource resource = Resource.isFileRequest(path) ? findResource(path) : findLocalResource(path);
				if (resource != null) {
					resources.add(resource);
				}
			} catch (IOException e) {
				LOG.warning("Cannot read folder " + path + ": " + e);
			}
		}
		return resources;
	}

	private static ClassLoader classLoader() {
		return Thread.currentThread().getContextClassLoader();
	}
}
