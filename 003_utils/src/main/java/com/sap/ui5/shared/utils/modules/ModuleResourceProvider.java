package com.sap.ui5.shared.utils.modules;

import java.io.IOException;
import java.net.URL;

/**
 * Locates the resource of a module by its name.
 */
public interface ModuleResourceProvider {

    /**
     * Returns null when the module cannot be located.
     */
    URL findResource(ModuleName name) throws IOException;
}
