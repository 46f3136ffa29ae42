package com.sap.ui5.fileupload;

import com.sap.ui5.shared.utils.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Receives files posted as multipart/form-data (its web.xml entry needs a multipart-config),
 * records the name, size and content type of each file in the servlet context for the
 * {@link FileUploadIntrospectorServlet}, and answers the received files as JSON. A POST without a
 * file gets 400.
 */
public class FileUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The context attribute that holds the list of uploaded files. */
	public static final String CTX_ATTR_UPLOADS = FileUploadServlet.class.getName() + ".UPLOADS";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
		String contentType = request.getContentType();
		// getParts needs a multipart body, so any other content type, or none, skips parsing and
		// ends in the 400 below.
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			for (Part part : request.getParts()) {
				// Parts without a submitted file name are plain form fields and are not recorded.
				if (part.getSubmittedFileName() != null) {
					Map<String, Object> upload = new LinkedHashMap<String, Object>();
					upload.put("name", part.getSubmittedFileName());
					upload.put("size", part.getSize());
					upload.put("contentType", part.getContentType());
					received.add(upload);
				}
			}
		}
		// A rejected request records nothing in the shared list.
		if (received.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file was uploaded");
			return;
		}
		List<Map<String, Object>> uploads = getUploads(getServletContext());
		// Locks the list itself, as the introspector does while serializing, so an add and a
		// serialization never overlap.
		synchronized (uploads) {
			uploads.addAll(received);
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(JSONUtils.serialize(received));
	}

	/**
	 * @return the files uploaded in the given context so far
	 */
	@SuppressWarnings("unchecked")
	static synchronized List<Map<String, Object>> getUploads(ServletContext context) {
		// The method is static synchronized, so two first calls cannot each create and store a
		// list. Every caller in a context gets the one stored list.
		List<Map<String, Object>> uploads = (List<Map<String, Object>>) context.getAttribute(CTX_ATTR_UPLOADS);
		if (uploads == null) {
			uploads = new ArrayList<Map<String, Object>>();
			context.setAttribute(CTX_ATTR_UPLOADS, uploads);
		}
		return uploads;
	}
}
