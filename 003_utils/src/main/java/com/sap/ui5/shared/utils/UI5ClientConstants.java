package com.sap.ui5.shared.utils;

import com.sap.ui5.shared.utils.modules.ModuleName;

public class UI5ClientConstants {

  /**
   * The module name for the central loader module of UI5/Client.
   */
  public static final ModuleName MODULE__UI5LOADER = ModuleName.valueOf("ui5loader.js");

  public static final ModuleName MODULE__UI5LOADER_AUTOCONFIG = ModuleName.valueOf("ui5loader-autoconfig.js");

  /**
   * The name of the module that contains the jQuery.sap global functions.
   */
  public static final ModuleName MODULE__JQUERY_SAP_GLOBAL = ModuleName.valueOf("jquery.sap.global.js");

  /**
   * The name of the UI5 core module.
   */
  public static final ModuleName MODULE__SAP_UI_CORE_CORE = ModuleName.valueOf("sap/ui/core/Core.js");

  /**
   * The name of the module by which an application can be bootstrapped.
   */
  public static final ModuleName MODULE__SAP_UI_CORE = ModuleName.valueOf("sap-ui-core.js");

  /**
   * The resource that marks the evo bundle format, i.e. the loader module.
   */
  public static final ModuleName EVO_MARKER_RESOURCE = MODULE__UI5LOADER;

  /**
   * The name of the UI5 core library.
   */
  public static final String LIBRARY__SAP_UI_CORE = "sap.ui.core";

  /**
   * Returns null for any name that is not a .js module. For example, "sap/m/Button.js" gives the
   * renderer "sap/m/ButtonRenderer.js".
   */
  public static ModuleName getRendererName(ModuleName controlName) {
    if ( controlName.hasType(".js") ) {
      return ModuleName.fromRequireJSName(controlName.toRequireJSName() + "Renderer");
    }
    return null;
  }

  public static ModuleName getLibraryModule(String library) {
    // For example, "sap.m" becomes the module "sap/m/library.js".
    return ModuleName.fromUI5LegacyName(library + ".library");
  }

  public static ModuleName getLibraryThemeCSS(String library, String theme, String dirSuffix) {
    // Dots in the library name become path separators. For example, "sap.m" with theme "base" and
    // suffix "-RTL" gives "sap/m/themes/base/library-RTL.css".
    return ModuleName.valueOf(library.replace('.', '/')
        + "/themes/" + theme + "/library" + dirSuffix + ".css");
  }

  public static ModuleName getLibraryThemeCSS(String library, String theme, boolean isRTL) {
    return ModuleName.valueOf(library.replace('.', '/')
        + "/themes/" + theme + "/library" + (isRTL ? "-RTL" : "") + ".css");
  }

  /**
   * For example, "sap.m" with theme "base" and RTL gives
   * "sap/m/themes/base/library-parameters-RTL.json".
   */
  public static ModuleName getLibraryThemeParametersJSON(String library, String theme, boolean isRTL) {
    return ModuleName.valueOf(library.replace('.', '/')
        + "/themes/" + theme + "/library-parameters" + (isRTL ? "-RTL" : "") + ".json");
  }
}
