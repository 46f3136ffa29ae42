package com.sap.ui5.util;

import com.sap.ui5.resource.ResourceUtil;

import javax.servlet.ServletContext;

/**
 * Helpers for servlets of a web application.
 */
public final class ServletHelper {

	private ServletHelper() {
	}

	/**
	 * @return the URL prefix of the test resources, e.g. "/app/test-resources/"
	 */
	public static String getTestResourcesBaseUrl(ServletContext context) {
		// Context path "/app" with the mapping "test-resources" gives "/app/test-resources/".
		return context.getContextPath() + "/"
				+ ResourceUtil.getInstance().getResourceMapping().get(ResourceUtil.TYPE_TEST_RESOURCES) + "/";
	}
}
