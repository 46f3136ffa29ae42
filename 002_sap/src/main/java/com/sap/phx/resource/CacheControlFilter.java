package com.sap.phx.resource;

import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Compatibility subclass of the CacheControlFilter that logs a deprecation
 * warning on initialization and otherwise delegates to its superclass.
 *
 *  @deprecated use {@link com.sap.ui5.resource.CacheControlFilter} instead
 */
public class CacheControlFilter extends com.sap.ui5.resource.CacheControlFilter {

  /**
   * The logger is named after this deprecated class, so the warning is attributed to the old
   * filter name configured in web.xml.
   */
  private static final Logger LOG = Logger.getLogger(CacheControlFilter.class
                                                         .getName());

  /**
   * A public no-argument constructor is required because the servlet container instantiates the
   * filter class named in web.xml.
   */
  public CacheControlFilter() {
    super();
  }

  @Override
  public void init(final FilterConfig filterConfig) throws ServletException {
    LOG.warning("Deprecation Info: Check your web.xml and change filter class from \""
                + CacheControlFilter.class.getName()
                + "\" to \""
                + com.sap.ui5.resource.CacheControlFilter.class.getName()
                + "\"!");
    // The warning is logged before delegating, so it appears even when the superclass
    // initialization throws a ServletException.
    super.init(filterConfig);
  }
}
