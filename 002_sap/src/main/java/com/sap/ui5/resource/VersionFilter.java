package com.sap.ui5.resource;

import com.sap.ui5.resource.impl.ServletResourceConfig;
import com.sap.ui5.shared.utils.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter accepting version numbers in the path and diverting requests to the servlet context matching this version.
 * <p>
 * The allowed paths must match the regular expression "/(([0-9]+)(\.([0-9]+)|-next|-prev)?)/(resources|test-resources)/(.*)".
 * Whenever this pattern matches, the request is dispatched to "/resources/..." or "/test-resources/..." of the
 * servlet context with the context path "&lt;contextPath&gt;-&lt;major&gt;.&lt;minor&gt;" of the requested version.
 * If no such context is available, the request is dispatched within the context of this filter.
 * </p>
 * <p>
 * A request with "-next" or "-prev" is dispatched to the version following or preceding the version of this
 * filters context in the list of available versions.
 * </p>
 * <p>
 * The available versions can be specified with the "availableVersions" init parameter of the filter. Example:
 * <pre>
 *   &lt;init-param&gt;
 *      &lt;param-name&gt;availableVersions&lt;/param-name&gt;
 *      &lt;param-value&gt;1.3,1.5,1.7&lt;/param-value&gt;
 *   &lt;/init-param&gt;
 * </pre>
 * The version of this filters context is always contained in the list.
 * </p>
 */
public class VersionFilter implements Filter {

	private static final Logger			LOG					= Logger.getLogger(VersionFilter.class.getName());
	private static final String			AVAILABLE_VERSIONS	= "availableVersions";
	private static final String			SUFFIX_NEXT			= "-next";
	private static final String			SUFFIX_PREV			= "-prev";
	/**
	 * Groups are 1 version ("1.28" or "1-next"), 2 major, 3 suffix, 4 minor, 5 servlet name, 6
	 * rest. For example, "/1.28/resources/sap/a.js" gives 1 = "1.28", 5 = "resources" and 6 =
	 * "sap/a.js". "-next" and "-prev" can only follow a bare major.
	 */
	private static final Pattern		PATH_REGEX			= Pattern.compile("/(([0-9]+)(?:(\\.([0-9]+)|\\-next|\\-prev))?)/(resources|test-resources)/(.*)");
	
	private FilterConfig						filterConfig		= null;
	private ResourceConfig				config				= null;
	
	private Version version;
	private List<String> availableVersions;
	
	/**
	 * Initializes the filter.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		this.filterConfig  =   filterConfig;
		ServletContext context = this.filterConfig.getServletContext();
		this.config = ServletResourceConfig.getInstance(context);
		// The manifest is read only when ui5.properties is missing or unreadable. If the
		// properties file lacks x-sap-ui5-Version, the version stays null and the manifest is not
		// consulted.
		Map<Object,Object> properties = ResourceUtil.loadProperties(context);
		String propVersion = null;
		if (properties != null) {
			propVersion = (String) properties.get("x-sap-ui5-Version");
		} else {
			Manifest manifest = ResourceUtil.loadManifest(context);
			if (manifest != null) propVersion = manifest.getMainAttributes().getValue("x-sap-ui5-Version");
		}
		this.version =  (propVersion != null) ? new Version(propVersion) : null;
		// With no version, availableVersions stays null and doFilter passes every request on to
		// the chain.
		if (this.version != null) {
			// version for context specified. Filter only has effect in this case
			String availableVersions = this.filterConfig.getInitParameter(AVAILABLE_VERSIONS);
			this.availableVersions = new ArrayList<String>();
			if (availableVersions != null) {
				for (String version: availableVersions.split(",")) {
					version = version.trim();
					// Entries are trimmed and duplicates dropped, so "1.3, 1.3,1.5" yields "1.3"
					// and "1.5".
					if (!this.availableVersions.contains(version)) this.availableVersions.add(version);
				}
			}
			// make sure that our own version is always contained
			String version = this.version.getMajor() + "." + this.version.getMinor();
			if (!this.availableVersions.contains(version)) this.availableVersions.add(version);
			// The sort compares versions, so "1.9" comes before "1.10". The -next and -prev lookups
			// follow this order.
			Collections.sort(this.availableVersions, (a, b) -> new Version(a).compareTo(new Version(b)));
		}
	}

	/**
	 * Called when the filter is destroyed.
	 */
	@Override
	public void destroy() {
		this.filterConfig = null;
		this.config = null;
	}

