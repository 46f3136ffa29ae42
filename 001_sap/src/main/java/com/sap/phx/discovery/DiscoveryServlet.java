/*
 * Old-name servlet that behaves exactly as its parent but warns at startup to update web.xml.
 */
package com.sap.phx.discovery;

import java.util.logging.Logger;

import javax.servlet.ServletException;

public class DiscoveryServlet extends com.sap.ui5.discovery.DiscoveryServlet {

	private static final long serialVersionUID = 8445721163016013386L;
	private static final Logger LOG = Logger.getLogger(DiscoveryServlet.class.getName());

	@Override
	public void init() throws ServletException {
		// Warns before delegating, so the hint is logged even if the parent's init throws.
		LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \"com.sap.phx.discovery.DiscoveryServlet\" to \"com.sap.ui5.discovery.DiscoveryServlet\"!");
		super.init();
	}
	
}
