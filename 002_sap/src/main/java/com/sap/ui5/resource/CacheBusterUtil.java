package com.sap.ui5.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the cache buster path prefix <code>/~&lt;timestamp&gt;~/</code> of resource requests.
 */
public final class CacheBusterUtil {

  private CacheBusterUtil() {
  }

  /**
   * Strips a leading <code>/~&lt;timestamp&gt;~/</code> from the path in the request attribute
   * {@link ResourceServlet#REQ_ATTR_PATH} and marks the request with
   * {@link ResourceServlet#REQ_ATTR_CACHEBUSTER_REQUEST}; other paths stay as they are.
   */
  public static void handleDynamicCacheBusterRequest(HttpServletRequest request, HttpServletResponse response) {
    // The caller must have stored the path in this attribute; without it nothing changes.
    String pathInfo = (String) request.getAttribute(ResourceServlet.REQ_ATTR_PATH);
    if (pathInfo != null) {
      // Matches a timestamp of digits, '-' or '.' between tildes. "/~1234234234~/sap-ui-core.js"
      // yields group "sap-ui-core.js", and "/~1~/" yields "".
      Matcher cbMatcher = Pattern.compile("/~[0-9-.]+~/(.*)?").matcher(pathInfo);
      // The whole path must match, so "/~1~" without the trailing slash, or a prefix further in,
      // stays as it is.
      if (cbMatcher.matches()) {
        // cachebuster path detected - remove this path and setting the attribute to 'true'
        pathInfo = "/" + cbMatcher.group(1);
        request.setAttribute(ResourceServlet.REQ_ATTR_PATH, pathInfo);
        // Set only on a match; other requests keep whatever attribute they had.
        request.setAttribute(ResourceServlet.REQ_ATTR_CACHEBUSTER_REQUEST, Boolean.TRUE);
      }
    }
  }
}