	/**
	 * Filter the requested resources.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// only versioned resource requests are dispatched, everything else is passed to the filter chain
		if (this.version != null && request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			long millis = System.currentTimeMillis();
			
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			HttpServletResponse httpResonse = (HttpServletResponse)response;
			
			String servletPath = httpRequest.getServletPath();
			
			// try to parse the URL
			Matcher m = PATH_REGEX.matcher(servletPath);
			if (m.matches()) {
				Version requestedVersion = new Version(m.group(1));
				String servletName = m.group(5);
				String path = m.group(6);
				
				if (SUFFIX_NEXT.equals(requestedVersion.getSuffix())) {
					// request for -next
					// try to get the version at index +1
					int index = this.availableVersions.indexOf(this.version.getMajor() + "." + this.version.getMinor());
					// When this context's version is last in the list, requestedVersion keeps the
					// value parsed from the path.
					if (index >= 0 && index < this.availableVersions.size() - 1) {
						requestedVersion = new Version(this.availableVersions.get(index+1));
						// now, requestedVersion contains the version to load
					}
				} else if (SUFFIX_PREV.equals(requestedVersion.getSuffix())) {
					// request for -prev
					// try to get the version at index -1
					int index = this.availableVersions.indexOf(this.version.getMajor() + "." + this.version.getMinor());
					// When this context's version is first in the list, requestedVersion keeps the
					// value parsed from the path.
					if (index > 0) {
						requestedVersion = new Version(this.availableVersions.get(index-1));
						// now, requestedVersion contains the version to load
					}
					
				} else if (requestedVersion.getMinor() != -1) {
					// request for major.minor version
					if (!isCrossContextAvailable(requestedVersion)) {
						// no context serves the requested version: try to adjust requestedVersion to a higher minor version if available
						// (only a listed version is moved; an unlisted one is served here)
						int index = this.availableVersions.indexOf(requestedVersion.getMajor() + "." + requestedVersion.getMinor());
						if (index >= 0 && index < this.availableVersions.size() - 1) {
							requestedVersion = new Version(this.availableVersions.get(index + 1));
							// now, requestedVersion contains the version to load
						}						
					}
				}
				
				// determine context
				ServletContext 	context = this.filterConfig.getServletContext();
				ServletContext dispatcherContext = null;
				boolean bFoundTarget = false;
				// A request leaves this context only when its major or minor differs from this
				// context's version and a versioned context exists for it. Everything else is
				// forwarded within this context.
				if (requestedVersion != null 
						&& ((version.getMajor() != requestedVersion.getMajor() || version.getMinor() != requestedVersion.getMinor())
					     && (dispatcherContext = getCrossContext(requestedVersion)) != null)) {
					// if the request points to a different major or minor version than the version loaded by this
					// application and a context for it is available, then dispatch it to this context.
					bFoundTarget = true;
				}
				if (!bFoundTarget) dispatcherContext = context;
				// The version segment is dropped, so "/1.28/resources/sap/a.js" is forwarded as
				// "/resources/sap/a.js".
				RequestDispatcher dispatcher = dispatcherContext.getRequestDispatcher("/" + servletName  + "/" + path);
				dispatcher.forward(httpRequest, httpResonse);
				// Measured after forward returns, so the time includes serving the resource.
				if (this.config.isVerbose() && LOG.isLoggable(Level.INFO)) {
					LOG.info("Version dispatching request \"" + servletPath + "\" to context \"" + dispatcherContext.getContextPath() + "\" took: " + (System.currentTimeMillis() - millis) + "ms");
				}
				// The request has already been forwarded, so the filter chain must not run as
				// well.
				return;
			}
		}
		chain.doFilter(request, response);
	}
	
    /**
     * A minor of -1 (no minor given) becomes 0. With context path "/ui5", version 1.28 gives
     * "/ui5-1.28" and a bare "1" gives "/ui5-1.0".
     */
    private String getContextPath(Version version) {
		ServletContext context = this.filterConfig.getServletContext();
		String contextPath = context.getContextPath();
		
		// construct the contextPath for the requested version
		return String.format("%s-%s.%s", contextPath, version.getMajor(), version.getMinor() > 0 ? version.getMinor() : 0);
    }
    
    private ServletContext getCrossContext(Version version) {
		ServletContext context = this.filterConfig.getServletContext();
		String contextPath = getContextPath(version);
		ServletContext crossContext = context.getContext(contextPath);
		// getContext returns null for unknown or inaccessible paths. A result with an empty
		// context path is the root context and is not accepted as a versioned one.
		if (crossContext != null && !crossContext.getContextPath().isEmpty()) {
			return crossContext;
		}
		return null;
    }
    
    
    private boolean isCrossContextAvailable(Version version) {
		return getCrossContext(version) != null;
    }
	
}
