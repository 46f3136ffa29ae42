/*
 * Builds the resource settings for one servlet context from its init parameters and from JVM
 * system properties. getInstance stores a single instance per context as a context attribute. The
 * constructor settles the order of precedence among the server-type, dev-mode and cache settings,
 * then logs a summary when verbose. Most getters return fields fixed at construction. getParameter
 * reads the context again on each call, and the request-taking methods compare the request's local
 * port with the productive port list.
 */
package com.sap.ui5.resource.impl;

import com.sap.ui5.resource.ResourceConfig;
import com.sap.ui5.resource.ResourceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * ResourceConfig implementation using the Servlet infrastructure for resolving configuration parameters
 * or resources.
 */
public class ServletResourceConfig implements ResourceConfig {

	private static final long serialVersionUID = 378751705597198463L;
	private static final Logger      LOG                    = Logger.getLogger(ServletResourceConfig.class.getName());
	
	/**
	 * Source of every init parameter; getParameter reads it on each call.
	 */
	private ServletContext context             = null;
	private String         templatePath        = null;
	private boolean        useCache            = false;
	private long           maxAge              = 0;
	/**
	 * Starts as true; in dev mode it stays true unless the VERBOSE parameter is present.
	 */
	private boolean        verbose             = true;
	private boolean        devMode             = false;
	private String[]       acceptedOrigins;
	private String         remoteLocation;
	private boolean        remoteUseCache;
	private long           remoteCacheBusterMaxAge;
	private boolean						preferRemoteLocation;
	private boolean        useServerCache      = false;
	/**
	 * Port numbers kept as strings and matched against each request's local port. The list is
	 * emptied when the DEV_MODE system property is set.
	 */
	private List<String>   productivePorts;
	/**
	 * Replaced only when the SERVER_TYPE system property is present.
	 */
	private ServerType     serverType          = ServerType.Development;
	private String								customResourceLocator;

	/**
	 * Returns the configuration of the given context, created on first use.
	 * @param context the web app servlet context
	 */
	public static synchronized ServletResourceConfig getInstance(ServletContext context) {
		// The class name is the attribute key. Because the method is static synchronized, two
		// concurrent first calls cannot both create and store an instance.
		ServletResourceConfig config = (ServletResourceConfig) context.getAttribute(ServletResourceConfig.class.getName());
		if (config == null) {
			config = new ServletResourceConfig(context);
			context.setAttribute(ServletResourceConfig.class.getName(), config);
		}
		return config;
	}

