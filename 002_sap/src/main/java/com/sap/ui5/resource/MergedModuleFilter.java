/*
 * Intercepts requests under the "/resources" servlet path that ask for merged JavaScript, merged
 * theme CSS or merged theme-parameter JSON, and stores an overlay Resource describing how to
 * produce that content as a request attribute before passing the request down the chain. doFilter
 * matches the path and picks at most one handler. Each handler reads its query parameters ("d",
 * "m", "b" for JavaScript; "l", "t" for themes) and resolves the inputs, setting the overlay only
 * when every input was found. The inner resource classes produce their bytes only in pipe,
 * concatenating their inputs in insertion order. init must run first, since it creates the module
 * folder and keeps the config that the JavaScript handler uses.
 */
package com.sap.ui5.resource;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.UI5ClientConstants;
import com.sap.ui5.shared.utils.modules.CSSMergedModuleBuilder;
import com.sap.ui5.shared.utils.modules.JSMergedModuleBuilder;
import com.sap.ui5.shared.utils.modules.JSModuleDefinition;
import com.sap.ui5.shared.utils.modules.JSModuleSectionDefinition;
import com.sap.ui5.shared.utils.modules.ModuleDefinitionReader;
import com.sap.ui5.shared.utils.modules.ModuleName;
import com.sap.ui5.shared.utils.modules.ModuleNameMatcher;
import com.sap.ui5.shared.utils.modules.ModulePool;
import com.sap.ui5.shared.utils.modules.ModuleSectionType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A {@link Filter} that checks each request for
 * the creation of a merged module file. It affects all files below /sap-ui-merged/.
 */
public class MergedModuleFilter implements Filter {

	private static final Logger LOG = Logger.getLogger(MergedModuleFilter.class.getName());

	private static final Trace TRACE = Trace.getInstance(LOG);

	/**
	 * Group 1 is the optional "-dbg" suffix, which becomes debugMode; for example
	 * "/sap-ui-merged-dbg.js" yields debugMode true.
	 */
	private static final Pattern MERGED_JS_URL = Pattern.compile("/sap-ui-merged(-dbg)?\\.js");
	/**
	 * Group 1 is the theme, group 2 the RTL flag and group 3 the debug flag;
	 * "/sap-ui-merged/themes/base/library-RTL.css" gives theme "base", rtl true, debug false.
	 */
	private static final Pattern MERGED_CSS_URL = Pattern.compile("/sap-ui-merged/themes/([^/]+)/library(-RTL)?(-dbg)?\\.css");
	/**
	 * Same theme and RTL groups as the CSS pattern, but there is no debug variant for parameter
	 * files.
	 */
	private static final Pattern MERGED_JSON_URL = Pattern.compile("/sap-ui-merged/themes/([^/]+)/library-parameters(-RTL)?\\.json");

	/**
	 * Set in init and cleared in destroy; handleJavascriptModule reads it to reach the servlet
	 * context.
	 */
	private FilterConfig config = null;

	/**
	 * Temp-dir folder ".UI5Modules" that the file URLs of the merged resources point into.
	 */
	private File moduleFolder;

	// -- Init and destroy

	@Override
	public void init(FilterConfig config) throws ServletException {
		LOG.info("Filter initialized");
		this.config = config;

		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		moduleFolder = new File(tempDir, ".UI5Modules");
		// Creates missing parent folders too; the result is ignored, so an already existing folder
		// is fine.
		moduleFolder.mkdirs();
	}

	@Override
	public void destroy() {
		this.config = null;
	}

