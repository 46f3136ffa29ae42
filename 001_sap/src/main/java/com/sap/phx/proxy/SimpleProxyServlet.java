/*
 * Old-name subclass of the simple proxy servlet that logs a migration hint at initialization and
 * otherwise inherits all request handling.
 */
package com.sap.phx.proxy;

import java.util.logging.Logger;

import javax.servlet.ServletException;

public class SimpleProxyServlet extends com.sap.ui5.proxy.SimpleProxyServlet {

	private static final long serialVersionUID = 8445721163016013386L;
	private static final Logger LOG = Logger.getLogger(SimpleProxyServlet.class.getName());
	
	@Override
	public void init() throws ServletException {
		LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \"com.sap.phx.proxy.SimpleProxyServlet\" to \"com.sap.ui5.proxy.SimpleProxyServlet\"!");
		super.init();
	}
	
}
