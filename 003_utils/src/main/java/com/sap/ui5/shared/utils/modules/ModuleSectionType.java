package com.sap.ui5.shared.utils.modules;

/**
 * The types of module sections that can be written into a module.
 */
public enum ModuleSectionType {

    /**
     * The section contains modules provided by the bundle itself.
     */
    Provided,
    
    /**
     * The section is copied into the module as is.
     */
    Raw,
    
    /**
     * The section contains preload content, wrapped as functions.
     */
    PreloadAsFunction,

    /**
     * The section contains preload content, wrapped as strings.
     */
    PreloadAsString,

    /**
     * The section contains a dependency cache.
     */
    DepCache,

    /**
     * The section contains a require call for other modules.
     */
    Require
}
