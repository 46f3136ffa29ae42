/*
 * Serves resource and test-resource files over HTTP GET. Each request gets one of these replies: a
 * cachebuster reply, a testsuite redirect, a merged bootstrap overlay, a single file, or a
 * directory listing. doGet stores the path info in a request attribute and runs the handlers in a
 * fixed order; the first one that returns true ends the request, and otherwise the path decides
 * between a file and a listing. The handlers share state through request attributes (path, overlay
 * resource, cachebuster flag) and through the cachebuster timestamp that init stores in the
 * servlet context. init must run before any request, because config, locator and template are only
 * created there.
 */
package com.sap.ui5.resource;

import com.sap.ui5.resource.impl.ServletResource;
import com.sap.ui5.resource.impl.ServletResourceConfig;
import com.sap.ui5.resource.util.ResourceComparator;
import com.sap.ui5.resource.util.XSSEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@link ResourceServlet} serves the <code>resources</code> and <code>test-resources</code> requested by the
 * SAPUI5 runtime.
 * <p>
 * Besides plain resource files it handles cachebuster requests, the testsuite redirect and, in dev mode, directory
 * listings.
 */
public class ResourceServlet extends HttpServlet {

  /**
   * Resources can be overlayed on-the-fly.
   * Only use this if you really know what you are doing.
   * The attribute contains a Resource object as found during the handling of the request.
   */
  public static final String REQ_ATTR_RESOURCE_OVERLAY = ResourceServlet.class.getName() + ".OVERLAY";

  /**
   * The request attribute to mark the request as a cachebuster request.
   */
  public static final String REQ_ATTR_CACHEBUSTER_REQUEST = ResourceServlet.class.getName() + ".CACHEBUSTER";
  
  /**
   * The request attribute to pass the path to the resource servlet.
   */
  public static final String REQ_ATTR_PATH = ResourceServlet.class.getName() + ".PATH";
  
  /**
   * The context attribute to store the cachebuster timestamp.
   */
  public static final String CTX_ATTR_CACHEBUSTER_TIMESTAMP = ResourceServlet.class.getName() + ".CACHEBUSTER_TIMESTAMP";
  
  /** The serial version UID. */
  private static final long serialVersionUID = -2721387829166070732L;

  /** The service logger. */
  private static final Logger LOG = Logger.getLogger(ResourceServlet.class.getName());

  /** The resource locator. */
  private ResourceLocator locator = null;

  /** The listing template. */
  private Template template = null;

  /** The resource configuration. */
  private ResourceConfig config = null;

