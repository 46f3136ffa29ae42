package com.sap.ui5.resource;

import java.util.Arrays;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the <code>Origin</code> of a cross-origin request by the accepted origins of the configuration.
 */
public final class CORSUtil {

  private static final Logger LOG = Logger.getLogger(CORSUtil.class.getName());

  private CORSUtil() {
  }

  /**
   * Adds <code>Access-Control-Allow-Origin</code> when the request has an <code>Origin</code> that is accepted.
   *
   * @param request the HTTP request
   * @param response the HTTP response
   * @param acceptedOrigins the accepted origins: "*", "*" followed by a suffix, or an origin
   * @param path the requested path, for the log
   */
  public static void addAllowOriginHeader(HttpServletRequest request, HttpServletResponse response, String[] acceptedOrigins, String path) {
    String origin = request.getHeader("Origin");
    // A request without Origin gets no header and no log line.
    if (origin != null) {
      boolean accepted = false;
      // A lone "*" entry answers with "*". Otherwise an entry starting with "*" matches any
      // origin ending with the rest, and a bare "*" among other entries matches every origin.
      if ((acceptedOrigins.length == 1) && "*".equals(acceptedOrigins[0])) {
        // Only this lone-"*" configuration replies "*" instead of the request's origin.
        origin = "*";
        accepted = true;
      } else {
        for (String acceptedOrigin : acceptedOrigins) {
          if (acceptedOrigin.startsWith("*")) {
            acceptedOrigin = acceptedOrigin.substring(1);
            if ((acceptedOrigin.length() == 0) || origin.endsWith(acceptedOrigin)) {
              accepted = true;
              break;
            }
          } else if (acceptedOrigin.equals(origin)) {
            accepted = true;
            break;
          }
        }
      }
      if (accepted) {
        String replyOrigin = origin;
        // The literal origin "null" is answered with "*".
        if ("null".equals(origin)) {
          replyOrigin = "*";
        }
        response.addHeader("Access-Control-Allow-Origin", replyOrigin);
        // Every accepted request is logged at info level.
        LOG.info("Origin '" + origin + "' accepted by config " + "(" + Arrays.toString(acceptedOrigins) + ") for " + path);
      } else {
        // A refused origin gets no Allow-Origin header, but the resource is still sent.
        LOG.warning("Origin '" + origin + "' refused by config " + "(" + Arrays.toString(acceptedOrigins) + ") for " + path);
      }
    }
  }
}
