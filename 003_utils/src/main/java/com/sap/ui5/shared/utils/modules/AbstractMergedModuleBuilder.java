package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.Trace;

import java.net.URL;

/**
 * Base class for builders that create merged modules.
 */
public abstract class AbstractMergedModuleBuilder {

  protected static final String NL = System.getProperty("line.separator");

  protected final Trace trace;

  protected ModulePool pool;

  protected boolean debugMode = false;

  protected boolean optimize = false;

  protected AbstractMergedModuleBuilder() {
    this(Trace.NONE);
  }

  protected AbstractMergedModuleBuilder(Trace trace) {
    this.trace = trace;
  }

  public void setPool(ModulePool pool) {
    this.pool = pool;
  }

  /**
   * Controls the debug mode for the builder. If enabled, the builder will prefer
   * the debug variants of resources, if they are available. Otherwise
   * it will fall back to the normal resource.
   */
  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * Sets the optimization flag of the merged module builder.
   *
   * @param optimize
   */
  public void setOptimize(boolean optimize) {
    this.optimize = optimize;
  }

  /**
   * Returns the optimization flag of the merged module builder.
   */
  public boolean getOptimize() {
    return optimize;
  }

  /**
   * In debug mode the debug variant is tried first, and the normal resource is the fallback when
   * that variant has no name or is not found. The pool must be set before this call.
   */
  public URL findResource(ModuleName name) {
    URL result = null;
    if ( debugMode ) {
      ModuleName debugName = ModuleName.getDebugName(name);
      if ( debugName != null ) {
        result = pool.findResource(debugName);
      }
    }
    if ( result == null ) {
      result = pool.findResource(name);
    }
    return result;
  }

}
