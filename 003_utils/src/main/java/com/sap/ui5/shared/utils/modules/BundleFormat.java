package com.sap.ui5.shared.utils.modules;

/**
 * The constant names are lower case and can be matched by their names as written.
 */
public enum BundleFormat {

  /**
   * The legacy bundle format.
   */
  legacy,

  /**
   * The evolution bundle format.
   */
  evo

}