	/**
	 * Constructs a ServletResourceConfig
	 * @param context the web app servlet context
	 */
	public ServletResourceConfig(ServletContext context) {
		this.context = context;
		this.templatePath = this.getParameter("com.sap.ui5.resource.TEMPLATE_PATH").toString("/templates/listing.html");
		this.devMode = this.getParameter("com.sap.ui5.resource.DEV_MODE").toBoolean();
		this.maxAge = this.getParameter("com.sap.ui5.resource.MAX_AGE").toLong(604800000L);
		this.acceptedOrigins = this.getParameter("com.sap.ui5.resource.ACCEPTED_ORIGINS").toStringArray(DEFAULT_ACCEPTED_ORIGINS);
		this.remoteLocation = this.getParameter("com.sap.ui5.resource.REMOTE_LOCATION").toString();
		if (this.remoteLocation != null) {
			// Expands placeholders in the configured location: "${BASE}/r" with BASE=h in the
			// environment becomes "h/r".
			this.remoteLocation = ResourceUtil.replacePlaceholders(this.remoteLocation);
		}
		this.remoteUseCache = this.getParameter("com.sap.ui5.resource.REMOTE_USE_CACHE").toBoolean();
		this.preferRemoteLocation = this.getParameter("com.sap.ui5.resource.PREFER_REMOTE_LOCATION").toBoolean();
		this.customResourceLocator = this.getParameter("com.sap.ui5.resource.RESOURCE_LOCATOR").toString();
		
		// server type and productive system
		String[] prodPorts = getSystemProperty("com.sap.ui5.resource.PRODUCTIVE_PORTS").toStringArray(DEFAULT_PRODUCTIVE_PORTS);
		// This list is a fixed-size view of the array.
		this.productivePorts = Arrays.asList(prodPorts);
		// A SERVER_TYPE system property overrides the DEV_MODE init parameter read above.
		// Productive turns dev mode off and caching on; any other type turns dev mode on and
		// caching off.
		if (getSystemProperty("com.sap.ui5.resource.SERVER_TYPE").isAvailable()) {
			// the server type determines dev mode and cache usage
			this.serverType = ServerType.valueOf(getSystemProperty("com.sap.ui5.resource.SERVER_TYPE").toString());
			this.devMode = ServerType.Productive != this.serverType;
			this.useCache = ServerType.Productive == this.serverType;
		}
		if (getSystemProperty("com.sap.ui5.resource.DEV_MODE").isAvailable()) {
			// The DEV_MODE system property outranks both the init parameter and the server type.
			// Clearing the ports makes isDevMode(request) and isUseCache(request) depend on the
			// flags alone.
			this.devMode  = getSystemProperty("com.sap.ui5.resource.DEV_MODE").toBoolean();
			this.productivePorts = Collections.emptyList();
		}
		// With a Productive server type, useCache stays true. Otherwise && binds before ||, so the
		// condition reads (devMode && present) || !devMode. In dev mode without the parameter,
		// useCache keeps its earlier value; outside dev mode the parameter is always read.
		if (ServerType.Productive != this.serverType) {
			if (devMode && getParameter("com.sap.ui5.resource.USE_CACHE").isAvailable() || !devMode) {
				this.useCache = getParameter("com.sap.ui5.resource.USE_CACHE").toBoolean(true);
			}
		}
		// Uses the same precedence as USE_CACHE, so in dev mode without the VERBOSE parameter,
		// verbose stays true.
		if (devMode && getParameter("com.sap.ui5.resource.VERBOSE").isAvailable() || !devMode) {
			this.verbose = getParameter("com.sap.ui5.resource.VERBOSE").toBoolean();
		}
		// serverCache default for productive
		if (!devMode && getParameter("com.sap.ui5.resource.USE_SERVER_CACHE").isAvailable()) {
			this.useServerCache = getParameter("com.sap.ui5.resource.USE_SERVER_CACHE").toBoolean();
		} else this.useServerCache = !this.devMode || ServerType.Productive == this.serverType;
		
		this.remoteCacheBusterMaxAge = this.getParameter("com.sap.ui5.resource.REMOTE_CACHEBUSTER_MAX_AGE").toLong(3600000L);
		
		// The log shows prodPorts as read, even when the DEV_MODE system property has emptied
		// productivePorts.
		if (this.verbose) {
			StringBuffer log = new StringBuffer();
			log.append("ResourceServlet configuration for web application: " + context.getServletContextName() + "\n");
			if (this.devMode) log.append("  - com.sap.ui5.resource.TEMPLATE_PATH: " + this.templatePath + "\n");
			log.append("  - com.sap.ui5.resource.SERVER_TYPE: " + this.serverType + "\n");
			log.append("  - com.sap.ui5.resource.PRODUCTIVE_PORTS: " + Arrays.toString(prodPorts) + "\n");
			log.append("  - com.sap.ui5.resource.ACCEPTED_ORIGINS: " + Arrays.toString(this.acceptedOrigins) + "\n");
			log.append("  - com.sap.ui5.resource.USE_CACHE: " + this.useCache + "\n");
			log.append("  - com.sap.ui5.resource.MAX_AGE: " + this.maxAge + "\n");
			log.append("  - com.sap.ui5.resource.USE_SERVER_CACHE: " + this.useServerCache + "\n");
			log.append("  - com.sap.ui5.resource.REMOTE_LOCATION: " + (this.remoteLocation != null ? this.remoteLocation : "n/a") + "\n");
			log.append("    - http.proxyHost: " + System.getProperty("http.proxyHost", "n/a") + "\n");
			log.append("    - http.proxyPort: " + System.getProperty("http.proxyPort", "n/a") + "\n");
			log.append("    - http.nonProxyHosts: " + System.getProperty("http.nonProxyHosts", "n/a") + "\n");
			log.append("    - https.proxyHost: " + System.getProperty("https.proxyHost", "n/a") + "\n");
			log.append("    - https.proxyPort: " + System.getProperty("https.proxyPort", "n/a") + "\n");
			log.append("    - https.nonProxyHosts: " + System.getProperty("https.nonProxyHosts", "n/a") + "\n");
			log.append("  - com.sap.ui5.resource.REMOTE_CACHEBUSTER_MAX_AGE: " + this.remoteCacheBusterMaxAge + "\n");
			log.append("  - com.sap.ui5.resource.PREFER_REMOTE_LOCATION: " + this.preferRemoteLocation + "\n");
			log.append("  - com.sap.ui5.resource.RESOURCE_LOCATOR: " + this.customResourceLocator + "\n");
			log.append("  - com.sap.ui5.resource.VERBOSE: " + this.verbose);
			LOG.info(log.toString());
		}
		
	}
	