	@Override
	public void doFilter(final ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// check / adjust for the typical "resources" servlet path - others are not supported
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Only requests with servlet path "/resources" and non-null path info are examined; all
		// other requests pass through unchanged.
		if ("/resources".equals(httpRequest.getServletPath()) && httpRequest.getPathInfo() != null) {
			request.setAttribute(ResourceServlet.REQ_ATTR_PATH, httpRequest.getPathInfo());

			CacheBusterUtil.handleDynamicCacheBusterRequest(httpRequest,
					(HttpServletResponse) response);

			// Reads back the attribute just set above rather than getPathInfo(), so the
			// matching below sees whatever path the cache buster handler may have left in it.
			final String pathInfo = (String) request.getAttribute(ResourceServlet.REQ_ATTR_PATH);
			// Patterns are tried in a fixed order: merged JS, merged CSS, "/sap-ui-core" with an
			// "m" parameter, then JSON. At most one handler runs.
			Matcher m = MERGED_JS_URL.matcher(pathInfo);
			if (m.matches()) {
				handleJavascriptModule(httpRequest, m.group(1) != null, false);
			} else {
				m = MERGED_CSS_URL.matcher(pathInfo);
				if (m.matches()) {
					handleCSSModule(httpRequest, m.group(1), m.group(2) != null, m.group(3) != null);
				} else if ("/sap-ui-core".equals(pathInfo) && httpRequest.getParameter("m") != null) {
					// A core request with a module list is served as a bootable, non-debug merged
					// module, unless the "b" parameter overrides bootable.
					handleJavascriptModule(httpRequest, false, true);
				} else {
					m = MERGED_JSON_URL.matcher(pathInfo);
					if (m.matches()) {
						handleJSONModule(httpRequest, m.group(1), m.group(2) != null);
					}
				}
			}
		}

		// pass on the request in any case.
		chain.doFilter(request, response);
	}

