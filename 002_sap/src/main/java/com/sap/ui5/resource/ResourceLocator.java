package com.sap.ui5.resource;

import java.util.List;

/**
 * Finds and lists the resources of a web application by their request paths, such as
 * "/resources/sap/ui/core/Core.js". Paths of folders end with "/".
 */
public interface ResourceLocator {

	/**
	 * @return the resource at the given path, or null when there is none
	 */
	Resource findResource(String path);

	/**
	 * @return the paths of the children of the given folder, folders ending with "/"; never null
	 */
	List<String> listResourcePaths(String folder);

	/**
	 * @return the children of the given folder as resources
	 */
	List<Resource> listResources(String folder);
}
