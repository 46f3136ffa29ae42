package com.sap.ui5.shared.utils.modules;

/**
 * Represents a pattern that matches a set of module names.
 */
public interface ModuleNameMatcher {

	/**
	 * Returns whether this matcher matches the passed module name
	 */
	boolean matches(ModuleName candidate);

	/**
	 * Returns a string representation of the module name pattern
	 */
	String getPath();
}
