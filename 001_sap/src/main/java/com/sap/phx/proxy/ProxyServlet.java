/*
 * Deprecated alias of the proxy servlet shown below; requests go through the parent's dispatch
 * logic unchanged, and only initialization adds a warning.
 */
package com.sap.phx.proxy;

import java.util.logging.Logger;

import javax.servlet.ServletException;

public class ProxyServlet extends com.sap.ui5.proxy.ProxyServlet {

	private static final long serialVersionUID = 8445721163016013386L;
	private static final Logger LOG = Logger.getLogger(ProxyServlet.class.getName());
	
	/**
	 * Reached through the parent's init(ServletConfig), whose call to
	 * GenericServlet.init(ServletConfig) invokes this method.
	 */
	@Override
	public void init() throws ServletException {
		LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \"com.sap.phx.proxy.ProxyServlet\" to \"com.sap.ui5.proxy.ProxyServlet\"!");
		super.init();
	}
	
}
