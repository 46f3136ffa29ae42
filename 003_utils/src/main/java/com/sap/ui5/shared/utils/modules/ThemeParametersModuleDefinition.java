/*
 * Holds the ordered list of library names for a theme parameters module, which may contain
 * duplicates. addLibrary first runs the inherited ensureOpen check, and getLibraries returns a
 * read-only view that also shows libraries added later.
 */
package com.sap.ui5.shared.utils.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ThemeParametersModuleDefinition extends AbstractModuleDefinition {
    
    private Collection<String> libraries = new ArrayList<String>();
    
    /**
     * @return an unmodifiable view of the libraries
     */
    public Collection<String> getLibraries() {
        return Collections.unmodifiableCollection(this.libraries);
    }

    public void addLibrary(String library) {
        ensureOpen();
        this.libraries.add(library);
    }
}
