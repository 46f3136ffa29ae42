package com.sap.ui5.shared.utils.modules;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Data Object for module meta data such as resource name, module dependencies,
 * sub modules,...
 */
public class ModuleInfo {
	
    private String resourcePath; // module file path

	private ModuleName name; // module name

    private String description; // module description

	private static enum Kind { STRICT, IMPLICIT, CONDITIONAL }
	
    /**
     * Starts as the shared immutable empty map and is replaced by a TreeMap on the first added
     * dependency, so removals must only happen on keys already present.
     */
    private Map<ModuleName, Kind> dependencies = Collections.emptyMap(); // set of 1st-level-dependencies

    private Set<ModuleName> subModules = Collections.emptySet(); // set of sub modules

    private boolean hasDynamicDependencies = false;

    private File file; // The file containing module's source

    private long size; // Size of the module's source code

    private long compressedSize = -1; // Compressed size of the module's source code

    private boolean rawModule; // If the module is a raw module

    private boolean excludeFromAllInOne; // If the module should be excluded from the all in one module

    private boolean requiresTopLevelScope; // Determines whether this module needs the global scope in order to run

    private Set<String> exposedGlobals = Collections.emptySet();

    /**
     * Retrieves the path of the module.
     * @return
     */
    public String getResourcePath() {
      return resourcePath;
    }

    /**
     * sets the resource file path
     */
    public void setResourcePath(String path) {
      this.resourcePath = path;
    }
    
    /**
     * Retrieves the name of the module.
     * @return
     */
    public ModuleName getName() {
      return name;
    }

    /**
     * Sets the name of this module.
     * @param name
     */
    public void setName(ModuleName name) {
      this.name = name;
      // A module never depends on itself or lists itself as a submodule; renaming enforces this,
      // but only for entries added before the rename.
      if(this.dependencies.containsKey(name)) {
        this.dependencies.remove(name);
      }
      if(this.subModules.contains(name)) {
        this.subModules.remove(name);
      }
    }

    /**
     * Retrieves the description of the module.
     * @return the description
     */
    public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the module.
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
     * Retrieves the unique identifiers of all modules, on which
     * this module directly depends.
     * @return
     */
    public Set<ModuleName> getDependencies() {
      return dependencies.keySet();
    }
    
	private void _addDependency(ModuleName dependency, Kind kind) {
        // Submodules are never recorded as dependencies. For an existing dependency the kind is
        // only upgraded toward STRICT: a lower enum ordinal wins, so STRICT beats IMPLICIT beats
        // CONDITIONAL and a later weaker add is ignored.
        if(!subModules.contains(dependency) && 
        	(!dependencies.containsKey(dependency) || kind.compareTo(dependencies.get(dependency)) < 0)) 
        {
  			// Identity check against the shared empty instance; the first add replaces it with a
  			// private sorted map.
  			if ( this.dependencies == Collections.EMPTY_MAP ) { // avoid frequently used global empty instance
	          this.dependencies = new TreeMap<ModuleName, Kind>();
   	        }
   	        dependencies.put(dependency, kind);
        }
    }
	
	/**
     * Adds a dependency on another module. The dependency has to be expressed by
     * the module's unique identifier.
     *
     * @param dependency
     *            unique identifier of the other module.
     */
    public void addDependency(ModuleName dependency) {
      _addDependency(dependency, Kind.STRICT);
    }
    
    public void addImplicitDependency(ModuleName dependency) {
      _addDependency(dependency, Kind.IMPLICIT);
    }
    
    public void addDependency(ModuleName dependency, boolean conditional) {
      _addDependency(dependency, conditional ? Kind.CONDITIONAL : Kind.STRICT);
    }

    /**
     * Adds a set of unique module identifiers to the set of modules, on which
     * this module depends.
     * @param dependencies
     */
    public void addDependencies(Collection<ModuleName> dependencies) {
  	  for (ModuleName dependency: dependencies) {
        _addDependency(dependency, Kind.STRICT);
      }
    }
    
    public boolean isConditionalDependency(ModuleName dependency) {
    	return this.dependencies.containsKey(dependency) && 
    			this.dependencies.get(dependency) == Kind.CONDITIONAL;
    }
    
    public boolean isImplicitDependency(ModuleName dependency) {
    	return this.dependencies.containsKey(dependency) && 
    			this.dependencies.get(dependency) == Kind.IMPLICIT;
    }
    
	public boolean hasDynamicDependencies() {
		return hasDynamicDependencies;
	}

	public void setHasDynamicDependencies(boolean hasDynamicDependencies) {
		this.hasDynamicDependencies = hasDynamicDependencies;
	}