  /**
   * Initializes the service and it's dependencies.
   */
  public void init() throws ServletException {
    ServletContext context = getServletContext();
    // The config and locator come from the servlet context, so every request handler below depends
    // on this setup having completed.
    config = ServletResourceConfig.getInstance(context);
    locator = ResourceLocatorFactory.createResourceLocator(context);
    // The template is built from the locator, so the locator has to exist before this line runs.
    template = new Template(locator, config.getTemplatePath());
    
    /*
     * Setup the cachebuster timestamp.
     * The timestamp is read from the build timestamp in MANIFEST.MF,
     * falling back to the current time if it is not available.
     */
    String timestamp = (String) getServletContext().getAttribute(CTX_ATTR_CACHEBUSTER_TIMESTAMP);
    // The timestamp lives in the servlet context, so only the first init in the context computes
    // it; any later init reuses the stored value and every cachebuster reply in the context shows
    // the same value.
    if (timestamp == null) {
      // The current time is the default, and a usable manifest value replaces it.
      timestamp = Long.toString(System.currentTimeMillis());
      InputStream is = null;
      try {
        Properties prop = new Properties();
        is = context.getResourceAsStream("/META-INF/MANIFEST.MF");
        if (is != null) {
          prop.load(is);
          // The first key is tried first and the second only when the first is absent; an empty
          // value is treated the same as a missing one.
          String value = prop.getProperty("x-sap-ui5-BuildTimestamp");
          if (value == null) {
            value = prop.getProperty("x-sap-ui-BuildTimestamp");
          }
          
          if (value != null && !value.isEmpty()) {
            timestamp = value;
          } else {
            LOG.warning("Could not find property \"x-sap-ui5-BuildTimestamp\" in MANIFEST.MF! Using System.currentTimeMillis as cachebuster timestamp.");
          }
        } else {
          // A missing manifest is turned into an IOException so that it ends up in the same catch
          // block and warning as a failed read.
          throw new IOException("MANIFEST.MF not found!");
        }
      } catch (IOException ex) {
        LOG.warning("MANIFEST.MF could not be found! Using System.currentTimeMillis as cachebuster timestamp.");
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            LOG.warning("Cannot close /META-INF/MANIFEST.MF: " + e.getMessage());
          }
        }
      }
      // The value is stored even when it is the time fallback, so the cachebuster replies always
      // have a timestamp to print.
      getServletContext().setAttribute(CTX_ATTR_CACHEBUSTER_TIMESTAMP, timestamp);
    }
  }

  /**
   * Destroys all local variables.
   */
  public void destroy() {
    template = null;
    locator = null;
    config = null;
  }

  /**
   * Processes the GET request.<br>
   * File requests are served by {@link #serveResource(HttpServletRequest, HttpServletResponse, String)}; other
   * requests are passed to {@link #serveListing(HttpServletRequest, HttpServletResponse, String)} in dev mode.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
          IOException {

    String urlPath = request.getServletPath();
    // An unexpected servlet path is only logged; the request is still processed as normal.
    if (!("/resources".equals(urlPath)) && !("/test-resources".equals(urlPath))) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Bad request: " + request.getServletPath() + " (do not queue non SAPUI5 resources/test-resources over ResourceServlet)");
      }
    }
    
    // The path goes through a request attribute rather than direct getPathInfo calls, so a handler
    // that changes the attribute affects the handlers after it and the final path built below.
    request.setAttribute(REQ_ATTR_PATH, request.getPathInfo());

    
    // The handlers must keep this order: a cachebuster path is answered before the testsuite or
    // bootstrap checks ever see it.
    if (handleCacheBusterRequest(request, response)) {
      return;
    }

    if (handleTestsuiteRequest(request, response)) {
      return;
    }
    
    if (handleBootstrapRequest(request, response)) {
      return;
    }
    
    // The attribute is read again here because the cachebuster handling may have let the request
    // fall through after another component acted on it. For example, the servlet path "/resources"
    // plus "/x/y.js" gives "/resources/x/y.js".
    String pathInfo = (String) request.getAttribute(REQ_ATTR_PATH);
    String requestPath = request.getServletPath() + ((pathInfo != null) ? pathInfo : "");
    
    if (Resource.isFileRequest(requestPath)) {
      serveResource(request, response, requestPath);
    } else {
      // Paths that are not files are only listed in dev mode; otherwise the request is refused
      // with 403.
      if (config.isDevMode(request)) {
        serveListing(request, response, requestPath);
      } else {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
      }
    }
  }

  @Override
  protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // The superclass writes the Allow header; the CORS headers below are added to that preflight
    // reply and open the servlet to any origin, but only for GET.
    super.doOptions(request, response);
    response.addHeader("Access-Control-Allow-Origin", "*");
    response.addHeader("Access-Control-Allow-Methods", "GET");
    response.addHeader("Access-Control-Allow-Headers", "x-requested-with");
    // This value is how long, in seconds, a browser may cache the preflight result.
    response.addHeader("Access-Control-Max-Age", "1728000");
  }
  
  private boolean handleTestsuiteRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String pathInfo = (String) request.getAttribute(REQ_ATTR_PATH);

    // The redirect always goes to the resources path, even when the request came in under
    // /test-resources. For example, context "/app" gives
    // "/app/resources/testsuite/testframe.html".
    if ("/testsuite".equals(pathInfo)) {
      response.sendRedirect(new StringBuilder().append(request.getContextPath()).append('/').append(
      "resources").append("/testsuite/testframe.html").toString());
      return true;
    }
    
    return false;
  }
  
  /*
   * Possible requests: 
   *  /sap-ui-cachebuster
   *  /sap-ui-cachebuster/sap-ui-core.js
   *  /~1234234234~/sap-ui-core.js
   *  
   */  
  private boolean handleCacheBusterRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String pathInfo = (String) request.getAttribute(REQ_ATTR_PATH);

    // A null or empty path info is never a cachebuster request, so the method returns false at
    // once.
    if ((pathInfo != null) && !pathInfo.isEmpty()) {
      // The bare cachebuster path returns the timestamp wrapped in tildes, for example "~1234~",
      // with no-cache headers so clients always fetch the current value.
      if ("/sap-ui-cachebuster".equals(pathInfo)) {        
        CacheControlFilter.addNoCacheHeaders(response);
        PrintWriter writer = new PrintWriter(response.getOutputStream());
        writer.write("~" + getServletContext().getAttribute(CTX_ATTR_CACHEBUSTER_TIMESTAMP) + "~");
        writer.flush();
        writer.close();
        return true;
      } else if (pathInfo.startsWith("/sap-ui-cachebuster")) {
        if (pathInfo.endsWith(".js")) {
          CacheControlFilter.addNoCacheHeaders(response);
          
          String timeStamp = "~" + getServletContext().getAttribute(CTX_ATTR_CACHEBUSTER_TIMESTAMP) + "~";
          String scriptPath = pathInfo.substring("/sap-ui-cachebuster/".length());
          // The script path comes from the request URL and is placed inside a single-quoted
          // JavaScript string, so it is encoded first.
          String encScriptPath = XSSEncoder.encodeJavaScript(scriptPath).toString();
          response.setCharacterEncoding("UTF-8");
          response.setContentType(getServletContext().getMimeType(pathInfo));
          OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream());            
          
          // The generated script finds the script tag whose src ends in the requested path after
          // the cachebuster segment. It swaps that segment for the timestamp segment and writes a
          // new script tag. For example, ".../resources/sap-ui-cachebuster/sap-ui-core.js" becomes
          // ".../resources/~1234~/sap-ui-core.js".
          writer.write("(function() {\r\n");
          writer.write("  var sTimeStamp = '" + timeStamp + "';\r\n");
          writer.write("  var sScriptPath = '" + encScriptPath + "';\r\n");
          writer.write("  var aScriptTags = document.getElementsByTagName('script');\r\n");
          writer.write("  for (var i = 0; i < aScriptTags.length; i++) {\r\n");
          writer.write("    if (aScriptTags[i].src) {\r\n");
          writer.write("      var iIdxCb = aScriptTags[i].src.indexOf('/sap-ui-cachebuster/');\r\n");
          writer.write("      if (iIdxCb >= 0 && aScriptTags[i].src.substring(iIdxCb + '/sap-ui-cachebuster/'.length) == sScriptPath) {\r\n");
          writer.write("        var sBasePath = aScriptTags[i].src.substring(0, iIdxCb);\r\n");
          writer.write("        sBasePath += '/' + sTimeStamp + '/';\r\n");
          // Only requests under /resources also point the client configuration's default resource
          // root at the timestamped base path.
          if ("/resources".equals(request.getServletPath())) {
            writer.write("        window[\"sap-ui-config\"] = window[\"sap-ui-config\"] || {};\r\n");
            writer.write("        window[\"sap-ui-config\"].resourceRoots = window[\"sap-ui-config\"].resourceRoots || {};\r\n");
            writer.write("        window[\"sap-ui-config\"].resourceRoots[''] = sBasePath;\r\n");
          }
          writer.write("        document.write('<script type=\"text/javascript\" src=\"' + sBasePath + sScriptPath + '\"></script>');\r\n");
          writer.write("        break;\r\n");
          writer.write("      }\r\n");
          writer.write("    }\r\n");
          writer.write("  }\r\n");
          writer.write("})();\r\n");
          writer.flush();
          writer.close();
        } else {
          // A request under the cachebuster prefix that is not a .js file is rejected with 415 but
          // still counts as handled.
          response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        }       
        return true;
      } else {
        // Any other path is passed to the helper, and then returns false so the remaining handlers
        // and the file lookup still run.
        CacheBusterUtil.handleDynamicCacheBusterRequest(request, response);
        
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Merges sap-ui-core.js and LessSupport.js into a temporary bootstrap file when running in dev mode under WTP
   * and registers it as resource overlay. Never completes the request itself.
   */
  private boolean handleBootstrapRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // This only applies in dev mode, when the wtp.deploy system property is set and the path info
    // is exactly /sap-ui-core.js.
    if (config.isDevMode(request) && System.getProperty("wtp.deploy") != null && "/sap-ui-core.js".equals(request.getPathInfo())) {
      // Running inside Eclipse WTP.
      Resource bootstrapFile = null;
      // An overlay that an earlier component already placed on the request is used as the
      // bootstrap source instead of a new lookup.
      if (request.getAttribute(REQ_ATTR_RESOURCE_OVERLAY) != null) {
        bootstrapFile = (Resource)request.getAttribute(REQ_ATTR_RESOURCE_OVERLAY);  
      } else {
        bootstrapFile = locator.findResource("/resources/sap-ui-core.js");
        // A bootstrap that is missing or has its source property set to REMOTE is left alone, and
        // the normal lookup serves it.
        if (bootstrapFile == null || "REMOTE".equals(bootstrapFile.getProperty("source"))) {
          return false;
        }
      }
      
      Resource lessSupport = locator.findResource("/resources/sap/ui/core/plugin/LessSupport.js");
      if (bootstrapFile != null && lessSupport != null) {
        // The newer of the two modification times goes into the temp file name. A change to either
        // source therefore produces a new file, and an older file is never reused for it.
        long identifier = Math.max(bootstrapFile.getLastModified(), lessSupport.getLastModified());
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File tempBootstrap = new File(tempDir, "sap-ui-core-less-" + identifier + ".js");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The merged file is written only once per identifier; when it already exists, the file on
        // disk is reused unchanged.
        if (!tempBootstrap.exists()) {
          tempBootstrap.createNewFile();
          tempBootstrap.deleteOnExit();          
          
          bootstrapFile.pipe(os);
          lessSupport.pipe(os);
  
          OutputStream fileOs = new FileOutputStream(tempBootstrap);
          try {
            os.writeTo(fileOs);
          } finally {
            if (fileOs != null) {
              fileOs.close();
            }
          }
        }
        
        // The temp file is registered as an overlay under the request path, so serveResource
        // serves it instead of searching the locator.
        Resource resource = new ServletResource(getServletContext(), request.getServletPath() + request.getPathInfo(), tempBootstrap.toURI().toURL(), "MODIFIED");
        request.setAttribute(REQ_ATTR_RESOURCE_OVERLAY, resource);
      }
    }

    // The method always returns false, even after it registers an overlay, so doGet goes on to
    // serve the file.
    return false;
  }
  
  /**
   * Serves a single resource file.
   * 
   * @param request
   *          the HTTP request
   * @param response
   *          the HTTP response
   * @param requestPath
   *          the path of the requested resource
   * @throws ServletException
   * @throws IOException
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response, String requestPath)
          throws ServletException, IOException {
    long serviceMillis = System.currentTimeMillis();
    long findMillis = serviceMillis;
    Resource resource = null;
      
    // An overlay set by the bootstrap handling or by other code takes precedence over the locator
    // lookup.
    if (request.getAttribute(REQ_ATTR_RESOURCE_OVERLAY) != null) {
      resource = (Resource)request.getAttribute(REQ_ATTR_RESOURCE_OVERLAY);      
    } else {
      resource = findResource(requestPath);
    }
    findMillis = System.currentTimeMillis() - findMillis;
    
    long resMillis = 0;
    long pipeMillis = 0;
    int status = HttpServletResponse.SC_OK;
    String errorDescription = null;
    if (resource != null) {
      // The resource's own lookup time is read from its millis property and appears only in the
      // verbose log line.
      resMillis = Long.parseLong(resource.getProperty("millis"));
      boolean isCacheBusterRequest = Boolean.TRUE.equals(request.getAttribute(REQ_ATTR_CACHEBUSTER_REQUEST));
      // Cachebuster requests always allow caching, whatever the configuration says.
      boolean isUseCache = config.isUseCache(request) || isCacheBusterRequest;
      // Debug variants never use the cache, whatever applies above. Examples are "a-dbg.js",
      // "a-dbg.view.js", "a-dbg.controller.js" and "a-dbg.css".
      if (requestPath.matches(".*-dbg((?:\\.view|\\.controller)?\\.js|\\.css)$")) {
        isUseCache = false;
      }
      // Cachebuster requests pass -1 in place of the configured max age.
      CacheControlFilter.addHeaders(response, isUseCache, (isCacheBusterRequest ? -1L : config.getMaxAge()), resource.getLastModified(), resource.getContentLength());

      if (config.isDevMode(request)) {
        response.addHeader("x-sap-ResourceUrl", resource.getUrl().toString());
      }

      // The CORS origin header is set from the configured accepted origins before any body or 304
      // status is written.
      CORSUtil.addAllowOriginHeader(request, response, config.getAcceptedOrigins(), requestPath);

      // The ETag check uses the last-modified time and the content length, the same values given
      // to the cache headers above, and a match sends 304 with no body.
      if (CacheControlFilter.matchesETag(request, resource.getLastModified(), resource.getContentLength())) {
        status = HttpServletResponse.SC_NOT_MODIFIED;
        response.setStatus(status);
      } else {
        response.setBufferSize(2048);
        response.setContentType(resource.getContentType());
        OutputStream os = response.getOutputStream();
        pipeMillis = System.currentTimeMillis();
        try {
          resource.pipe(os);
        } catch (IOException ex) {
          // When piping fails, dev mode returns 500 with the exception message, and other modes
          // return a generic 404 that hides the cause.
          if (config.isDevMode(request)) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            errorDescription = ex.getMessage();
            // sendError can only run before the response is committed; once part of the body has
            // been sent, the status variable records the error only for the log.
            if (!response.isCommitted()) {
              response.sendError(status, errorDescription);
            }
          } else {
            status = HttpServletResponse.SC_NOT_FOUND;
            errorDescription = "Resource could not be found!";
            if (!response.isCommitted()) {
              response.sendError(status, errorDescription);
            }
          }          
        } catch (NullPointerException ex) {
          status = HttpServletResponse.SC_NOT_FOUND;
          errorDescription = "Resource could not be found!";
          if (!response.isCommitted()) {
            response.sendError(status, errorDescription);
          }          
        }
        pipeMillis = System.currentTimeMillis() - pipeMillis;
        os.close();
      }
    } else {
      status = HttpServletResponse.SC_NOT_FOUND;
      errorDescription = "Resource could not be found!";
      response.sendError(status, errorDescription);
    }
    // Failures are always logged as warnings; successful and 304 replies are logged only in
    // verbose mode.
    if (status != HttpServletResponse.SC_OK && status != HttpServletResponse.SC_NOT_MODIFIED) {
      LOG.warning("[" + status + "] \"" + requestPath + "\": Service=" + (System.currentTimeMillis() - serviceMillis)
              + "ms, Find=" + findMillis + "ms\n" + "  Reason: " + errorDescription);
    } else if (config.isVerbose()) {
      // This branch is reached only with status 200 or 304, both of which need a non-null
      // resource, so the resource can be dereferenced here.
      String source = resource.getProperty("source");
      source = (source != null ? " [" + source + "]" : "");
      LOG.info("[" + status + "] \"" + requestPath + "\"" + source + ": Service=" + (System.currentTimeMillis() - serviceMillis)
              + "ms, Find=" + findMillis + "ms, Resource=" + resMillis + "ms, Pipe=" + pipeMillis + "ms");
    }
  }

  /**
   * Extended the resource lookup for themes and resource bundles by retrying with the negotiated request path.
   * 
   * @param requestPath {@link Resource}'s request path.
   * @return The found {@link Resource} or <code>null</code> if there no resource found.
   */
  private Resource findResource(String requestPath) {
    // A direct hit returns immediately; negotiation is tried only after a miss.
    Resource resource = locator.findResource(requestPath);
    if (resource != null) {
      return resource;
    }
    
    // A changed theme path is looked up again recursively, so that call may go on to try
    // resource-bundle negotiation for the new path. The recursion stops once a negotiation returns
    // the same path.
    if (Resource.isThemeRequest(requestPath)) {
      String newRequestPath = Resource.negotiateThemeRequest(requestPath);
      if (!requestPath.equals(newRequestPath)) {
        return findResource(newRequestPath);
      }
    }
    
    if (Resource.isResourceBundleRequest(requestPath)) {
      String newRequestPath = Resource.negotiateResourceBundleRequest(requestPath);
      if (!requestPath.equals(newRequestPath)) {
        return findResource(newRequestPath);
      }
    }
    
    // When both negotiations leave the path unchanged, the result is null from the first lookup.
    return resource;
  }
  
  /**
   * Provides a listing of resource.
   * 
   * @param request
   *          the HTTP request
   * @param response
   *          the HTTP response
   * @param requestPath
   *          the path of the requested resource
   * @throws ServletException
   * @throws IOException
   */
  private void serveListing(HttpServletRequest request, HttpServletResponse response, String requestPath)
          throws ServletException, IOException {
    long serviceMillis = System.currentTimeMillis();
    response.setCharacterEncoding("UTF-8");
    response.setBufferSize(2048);      
    int status = HttpServletResponse.SC_OK;
    String errorDescription = null;
    // Without a format parameter, the HTML template is filled in. With format=json (matched in any
    // case), the raw JSON is returned. Any other format gets 501.
    if (request.getParameter("format") == null) {
      String templateContent = template.getContent();
      if (templateContent != null) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        // The request path is HTML-encoded for the template. The JSON is built with string
        // escaping so that it can be placed inside a string in the template.
        writer.write(templateContent.replace("${requestPath}", XSSEncoder.encodeHTML(requestPath)).replace("${resources}",
                createJSONData(requestPath, true)));
        writer.close();
      } else {
        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        errorDescription = "No template was found!";
        response.sendError(status, errorDescription);
      }
    } else {
      if ("json".equalsIgnoreCase(request.getParameter("format"))) {
        response.setContentType("text/json");
        PrintWriter writer = response.getWriter();
        writer.write(createJSONData(requestPath, false));
        writer.close();
      } else {
        status = HttpServletResponse.SC_NOT_IMPLEMENTED;
        errorDescription = "The requested format is not supported!";
        response.sendError(status, errorDescription);
      }
    }
    if (status != HttpServletResponse.SC_OK && status != HttpServletResponse.SC_NOT_MODIFIED) {
      LOG.warning("[" + status + "] \"" + requestPath + "\": Service=" + (System.currentTimeMillis() - serviceMillis)
              + "ms\n" + "  Reason: " + errorDescription);
    } else if (config.isVerbose()) {
      LOG.info("[" + status + "] \"" + requestPath + "\": Service=" + (System.currentTimeMillis() - serviceMillis)
              + "ms");
    }
  }

  /**
   * Creates the JSON representation of all available resources.
   * 
   * @param requestPath
   *          the path of the requested resource
   * @param encodeForString
   *          flag if the JSON data should be encoded so that is can be used within a string
   * @return the JSON representation
   * @throws IOException
   */
  private String createJSONData(String requestPath, boolean encodeForString) throws IOException {
    List<Resource> resources = locator.listResources(requestPath);
    // Resources are sorted with the shared comparator, so listings come out in a stable order; the
    // list returned by the locator is sorted in place.
    Collections.sort(resources, ResourceComparator.getInstance());
    StringBuffer data = new StringBuffer();
    data.append("[");
    boolean first = true;
    for (Resource resource : resources) {
      // Null entries are skipped, and the first flag makes sure commas only go between entries
      // that were written.
      if (resource != null) {
        if (first) {
          first = false;
        } else {
          data.append(",");
        }
        data.append(resource.toJSON());
      }
    }
    data.append("]");
    String returnData = data.toString();
    // Backslashes have to be doubled before quotes are escaped. Done the other way round, the
    // backslash added before each quote would be doubled as well. For example, a"b becomes a\"b.
    if (encodeForString) {
      returnData = returnData.replace("\\", "\\\\");
      returnData = returnData.replace("\"", "\\\"");
    }
    return returnData;
  }

}
