/*
 * Keeps web.xml entries that use the old upload servlet name working: the parent does the uploads,
 * and initialization first logs which class to switch to.
 */
package com.sap.phx.fileupload;

import java.util.logging.Logger;

import javax.servlet.ServletException;

public class FileUploadServlet extends com.sap.ui5.fileupload.FileUploadServlet {

	private static final long serialVersionUID = 8445721163016013386L;
	private static final Logger LOG = Logger.getLogger(FileUploadServlet.class.getName());
	
	@Override
	public void init() throws ServletException {
		LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \"com.sap.phx.fileupload.FileUploadServlet\" to \"com.sap.ui5.fileupload.FileUploadServlet\"!");
		super.init();
	}

}
