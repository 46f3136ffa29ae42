/*
 * Alias under the old package for the file upload introspector servlet; its only added behavior is
 * a deprecation warning when the container initializes it.
 */
package com.sap.phx.fileupload;

import java.util.logging.Logger;

import javax.servlet.ServletException;

public class FileUploadIntrospectorServlet extends com.sap.ui5.fileupload.FileUploadIntrospectorServlet {
	
	private static final long serialVersionUID = 8445721163016013386L;
	private static final Logger LOG = Logger.getLogger(FileUploadIntrospectorServlet.class.getName());
	
	@Override
	public void init() throws ServletException {
		// Logged on every initialization of this servlet instance, not per request.
		LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \"com.sap.phx.fileupload.FileUploadIntrospectorServlet\" to \"com.sap.ui5.fileupload.FileUploadIntrospectorServlet\"!");
		super.init();
	}

}