	/**
     * Retrieves the identifiers of all submodules of this module.
     * @return
     */
    public Set<ModuleName> getSubModules() {
      // Returns the live set, or the shared immutable empty set before any submodule is added, so
      // callers must not modify it.
      return subModules;
    }

    /**
     * Adds a submodule to this module. The submodule is given by its unique identifier.
     * @param subModule
     */
    public void addSubModule( ModuleName subModule ) {
	  // Identity check against the shared immutable empty set; a LinkedHashSet keeps submodules in
	  // insertion order.
	  if ( subModules == Collections.EMPTY_SET ) { // replace the shared empty instance with a LinkedHashSet
        subModules = new LinkedHashSet<ModuleName>();
	  }
	  subModules.add( subModule );
      // Adding a submodule removes it from dependencies, keeping the two collections disjoint.
      if(dependencies.containsKey(subModule)) {
        dependencies.remove(subModule);
      }
    }
    
    /**
     * Merges the other module: its dependencies are added with their original kinds and the same
     * upgrade rule, and a dynamic-dependency flag is only ever turned on, never off.
     */
    public void addSubModule(ModuleInfo other) {
      addSubModule(other.getName());
      for(Map.Entry<ModuleName, Kind> entry: other.dependencies.entrySet()) {
        _addDependency(entry.getKey(), entry.getValue());
      }
      if(other.hasDynamicDependencies) {
        this.hasDynamicDependencies = true;
      }
    }

    /**
     * The file containing the module's code.
     * @return
     */
    public File getFile() {
      return file;
    }

    /**
     * Sets the file for this module.
     * @param file
     */
    public void setFile(File file) {
      this.file = file;
    }

    /**
     * Size of the module's code in bytes.
     * @return
     */
    public long getSize() {
      return size;
    }

    /**
     * Sets the size of this module.
     * @param size
     */
    public void setSize(long size) {
      this.size = size;
    }

    /**
     * Compressed size of the module's code in bytes.
     * @return
     */
    public long getCompressedSize() {
      return compressedSize;
    }

    /**
     * Sets the size of the compressed module.
     * @param compressedSize
     */
    public void setCompressedSize(long compressedSize) {
      this.compressedSize = compressedSize;
    }

    /**
     * Returns true if this is a raw module.
     * @return
     */
    public boolean isRawModule() {
      return rawModule;
    }

    /**
     * Sets the raw module flag.
     * @param rawModule
     */
    public void setRawModule(boolean rawModule) {
      this.rawModule = rawModule;
    }

    /**
     * Returns true if this module is excluded from the All-In-One built file.
     * @return
     */
    public boolean isExcludeFromAllInOne() {
      return excludeFromAllInOne;
    }

    /**
     * Sets the flag that determines whether this file should be included in the All-In-One or not.
     * @param excludeFromAllInOne
     */
    public void setExcludeFromAllInOne(boolean excludeFromAllInOne) {
      this.excludeFromAllInOne = excludeFromAllInOne;
    }
    
    /**
     * Returns true if the .js file of this module needs to be executed using the global scope.
     * @return the requiresTopLevelScope
     */
    public boolean getRequiresTopLevelScope() {
      return requiresTopLevelScope;
    }

    /**
     * @param requiresTopLevelScope the requiresTopLevelScope to set
     */
    public void setRequiresTopLevelScope(boolean requiresTopLevelScope) {
      this.requiresTopLevelScope = requiresTopLevelScope;
    }

    public void setExposedGlobalNames(Collection<String> exposedGlobalNames) {
    	// An empty input keeps the shared immutable empty set; otherwise a private copy is taken,
    	// so later changes to the argument do not affect this module.
    	if ( exposedGlobalNames.isEmpty()) {
    		// avoid frequently used global object
    		this.exposedGlobals = Collections.emptySet();
    	} else {
    		this.exposedGlobals = new LinkedHashSet<String>(exposedGlobalNames);
    	}
    }
    
    /**
     * @return Names of properties exposed as global variables
     */
    public Set<String> getExposedGlobalNames() {
    	return exposedGlobals;
    }
    
    public void removeIgnoredGlobalNames(Collection<String> ignoredNames) {
    	// The guard keeps removeAll from being called on the immutable shared empty set.
    	if ( !exposedGlobals.isEmpty() ) {
    		exposedGlobals.removeAll(ignoredNames);
    	}
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder(1024);
      buf.append("ModuleInfo(")
         .append(name)
         .append(",dependencies=")
         .append(dependencies)
         .append("',includes=")
         .append(subModules)
         .append(")");
      return buf.toString();
    }
}