    /**
     * Unlike getParameter, this reads JVM-wide system properties, which are the same for every
     * context.
     */
    private static Any getSystemProperty(final String name) {
        return new Any(System.getProperty(name));
    }

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getParameter(java.lang.String)
	 */
	@Override
    public Any getParameter(final String name) {
        // Not cached: each call reads the current init parameter of the context.
        return new Any(this.context.getInitParameter(name));
    }

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getTemplatePath()
	 */
	@Override
	public String getTemplatePath() 
	{
		return this.templatePath;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isUseCache()
	 */
	@Override
	public boolean isUseCache() {
		return this.useCache;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getMaxAge()
	 */
	@Override
	public long getMaxAge() {
		return this.maxAge;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isVerbose()
	 */
	@Override
	public boolean isVerbose() {
		return this.verbose;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isDevMode()
	 */
	@Override
	public boolean isDevMode() {
		return this.devMode;
	}
	
	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isDevMode(javax.servlet.ServletRequest)
	 */
	@Override
	public boolean isDevMode(ServletRequest request) {
		// Dev mode applies only to requests that did not arrive on a productive port. With ports
		// ["443"], a request on local port 443 returns false.
		return this.devMode && !isProductivePort(request);
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isUseCache(javax.servlet.ServletRequest)
	 */
	@Override
	public boolean isUseCache(ServletRequest request) {
		// A productive port forces caching even when useCache is false.
		return this.useCache || isProductivePort(request);
	}

	private boolean isProductivePort(ServletRequest request) {
		// The comparison uses the port's decimal string, so a configured "0443" would not match
		// port 443.
		return this.productivePorts.contains(Integer.toString(request.getLocalPort()));
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getAcceptedOrigins()
	 */
	@Override
	public String[] getAcceptedOrigins() {
		return this.acceptedOrigins;
	}
	
	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getRemoteLocation()
	 */
	@Override
	public String getRemoteLocation() {
		return this.remoteLocation;
	}


	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isRemoteUseCache()
	 */
	@Override
	public boolean isRemoteUseCache() {
		return this.remoteUseCache;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isPreferRemoteLocation()
	 */
	@Override
	public boolean isPreferRemoteLocation() {
		return this.preferRemoteLocation;
	}
	
	/*
	 * @see com.sap.ui5.resource.ResourceConfig#isUseServerCache()
	 */
	@Override
	public boolean isUseServerCache() {
		return this.useServerCache;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getRemoteCacheBusterMaxAge()
	 */
	@Override
	public long getRemoteCacheBusterMaxAge() {
		return this.remoteCacheBusterMaxAge;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getProductivePorts()
	 */
	@Override
	public List<String> getProductivePorts() {
		// Either a fixed-size list or an empty immutable list, so a caller that adds to it gets
		// UnsupportedOperationException.
		return productivePorts;
	}

	/**
	 * @see com.sap.ui5.resource.ResourceConfig#getServerType()
	 */
	@Override
	public ServerType getServerType() {
		return serverType;
	}

	/*
	 * @see com.sap.ui5.resource.ResourceConfig#getCustomResourceLocator()
	 */
	@Override
	public String getCustomResourceLocator() {
		return this.customResourceLocator;
	}

}
