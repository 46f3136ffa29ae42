/*
 * Holds a module's name and a closed flag that only ever goes from false to true; ensureOpen is
 * the check that setName and other mutators call before changing anything.
 */
package com.sap.ui5.shared.utils.modules;

/**
 * A common base class for all bundled modules (JS, CSS).
 */
public abstract class AbstractModuleDefinition {
  protected ModuleName name;
  protected boolean closed = false;
  protected AbstractModuleDefinition() {
  }
  public ModuleName getName() {
    return this.name;
  }
  public void setName(ModuleName name) {
    this.ensureOpen();
    this.name = name;
  }
  /**
   * Throws IllegalStateException once close has been called.
   */
  protected void ensureOpen() {
    if ( this.closed ) {
      throw new IllegalStateException("module is already closed");
    }
  }
  public void close() {
    this.closed = true;
  }
}
