/*
 * Collects a CSS module's includes in creation order, creating new ones only while the module is
 * open and exposing them to callers through a read-only view.
 */
package com.sap.ui5.shared.utils.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class CSSModuleDefinition extends AbstractModuleDefinition {
  private Collection<CSSModuleInclude> includes = new ArrayList<CSSModuleInclude>();
  public Collection<CSSModuleInclude> getIncludes() {
    return Collections.unmodifiableCollection(this.includes);
  }
  public CSSModuleInclude createInclude() {
    this.ensureOpen();
    CSSModuleInclude include = new CSSModuleInclude(this);
    this.includes.add(include);
    return include;
  }
}