	/**
	 * Takes the module definition from the XML file named by "d" if it exists, otherwise builds
	 * one from the "m" list. Runtime and I/O errors are logged and swallowed, so on failure the
	 * request simply continues without an overlay.
	 */
	private void handleJavascriptModule(HttpServletRequest request, boolean debugMode,
			boolean bootable) {
		Resource resource = null;

		try {
			JSModuleDefinition module = null;
			String moduleDefPath = request.getParameter("d");
			String moduleList = request.getParameter("m");
			String bootableStr = request.getParameter("b");
			// A present "b" always replaces the caller's value: "1", or "x", "y" or "true" in any
			// case, means true; any other value means false, even for "/sap-ui-core".
			if (bootableStr != null) {
				bootable = "1".equals(bootableStr) || "x".equalsIgnoreCase(bootableStr)
						|| "y".equalsIgnoreCase(bootableStr) || "true".equalsIgnoreCase(bootableStr);
			}
			// Dots become slashes, so d=my.app.all is looked up as "/resources/my/app/all.xml"; an
			// empty "d" counts as absent.
			if (moduleDefPath != null && !moduleDefPath.isEmpty()) {
				LOG.info("resources/" + moduleDefPath.replace(".", "/") + ".xml");
				URL moduleDefURL = config.getServletContext().getResource(
						"/resources/" + moduleDefPath.replace(".", "/") + ".xml");
				LOG.info(String.valueOf(moduleDefURL));
				if (moduleDefURL != null) {
					module = (JSModuleDefinition) ModuleDefinitionReader.read(moduleDefURL);
				}
			}
			// The "m" list is used only when "d" yielded no definition, for example because
			// getResource returned null.
			if (module == null && moduleList != null && !moduleList.isEmpty()) {
				module = new JSModuleDefinition();
				module.setName(ModuleName.valueOf("untitled.js"));

				// For bootable modules a raw section with the jQuery global module is created
				// first, before the preload section.
				if (bootable) {
					JSModuleSectionDefinition section = module
							.createSection(ModuleSectionType.Raw);
					section.addModule(UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL);
					section.setResolve(true);
					section.setRenderer(true);
				}

				// The modules parsed from "m" go into a preload-as-function section named
				// "sap.ui.core.library-preload", with resolve and renderer enabled.
				JSModuleSectionDefinition section = module
						.createSection(ModuleSectionType.PreloadAsFunction);
				section.setSectionName("sap.ui.core.library-preload");
				for (ModuleNameMatcher include : ModuleDefinitionReader.parseModuleList(moduleList)) {
					section.addModule(include);
				}
				section.setResolve(true);
				section.setRenderer(true);

				// The core require section is created last, with resolve and renderer turned off.
				if (bootable) {
					section = module.createSection(ModuleSectionType.Require);
					section.addModule(UI5ClientConstants.MODULE__SAP_UI_CORE_CORE);
					section.setResolve(false);
					section.setRenderer(false);
				}
			}

			if (module != null) {
				// Each request gets a fresh builder and a fresh module pool built from the context
				// class loader.
				JSMergedModuleBuilder builder = new JSMergedModuleBuilder(TRACE);
				builder.setDebugMode(debugMode);
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				final ModulePool pool = ModulePool.createInstance(cl, TRACE);
				builder.setPool(pool);
				// buffer is false, so nothing is written to moduleFolder here; the module is built
				// when pipe is called.
				resource = new MergedResource(request.getRequestURI(), new File(moduleFolder,
						module.getName().getPath()).toURI().toURL(), builder, module, false);
			}
		} catch (RuntimeException e) {
			LOG.log(Level.SEVERE, "error", e);
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "error", e);
		}
		if (resource != null) {
			request.setAttribute(ResourceServlet.REQ_ATTR_RESOURCE_OVERLAY, resource);
		}
	}

	/**
	 * The theme from the URL is replaced by "t" when present. A theme that fails isThemeName
	 * becomes null, and then no overlay is set.
	 */
	private void handleCSSModule(HttpServletRequest request, String theme, boolean rtl,
			boolean debugMode) {
		Resource resource = null;

		String libraries = request.getParameter("l");
		String themeParam = request.getParameter("t");
		if (themeParam != null) {
			theme = themeParam;
		}
		if (!isThemeName(theme)) {
			theme = null;
		}

		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (libraries != null && theme != null) {
				// LinkedHashMap keeps the libraries in request order for output; a library listed
				// twice maps to the same URL and stays at its first position.
				Map<URL, String> urls = new LinkedHashMap<URL, String>();
				for (String lib : libraries.split(",")) {
					// Lookup order per library, e.g. lib sap.m, theme foo, debug:
					// sap/m/themes/foo/library-dbg.css, then foo/library.css, then
					// base/library-dbg.css, then base/library.css.
					URL url = cl.getResource("META-INF/resources/" + lib.replace(".", "/")
							+ "/themes/" + theme + "/library" + (rtl ? "-RTL" : "")
							+ (debugMode ? "-dbg" : "") + ".css");
					/* check whether there is a non-debug resource with relative paths */
					if (url == null && debugMode) {
						url = cl.getResource("META-INF/resources/" + lib.replace(".", "/")
								+ "/themes/" + theme + "/library" + (rtl ? "-RTL" : "") + ".css");
					}
					/* in case of non-base themes check for the base theme resource */
					if (url == null && !"base".equals(theme)) {
						url = cl.getResource("META-INF/resources/" + lib.replace(".", "/")
								+ "/themes/" + "base" + "/library" + (rtl ? "-RTL" : "")
								+ (debugMode ? "-dbg" : "") + ".css");
						/* if in debug mode, also check whether there's a standard CSS file */
						if (url == null && debugMode) {
							url = cl.getResource("META-INF/resources/" + lib.replace(".", "/")
									+ "/themes/" + "base" + "/library" + (rtl ? "-RTL" : "")
									+ ".css");
						}
					}
					// One unresolved library aborts the whole merge, even if earlier libraries
					// were found.
					if (url == null) {
						/* abort */
						return;
					}
					// The prefix always names the requested theme, even when the base file was
					// used, e.g. "../../../sap/m/themes/foo/".
					urls.put(url,
							"../../../" + lib.replace(".", "/") + "/themes/" + theme + "/");
				}
				resource = new MergedCSSResource(request.getRequestURI(), new File(moduleFolder,
						"unnamed.css").toURI().toURL(), urls);
			}
		} catch (RuntimeException e) {
			LOG.severe(e.toString());
		} catch (IOException e) {
			LOG.severe(e.toString());
		}
		if (resource != null) {
			request.setAttribute(ResourceServlet.REQ_ATTR_RESOURCE_OVERLAY, resource);
		}
	}

	/**
	 * Mirrors handleCSSModule without debug variants; each URL maps to its library name instead of
	 * a path prefix.
	 */
	private void handleJSONModule(HttpServletRequest request, String theme, boolean rtl) {
		Resource resource = null;

		String libraries = request.getParameter("l");
		String themeParam = request.getParameter("t");
		if (themeParam != null) {
			theme = themeParam;
		}
		if (!isThemeName(theme)) {
			theme = null;
		}

		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (libraries != null && theme != null) {
				Map<URL, String> urls = new LinkedHashMap<URL, String>();
				for (String lib : libraries.split(",")) {
					URL url = cl.getResource("META-INF/resources/" + lib.replace(".", "/")
							+ "/themes/" + theme + "/library-parameters" + (rtl ? "-RTL" : "")
							+ ".json");
					/* in case of non-base themes check for the base theme resource */
					if (url == null && !"base".equals(theme)) {
						url = cl.getResource("META-INF/resources/" + lib.replace(".", "/")
								+ "/themes/" + "base" + "/library-parameters" + (rtl ? "-RTL" : "")
								+ ".json");
					}
					LOG.fine("found for lib " + lib + ":" + url);
					// One missing library returns without setting an overlay.
					if (url == null) {
						/* abort */
						return;
					}
					urls.put(url, lib);
				}
				resource = new MergedJSONResource(request.getRequestURI(), new File(moduleFolder,
						"unnamed.json").toURI().toURL(), urls);
			}
		} catch (RuntimeException e) {
			LOG.severe(e.toString());
		} catch (IOException e) {
			LOG.severe(e.toString());
		}
		if (resource != null) {
			request.setAttribute(ResourceServlet.REQ_ATTR_RESOURCE_OVERLAY, resource);
		}
	}

	/**
	 * Rejects null, any slash or backslash, "." and "..", so the theme stays a single segment of
	 * the class-loader path.
	 */
	private static boolean isThemeName(String theme) {
		return theme != null && theme.indexOf('/') < 0 && theme.indexOf('\\') < 0
				&& !".".equals(theme) && !"..".equals(theme);
	}

	/**
	 * Serves generated JavaScript: the builder and definition are kept and the module is rebuilt
	 * on every pipe call.
	 */
	class MergedResource extends Resource {

		private final JSMergedModuleBuilder builder;
		private final JSModuleDefinition module;

		public MergedResource(String path, URL url, JSMergedModuleBuilder builder,
				JSModuleDefinition module, boolean buffer) {
			super(path, url);

			this.builder = builder;
			this.module = module;

			this.setProperty("millis", "0");
			this.setLastModified(System.currentTimeMillis());
			this.setContentType("text/javascript");
			this.setContentLength(-1);

			// When buffer is true the module is written into moduleFolder at construction, with
			// IOException rethrown unchecked; this handler passes false.
			if (buffer) {
				try {
					builder.createModule(moduleFolder, null, module);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Content is available only through pipe.
			throw new UnsupportedOperationException();
		}

		@Override
		public void pipe(OutputStream os) throws IOException {
			builder.createModule(os, module, false);
		}
	}

	class MergedCSSResource extends Resource {

		private final Map<URL, String> urls;

		public MergedCSSResource(String path, URL url, Map<URL, String> urls) {
			super(path, url);

			this.urls = urls;

			this.setProperty("millis", "0");
			this.setLastModified(System.currentTimeMillis());
			this.setContentType("text/css");
			this.setContentLength(-1);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void pipe(OutputStream os) throws IOException {

			// Each stylesheet is read fully as UTF-8, its relative url(...) references are
			// prefixed with the library's theme path, and it is written in map order.
			for (Map.Entry<URL, String> entry : urls.entrySet()) {

				String s = IOUtils.readStreamUTF8(entry.getKey().openStream(), true).toString();

				// prefix relative url(...) references with the library's theme path
				s = CSSMergedModuleBuilder.prefixRelativeUrls(s, entry.getValue());

				// A new writer per entry is flushed but not closed, so os stays open for the next
				// stylesheet.
				Writer w = IOUtils.createStreamWriter(os, "UTF-8", 0);
				w.write(s);
				w.flush();
			}
		}
	}

	class MergedJSONResource extends Resource {

		private final Map<URL, String> urls;

		public MergedJSONResource(String path, URL url, Map<URL, String> urls) {
			super(path, url);

			this.urls = urls;

			this.setProperty("millis", "0");
			this.setLastModified(System.currentTimeMillis());
			this.setContentType("text/json");
			this.setContentLength(-1);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void pipe(OutputStream os) throws IOException {

			// Produces a JSON array of each file's raw content in map order; two libraries give
			// "[A,B]" and an empty map gives "[]".
			os.write('[');

			boolean first = true;
			for (Map.Entry<URL, String> entry : urls.entrySet()) {

				// The comma goes before every entry except the first, so no trailing separator is
				// written.
				if (!first) {
					os.write(',');
				}

				IOUtils.copy(entry.getKey().openStream(), os);
				os.flush();
				first = false;
			}

			os.write(']');
		}
	}
}
