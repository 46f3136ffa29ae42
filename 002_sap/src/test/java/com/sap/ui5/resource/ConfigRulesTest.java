/*
 * Builds configurations from a fake servlet context with a mutable init parameter map, together
 * with system properties. It checks the defaults, that one context keeps one instance, and how
 * DEV_MODE, USE_CACHE, SERVER_TYPE and PRODUCTIVE_PORTS interact, including per-request answers
 * keyed on the local port.
 */
package com.sap.ui5.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.ui5.resource.impl.ServletResourceConfig;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the configuration: defaults, dev mode, server type and productive ports.
 */
public class ConfigRulesTest {

	static final String PREFIX = "com.sap.ui5.resource.";

	final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * System properties are global to the JVM, so each test's settings are removed to keep them
	 * from leaking into other tests.
	 */
	@After
	public void clearSystemProperties() {
		System.clearProperty(PREFIX + "SERVER_TYPE");
		System.clearProperty(PREFIX + "DEV_MODE");
		System.clearProperty(PREFIX + "PRODUCTIVE_PORTS");
	}

	/**
	 * Each call builds a new fake context, so the new configuration reads the parameters as they
	 * are now; the same context always returns the same instance.
	 */
	ResourceConfig config() {
		return ServletResourceConfig.getInstance(Fakes.context(new File("."), parameters));
	}

	static boolean devMode(ResourceConfig config, int port) {
		return config.isDevMode(Fakes.request(Collections.<String, String>emptyMap(), port));
	}

	static boolean useCache(ResourceConfig config, int port) {
		return config.isUseCache(Fakes.request(Collections.<String, String>emptyMap(), port));
	}

	@Test
	public void defaultsAreProductiveAndOneConfigServesAContext() {
		ServletContext context = Fakes.context(new File("."), parameters);
		ResourceConfig config = ServletResourceConfig.getInstance(context);

		assertSame(config, ServletResourceConfig.getInstance(context));
		assertFalse(config.isDevMode());
		assertTrue(config.isUseCache());
		assertTrue(config.isUseServerCache());
		// 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days.
		assertEquals(604800000L, config.getMaxAge());
		assertArrayEquals(new String[] { "*" }, config.getAcceptedOrigins());
		assertEquals("/templates/listing.html", config.getTemplatePath());
		assertEquals(ResourceConfig.ServerType.Development, config.getServerType());
	}

	@Test
	public void devModeParameterTurnsCachesOffUnlessAsked() {
		parameters.put(PREFIX + "DEV_MODE", "true");
		parameters.put(PREFIX + "ACCEPTED_ORIGINS", "https://a, *.b");
		ResourceConfig config = config();
		assertTrue(devMode(config, 8080));
		assertFalse(useCache(config, 8080));
		assertFalse(config.isUseServerCache());
		assertArrayEquals(new String[] { "https://a", "*.b" }, config.getAcceptedOrigins());

		// The second config() call sees the added USE_CACHE, which turns the cache back on despite
		// dev mode.
		parameters.put(PREFIX + "USE_CACHE", "true");
		assertTrue(config().isUseCache());
	}

	@Test
	public void productiveServerTypeOverridesParameters() {
		// Set as a system property, the server type wins over the DEV_MODE and USE_CACHE init
		// parameters.
		System.setProperty(PREFIX + "SERVER_TYPE", "Productive");
		parameters.put(PREFIX + "DEV_MODE", "true");
		parameters.put(PREFIX + "USE_CACHE", "false");
		ResourceConfig config = config();

		assertFalse(config.isDevMode());
		assertTrue(config.isUseCache());
		assertTrue(config.isUseServerCache());
	}

	@Test
	public void productivePortsAreNeverInDevModeUnlessDevModeIsForced() {
		System.setProperty(PREFIX + "PRODUCTIVE_PORTS", "8443, 9443");
		parameters.put(PREFIX + "DEV_MODE", "true");
		ResourceConfig config = config();
		// Port 9443 is listed, so that request is productive even though DEV_MODE is set; 8080 is
		// not listed and keeps dev mode.
		assertFalse(devMode(config, 9443));
		assertTrue(useCache(config, 9443));
		assertTrue(devMode(config, 8080));
		assertFalse(useCache(config, 8080));

		// DEV_MODE given as a system property is expected to hold even for a request on a
		// productive port.
		System.setProperty(PREFIX + "DEV_MODE", "true");
		assertTrue(devMode(config(), 9443));
	}
}
