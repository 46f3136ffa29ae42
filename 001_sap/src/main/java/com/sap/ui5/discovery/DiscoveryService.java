/*
 * Scans the resource tree of a ResourceLocator and filters the listed paths with regular
 * expressions to find application pages, UI libraries and their .library files, controls, test
 * pages and test suites, and reads a library's ownership JSON. Each query lists one of three roots
 * (the top level, the mapped resources folder or the mapped test-resources folder) through
 * listResources, keeps the paths that match a pattern and strips the root prefix. listResources
 * stores each listing in an instance map that is only ever added to, so later queries on the same
 * instance reuse the first scan; the map has no locking of its own.
 */
package com.sap.ui5.discovery;

import com.sap.ui5.resource.Resource;
import com.sap.ui5.resource.ResourceLocator;
import com.sap.ui5.resource.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class DiscoveryService {
	private static final String ROOT = "/";
	private static final String RESOURCES;
	private static final String TEST_RESOURCES;

	static {
		// Both roots are wrapped in slashes so they can be used as path prefixes, e.g. a mapping
		// of "resources" gives "/resources/".
		Map<String, String> resourceMapping = ResourceUtil.getInstance().getResourceMapping();
		String resourcesLocation = resourceMapping.get("resources");
		String testResourcesLocation = resourceMapping.get("test-resources");
		RESOURCES = "/" + resourcesLocation + "/";
		TEST_RESOURCES = "/" + testResourcesLocation + "/";
	}
	/**
	 * The lookahead drops any path ending in jsunit.html; otherwise at least one folder segment
	 * and a page extension are required, so "/test-resources/sap/m/Button.qunit.html" matches and
	 * a bare "/index.html" does not.
	 */
	static final Pattern TEST_RESOURCES_PATTERN = Pattern.compile("(?!.+jsunit\\.html$)(/([A-Z0-9._%+-]+/)+([A-Z_0-9-\\.]+)\\.(html|qunit\\.html|xhtml|htm|xhtm|jsp))", Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	/**
	 * Matches a file whose name ends in ".library", e.g. "/resources/sap/m/.library"; the file
	 * must sit below at least one folder.
	 */
	static final Pattern LIBRARIES_PATTERN =  Pattern.compile("/([A-Z0-9._%+-/]+)/[A-Z0-9._]*\\.library", Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	static final Pattern APP_PAGES_PATTERN = Pattern.compile(".+\\.(html|htm)", Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	static final Pattern CONTROL_PATTERN = Pattern.compile(".+\\.control", Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	/**
	 * Group 1 lazily captures the library path in front of an optional "/internal" and "/qunit",
	 * so "/sap/m/qunit/testsuite.qunit.html" gives "sap/m"; getAllTestSuites relies on that group
	 * being relative to the test-resources root.
	 */
	static final Pattern TESTSUITES_PATTERN = Pattern.compile("/([A-Z0-9._%+-/]+?)(/internal)?/qunit(/[A-Z0-9._%+-/]+?)?/testsuite(\\.mobile|\\.demoapps)?\\.qunit\\.html", Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	
	private static final Logger LOG = Logger.getLogger(DiscoveryService.class.getName());
	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
	 */
	private static final boolean LOG_HOTSPOTS = Boolean.getBoolean("sap.ui5.resource.discovery.logHotSpots");
	
	private ResourceLocator locator;
	private final String baseUrl;
	/**
	 * Keyed by listResources as folder path plus the recursion flag, e.g. "/resources/[true]".
	 */
	private Map<String, List<String>> cache = new HashMap<String, List<String>>();

	public DiscoveryService(ResourceLocator locator, String baseUrl) {
		if (locator == null) {
			throw new IllegalArgumentException("locator must not be null");
		}
		this.locator = locator;
		if (baseUrl == null) {
			throw new IllegalArgumentException("baseUrl must not be null");
		}
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Lists only the top level without recursion, keeps .html and .htm paths and drops the leading
	 * slash, e.g. "/index.html" becomes "index.html"; with no match an empty immutable list is
	 * returned.
	 */
	public List<String> getApplicationPages() {
		List<String> paths = new ArrayList<String>();
		long millis = System.currentTimeMillis();
		listResources(ROOT, paths, false);
		LOG.info("getApplicationPages TOOK: " + (System.currentTimeMillis() - millis) + "ms");

		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			Matcher m = APP_PAGES_PATTERN.matcher(path);
			if (m.matches()) {
				if(path.startsWith(ROOT)) {
					path = path.substring(1);
				}
				result.add(path);
			}
		}

		if (result.size() > 0) {
			return Collections.<String> unmodifiableList(result);
		} else {
			return Collections.<String> emptyList();
		}
	}

	/**
	 * Each library is reported by its folder relative to the resources root, e.g.
	 * "/resources/sap/m/.library" becomes "sap/m/.library" and then "sap/m".
	 */
	public List<String> getAllUiLibraries() {
		List<String> paths = new ArrayList<String>();
		long millis = System.currentTimeMillis();
		listResources(RESOURCES, paths, true);
		LOG.info("getAllUiLibraries TOOK: " + (System.currentTimeMillis() - millis) + "ms");

		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			Matcher m = LIBRARIES_PATTERN.matcher(path);
			if (m.matches()) {
				//remove RESOURCES
				path = path.substring(RESOURCES.length());
				//remove filename
				path = path.substring(0,path.lastIndexOf("/"));
				result.add(path);
			}
		}

		if (result.size() > 0) {
			return Collections.<String> unmodifiableList(result);
		} else {
			return Collections.<String> emptyList();
		}
	}

	/**
	 * Same scan as getAllUiLibraries but keeps the file name, e.g. "sap/m/.library".
	 */
	public List<String> getAllUiLibraryMetadataFiles() {
		List<String> paths = new ArrayList<String>();
		long millis = System.currentTimeMillis();
		listResources(RESOURCES, paths, true);
		LOG.info("getAllUiLibraryMetadataFiles TOOK: " + (System.currentTimeMillis() - millis) + "ms");

		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			Matcher m = LIBRARIES_PATTERN.matcher(path);
			if (m.matches()) {
				//remove RESOURCES
				path = path.substring(RESOURCES.length());
				result.add(path);
			}
		}

		if (result.size() > 0) {
			return Collections.<String> unmodifiableList(result);
		} else {
			return Collections.<String> emptyList();
		}
	}

	/**
	 * Keys are paths relative to the test-resources root and values are baseUrl plus that same
	 * relative path; the key is computed first, so a path without the root prefix throws before
	 * the URL is built.
	 */
	public Map<String, String> getAllTests() {
		List<String> paths = new ArrayList<String>();
		long millis = System.currentTimeMillis();
		listResources(TEST_RESOURCES, paths, true);
		LOG.info("getAllTests TOOK: " + (System.currentTimeMillis() - millis) + "ms");

		Map<String, String> result = new HashMap<String, String>();
		for (String path : paths) {
			Matcher m = TEST_RESOURCES_PATTERN.matcher(path);
			if (m.matches()) {
				result.put(normalizeTestResourceName(path), normalizeTestResourceUrl(path));
			}
		}
		if (result.size() > 0) {
			return Collections.<String, String> unmodifiableMap(result);
		} else {
			return Collections.<String, String> emptyMap();
		}
	}

	/**
	 * Reports each .control file relative to the resources root, e.g. "sap/m/Button.control".
	 */
	public List<String> getAllControls() {
		List<String> paths = new ArrayList<String>();
		long millis = System.currentTimeMillis();
		listResources(RESOURCES, paths, true);
		LOG.info("getAllControls TOOK: " + (System.currentTimeMillis() - millis) + "ms");

		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			Matcher m = CONTROL_PATTERN.matcher(path);
			if (m.matches()) {
				result.add(path.substring(RESOURCES.length()));
			}
		}

		if (result.size() > 0) {
			return Collections.<String> unmodifiableList(result);
		} else {
			return Collections.<String> emptyList();
		}
	}
	
	/**
	 * Sorts the found suites by library and then keeps only those whose library has a
	 * manifest.json, .library or library.js under the resources root.
	 */
	public List<String> getAllTestSuites() {
		Comparator<String> c = new Comparator<String>() {
			Pattern SUITE_PATH = Pattern.compile("([A-Z0-9._%+-/]+)/qunit/testsuite(\\.mobile)?\\.qunit\\.html", Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
			List<String> SUITES_ORDER = Arrays.asList(new String[]{"sap/ui/core", "sap/ui/layout", "sap/ui/unified", "sap/ui/commons", "sap/ui/table", "sap/ui/ux3", "sap/ui/comp", "sap/ui/suite", "sap/ui/dev", "sap/viz", "sap/ui/richtexteditor", "sap/m", "sap/me", "sap/makit"});
			// Libraries not in SUITES_ORDER, or paths not matching SUITE_PATH, get the list size
			// (14) and sort after every listed one; e.g. "sap/m/qunit/testsuite.qunit.html" gets
			// 11.
			private int getSortIndex(String path) {
				Matcher m = SUITE_PATH.matcher(path);
				int index = -1;
				if(m.matches() && m.groupCount()>0){
					index = SUITES_ORDER.indexOf(m.group(1));
				}
				return index==-1?SUITES_ORDER.size():index;
			}
			public int compare(String path1, String path2) {
				int lib1 = getSortIndex(path1);
				int lib2 = getSortIndex(path2);
				// Adding 100 puts every mobile suite after all non-mobile ones, e.g. a mobile
				// sap/ui/core suite scores 100 against 14 for an unknown library; Collections.sort
				// is stable, so equal scores keep listing order.
				lib1 = path1.endsWith("mobile.qunit.html")?lib1+100:lib1;
				lib2 = path2.endsWith("mobile.qunit.html")?lib2+100:lib2;
				return lib1-lib2;
			}
		};
		
		long millis = System.currentTimeMillis();
		List<String> testsuites = getTestSuites(TESTSUITES_PATTERN, c);
		List<String> result = new ArrayList<String>();
		for (String testsuite : testsuites) {
			// The stored paths have lost their leading slash, which the pattern needs.
			Matcher m = TESTSUITES_PATTERN.matcher("/"+testsuite);
			if(m.matches()) {
				if( this.locator.findResource(RESOURCES + m.group(1) + "/manifest.json") != null || 
					this.locator.findResource(RESOURCES + m.group(1) + "/.library") != null || 
					this.locator.findResource(RESOURCES + m.group(1) + "/library.js") != null	) {
					result.add(testsuite);
				}
			}
		}
		LOG.info("getAllTestSuites TOOK: " + (System.currentTimeMillis() - millis) + "ms");
		if (result.size() > 0) {
			return Collections.<String> unmodifiableList(result);
		} else {
			return Collections.<String> emptyList();
		}
	}

	/**
	 * Recursively lists the test-resources root, keeps matches relative to that root, and sorts
	 * only when a comparator is given.
	 */
	private List<String> getTestSuites(Pattern p, Comparator<String> c) {
		List<String> paths = new ArrayList<String>();
		listResources(TEST_RESOURCES, paths, true);
		List<String> result = new ArrayList<String>();
		for (String path : paths) {
			Matcher m = p.matcher(path);
			if (m.matches()) {
				result.add(path.substring(TEST_RESOURCES.length()));
			}
		}
		if(c != null) {
			Collections.sort(result, c);
		}
		return result;
	}

	
	/**
	 * Unlike normalizeTestResourceName this does not check the index; getAllTests calls the name
	 * variant first, which throws for a path without the prefix.
	 */
	private String normalizeTestResourceUrl(String resource) {
		int index = resource.indexOf(TEST_RESOURCES);
		return baseUrl + resource.substring(index + TEST_RESOURCES.length());
	}

	private String normalizeTestResourceName(String resource) {
		int index = resource.indexOf(TEST_RESOURCES);
		if (index < 0) {
			throw new IllegalStateException("unexpected resource format: " + resource);
		}
		return resource.substring(index + TEST_RESOURCES.length());
	}
	
	/**
	 * Adds to paths every path below path that is not already in it and, when recursive, descends
	 * into each entry ending in "/"; the duplicate check is a linear scan of the list.
	 */
	private void listResources(String path, List<String> paths, boolean recursive) {
		String cacheKey = path + "["+recursive+"]";
		if(this.cache.containsKey(cacheKey)) {
			paths.addAll(this.cache.get(cacheKey));
			return;
		}
		List<String> resPaths = this.locator.listResourcePaths(path);
		for (String resPath : resPaths) {
			if (!paths.contains(resPath)) {
				paths.add(resPath);
				if (recursive && resPath.endsWith("/")) {
					
					/*
					 * Ignore the contents of the themes folder
					 * of a UI library (a folder next to a .library file).
					 */
					boolean ignoreChildren = false;
					if(resPath.endsWith("/themes/")) {
						// E.g. "/resources/sap/m/themes/" is skipped when
						// "/resources/sap/m/.library" exists.
						ignoreChildren = this.locator.findResource(resPath.substring(0, resPath.length()-"themes/".length()) + ".library") != null;
					}
					
					/*
					 * Ignore subdirectories for bundled UI libraries
					 */
					
					if(!ignoreChildren){
						// These folders are compared as literal "/resources/..." strings,
						// independent of the configured resources mapping.
						ignoreChildren = resPath.equals("/resources/sap/ui/richtexteditor/js/") || resPath.equals("/resources/sap/ui/codeeditor/js/") || resPath.equals("/resources/sap/zen/dsh/rt/");
					}
					
					if(!ignoreChildren){
						long millis = System.currentTimeMillis();
						
						/*
						 * Scan the subfolder contents recursively
						 */
						listResources(resPath, paths, true);
						// The time covers the whole subtree, so a slow folder is also counted in
						// each ancestor's time.
						if(LOG_HOTSPOTS && (System.currentTimeMillis() - millis) > 1000){
							LOG.info("!HOTSPOT! > listResources(\""+resPath+"\") TOOK: " + (System.currentTimeMillis() - millis) + "ms");	
						}
					}
				}
			}
		}
		// The stored value is the paths list being filled, including entries added before this
		// call.
		this.cache.put(cacheKey, paths);
	}
	
	/**
	 * Turns a dotted name into a folder, e.g. "sap.m" reads "sap/m/internal/ownership.json" under
	 * the test-resources root as UTF-8; returns null when the name is null or the file is absent.
	 */
	public String getUILibraryOwnership(String libraryName) throws IOException {
		
		InputStream is = null;
		String jsonContent = null;
		
		if( libraryName != null ) {
			
			String libraryPath = libraryName.replace('.',  '/');
			
			Resource resource = locator.findResource( TEST_RESOURCES + libraryPath + "/internal/ownership.json");
			
			if( resource != null ) {
				
				try {
					is = resource.getInputStream();
					
					jsonContent = IOUtils.toString(is, "UTF-8");
					
				} catch (IOException ex) {
					// The read failure is wrapped with the library path; the stream is closed
					// quietly either way.
					throw new IOException("Error in reading JSON file from path: " + libraryPath, ex);
					
				} finally {
					
					IOUtils.closeQuietly(is);
					
				}
			}
		}
		
		return jsonContent;
	}
}
