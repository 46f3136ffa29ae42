package com.sap.ui5.resource;

import java.util.List;

import javax.servlet.ServletRequest;

/**
 * The configuration of the resource handling, read from init parameters and system properties.
 */
public interface ResourceConfig {

	/** Every origin is accepted by default. */
	String[] DEFAULT_ACCEPTED_ORIGINS = { "*" };

	/** No port is productive by default. */
	String[] DEFAULT_PRODUCTIVE_PORTS = {};

	/**
	 * The type of server; it decides dev mode and cache usage.
	 */
	enum ServerType {
		Development, Productive
	}

	Any getParameter(String name);

	String getTemplatePath();

	boolean isUseCache();

	long getMaxAge();

	boolean isVerbose();

	boolean isDevMode();

	String[] getAcceptedOrigins();

	String getRemoteLocation();

	boolean isRemoteUseCache();

	boolean isPreferRemoteLocation();

	boolean isUseServerCache();

	long getRemoteCacheBusterMaxAge();

	List<String> getProductivePorts();

	ServerType getServerType();

	String getCustomResourceLocator();

	/**
	 * A request to a local port listed as productive is never in dev mode.
	 */
	boolean isDevMode(ServletRequest request);

	/**
	 * A request to a local port listed as productive always uses the cache.
	 */
	boolean isUseCache(ServletRequest request);

	/**
	 * A configuration value that may be absent.
	 */
	class Any {

		private final String value;

		public Any(String value) {
			this.value = value;
		}

		public boolean isAvailable() {
			return value != null;
		}

		/**
		 * @return the value, or null when it is absent
		 */
		@Override
		public String toString() {
			return value;
		}

		public String toString(String defaultValue) {
			return value != null ? value : defaultValue;
		}

		public boolean toBoolean() {
			return toBoolean(false);
		}

		public boolean toBoolean(boolean defaultValue) {
			// Any present text other than "true", in any case, gives false. Only an absent value
			// falls back to the default.
			return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
		}

		public long toLong(long defaultValue) {
			// A present value that is not a number throws NumberFormatException instead of giving
			// the default.
			return value != null ? Long.parseLong(value.trim()) : defaultValue;
		}

		/**
		 * @return the trimmed entries of a comma-separated list, or the default when the value is absent
		 */
		public String[] toStringArray(String[] defaultValue) {
			return value != null ? value.trim().split("\\s*,\\s*") : defaultValue;
		}
	}
}
