/*
 * Answers a GET with the upload records that FileUploadServlet keeps in the servlet context,
 * serialized as JSON. It reads the same list object that getUploads creates on first use and
 * shares with the upload servlet.
 */
package com.sap.ui5.fileupload;

import com.sap.ui5.shared.utils.JSONUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the files that the {@link FileUploadServlet} of this web application received, as JSON.
 */
public class FileUploadIntrospectorServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		List<Map<String, Object>> uploads = FileUploadServlet.getUploads(getServletContext());
		String json;
		// The upload servlet appends under this same lock, so serializing here never sees the list
		// changing halfway.
		synchronized (uploads) {
			json = JSONUtils.serialize(uploads);
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json);
	}
}
