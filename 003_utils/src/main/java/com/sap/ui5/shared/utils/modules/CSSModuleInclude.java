/*
 * Holds one include of a CSS module: a resource name and an optional URL prefix, each changeable
 * only while the owning module is open.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.UI5ClientConstants;

public class CSSModuleInclude {
  private final CSSModuleDefinition module;
  private ModuleName name;
  private String prefix;
  public CSSModuleInclude(CSSModuleDefinition module) {
    this.module = module;
  }
  /**
   * The name keeps the __theme__ and __dir__ placeholders, e.g. library a.b gives
   * a/b/themes/__theme__/library__dir__.css.
   */
  public void setLibrary(String library) {
    this.module.ensureOpen();
    this.name = UI5ClientConstants.getLibraryThemeCSS(library, "__theme__", "__dir__");
  }
  public ModuleName getName() {
    return this.name;
  }
  public void setName(ModuleName name) {
    this.module.ensureOpen();
    this.name = name;
  }
  public String getPrefix() {
    return this.prefix;
  }
  public void setPrefix(String prefix) {
    this.module.ensureOpen();
    this.prefix = prefix;
  }
}
