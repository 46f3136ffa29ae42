/*
 * Stateless singleton used to sort folder listings.
 */
package com.sap.ui5.resource.util;

import com.sap.ui5.resource.Resource;

import java.util.Comparator;

/**
 * The order of a folder listing: folders first, then by name.
 */
public final class ResourceComparator implements Comparator<Resource> {

	private static final ResourceComparator INSTANCE = new ResourceComparator();

	private ResourceComparator() {
	}

	public static ResourceComparator getInstance() {
		return INSTANCE;
	}

	@Override
	public int compare(Resource r1, Resource r2) {
		if (r1.isFile() != r2.isFile()) {
			// A file sorts after a folder whatever their names.
			return r1.isFile() ? 1 : -1;
		}
		// String order is case-sensitive, so "B.js" comes before "a.js".
		return r1.getName().compareTo(r2.getName());
	}
}
