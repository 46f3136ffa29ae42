package com.sap.ui5.shared.utils.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container class for the resources.json file.
 */
public class ResourcesList {

	String _version = "1.1.0";
	List<ResourceInfo> resources = new ArrayList<ResourceInfo>();

	// these fields are used in memory only
	transient String name;
	transient Map< String, ResourceInfo > resourcesByName = new java.util.HashMap<String, ResourceInfo>();
	transient Set<String> unconfirmedResources = Collections.emptySet();

	public ResourcesList( String prefix ) {
		this.name = prefix;
	}

	/**
	 * normalize to prefix is done here.
	 */
	public void add( ResourceInfo info ) {
		// Keys of resourcesByName are names relative to this list's prefix.
		String relativeName = makePathRelativeTo( name, info.name );
		ResourceInfo myInfo = resourcesByName.get( relativeName );
		if (myInfo == null) {
			// An unknown debug variant inherits its non-debug counterpart's attributes, e.g.
			// "a/b-dbg.js" from "a/b.js". info's own values are copied on top afterwards.
			String nondbg = getNonDebugName(relativeName);
			if ( nondbg != null && resourcesByName.containsKey(nondbg)) {
				myInfo = new ResourceInfo( relativeName );
				myInfo.copyFrom( name, resourcesByName.get(nondbg) );
				resources.add( myInfo );
				resourcesByName.put( relativeName, myInfo );
			}
		} else if (unconfirmedResources.contains(relativeName)) {
			// Seeing a restored resource again confirms it, so cleanup keeps it.
			unconfirmedResources.remove(relativeName);
		}

		if( myInfo == null ) {
			myInfo = new ResourceInfo( relativeName );
			resources.add( myInfo );
			resourcesByName.put( relativeName, myInfo );
		}
		myInfo.copyFrom( name, info );
	}

	public boolean isKnownOrphanResource(ResourceInfo info) {
		String relativeName = makePathRelativeTo( name, info.name );		
		// Only entries above the prefix that are still unconfirmed count as orphans.
		return relativeName.startsWith("../") && unconfirmedResources.contains(relativeName); 
	}
	
	/**
	 * Call after resources were loaded. Stored names are used as keys unchanged, and every entry
	 * starts unconfirmed until add sees it.
	 */
	public void restore( String name ) {
		this.name = name;

		if( resourcesByName == null ) {
			resourcesByName = new HashMap< String, ResourceInfo >();
		}

		// initialize the sets that allow to track confirmation of resources
		unconfirmedResources = new TreeSet<String>();
		for (ResourceInfo info : resources) {
			resourcesByName.put(info.name, info);
			unconfirmedResources.add(info.name);
		}
	}

	public void cleanup() {
		// Removes everything not confirmed since restore. The set is then emptied, so a second
		// call removes nothing.
		for (String resource : unconfirmedResources) {
			resources.remove(resourcesByName.get(resource));
			resourcesByName.remove(resource);
		}
		unconfirmedResources = Collections.emptySet();
	}

	public void sort() {
		Collections.sort( resources, new Comparator<ResourceInfo>() {
			@Override
			public int compare( ResourceInfo o1, ResourceInfo o2 ) {
				return o1.name.compareTo( o2.name );
			}
		} );
	}

	// --------------------------------------------------------------------------

	/**
	 * transforms the given name into an URL that is relative to the given directory, assuming that the
	 * name is also relative to the same base directory.
	 * 
	 * This is used to detect those modules that are loaded from above the resourceRoot, e.g. for
	 * libraries.
	 * 
	 * @param prefix A directory name; must end with a '/'
	 * @param name relative file name; must start with the same path elements as the given relative
	 *                directory
	 */
	static String makePathRelativeTo( String prefix, String name ) {
		String back = "";
		// Example: prefix "a/b/", name "a/c.js" gives one "../" and prefix "a/", so the result is
		// "../c.js". With prefix "a/" and name "x.js" no common directory remains, so the result
		// is "../x.js".
		while( !name.startsWith( prefix ) ) {
			// Searching from length-2 skips the trailing '/', which finds the parent directory.
			int p = prefix.lastIndexOf( '/', prefix.length() - 2 );
			back += "../";
			if( p < 0 ) {
				prefix = "";
				break;
			}
			prefix = prefix.substring( 0, p + 1 );
		}
		return back + name.substring( prefix.length() );
	}

	private static final Pattern DEBUG_FILES = Pattern.compile( "-dbg((?:\\.view|\\.fragment|\\.controller)?\\.js|.css)$" );
	
	static String getNonDebugName(String path) {
		Matcher m = DEBUG_FILES.matcher( path ); 
		if ( m.find() ) {
			// Group 1 keeps the suffix and drops only "-dbg", e.g. "x-dbg.view.js" becomes
			// "x.view.js". Non-debug paths yield null.
			return m.replaceFirst( "$1" );
		}
		return null;
	}
}
