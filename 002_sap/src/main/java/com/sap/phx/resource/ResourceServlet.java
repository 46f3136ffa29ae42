package com.sap.phx.resource;

import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 *  Compatibility subclass of the ResourceServlet that logs a deprecation
 *  warning on initialization and otherwise delegates to its superclass.
 *
 *   @deprecated use {@link com.sap.ui5.resource.ResourceServlet} instead
 */
public class ResourceServlet extends com.sap.ui5.resource.ResourceServlet {
  /**
   * Fixed serial version identifier for this servlet, which inherits Serializable through
   * HttpServlet.
   */
  private static final long serialVersionUID = 8445721163016013386L;
  private static final Logger LOG = Logger.getLogger(ResourceServlet.class
                                                        .getName());


  /**
   * The container instantiates servlets reflectively, so a public no-argument constructor must
   * remain.
   */
  public ResourceServlet() {
    super();
  }

  @Override
  public void init() throws ServletException {
    LOG.warning("Deprecation Info: Check your web.xml and change servlet class from \""
                + ResourceServlet.class.getName()
                + "\" to \""
                + com.sap.ui5.resource.ResourceServlet.class.getName()
                + "\"!");
    // Delegation happens after the warning, so the hint is logged even if the superclass
    // initialization fails.
    super.init();
  }
}
