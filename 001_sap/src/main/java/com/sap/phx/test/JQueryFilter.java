/*
 * Filter under the old package name: it logs a deprecation warning when the container initializes
 * it, then passes the filter configuration to the parent.
 */
package com.sap.phx.test;

import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class JQueryFilter extends com.sap.ui5.test.JQueryFilter {

	private static final Logger LOG = Logger.getLogger(JQueryFilter.class.getName());
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \"com.sap.phx.test.JQueryFilter\" to \"com.sap.ui5.test.JQueryFilter\"!");
		super.init(config);
	}
	
}
