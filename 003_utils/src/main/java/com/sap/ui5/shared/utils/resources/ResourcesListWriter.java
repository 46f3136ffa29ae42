package com.sap.ui5.shared.utils.resources;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.modules.ModuleInfo;
import com.sap.ui5.shared.utils.modules.ModuleName;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes resources.json file.
 */
public class ResourcesListWriter {

	public ResourcesListWriter( Trace trace ) {
	}

	/**
	 * Writes the given modules as resources.json to the target file.
	 * 
	 * @param modules modules to describe
	 * @param prefix directory the resource names are made relative to
	 * @param targetFile file to write
	 * @throws IOException
	 */
	public void writeAsResourcesJSON( Iterable< ModuleInfo> modules, String prefix, File targetFile ) throws IOException {
		final String NL = "\n";
		final String TAB = "\t";
		final String TAB2 = TAB + TAB;
		final String TAB3 = TAB + TAB + TAB;

		// createFileWriter creates missing parent directories.
		Writer out = IOUtils.createFileWriter( targetFile, false, "UTF-8", -1 );

		out.write( "{" );
		out.write( NL );
		out.write( TAB );
		out.write( "\"_version\":\"1.1.0\"," );
		out.write( NL );
		out.write( TAB );
		out.write( "\"resources\":[" );

		out.write( NL );
		boolean first = true;
		for( ModuleInfo info : modules ) {
			// The comma precedes every entry but the first, so the array has no trailing comma.
			if( !first ) {
				out.write( "," );
				out.write( NL );
			} else {
				first = false;
			}
			out.write( TAB2 );
			out.write( "{" );
			out.write( NL );

			out.write( TAB3 );
			out.write( "\"name\": \"" );
			out.write( makePathRelativeTo( prefix, info.getResourcePath() ) );
			out.write( "\"," );
			out.write( NL );
			out.write( TAB3 );
			out.write( "\"module\": \"" );
			out.write( info.getName().toString() );
			out.write( "\"" );

			// Non-conditional dependencies go to "required" and conditional ones to
			// "condRequired". Implicit ones go to neither. Each key is written only when its first
			// qualifying dependency appears, so a module whose dependencies are all implicit gets
			// neither key.
			if( !info.getDependencies().isEmpty() ) {
				{
					boolean first2 = true;
					for( ModuleName mod : info.getDependencies() ) {
						if ( info.isImplicitDependency(mod) ) {
							continue;
						}
						if ( info.isConditionalDependency(mod) ) {
							continue;
						}
						if( first2 ) {
							// This leading comma separates the new key from the previous property,
							// which was written without one.
							out.write( "," );
							out.write( NL );
							out.write( TAB3 );
							out.write( "\"required\" : [" );
							first2 = false;
						} else {
							out.write( ", " );
						}
						out.write( "\"" + mod.toString() + "\"" );
					}
					if( !first2 ) {
						out.write( "]" );
					}
				}
				{
					boolean first2 = true;
					for( ModuleName mod : info.getDependencies() ) {
						if ( info.isImplicitDependency(mod) ) {
							continue;
						}
						if ( !info.isConditionalDependency(mod) ) {
							continue;
						}
						if( first2 ) {
							out.write( "," );
							out.write( NL );
							out.write( TAB3 );
							out.write( "\"condRequired\" : [" );
							first2 = false;
						} else {
							out.write( ", " );
						}
						out.write( "\"" + mod.toString() + "\"" );
					}
					if( !first2 ) {
						out.write( "]" );
					}
				}
			}
			// The key is written only when true. Otherwise it is absent.
			if ( info.hasDynamicDependencies() ) {
				out.write( "," );
				out.write( NL );
				out.write( TAB3 );
				out.write( "\"dynRequired\":true" );				
				
			}
			
			// Readers treat a non-empty "included" list as marking the resource merged (see
			// ResourceInfo.copyFrom).
			if( !info.getSubModules().isEmpty() ) {

				out.write( "," );
				out.write( NL );
				out.write( TAB3 );
				out.write( "\"included\" : [" );

				boolean first2 = true;
				for( ModuleName mod : info.getSubModules() ) {
					if( !first2 ) {
						out.write( ", " );
					}
					out.write( "\"" + mod.toString() + "\"" );
					first2 = false;
				}
				out.write( "]" );

			}

			out.write( NL );
			out.write( TAB2 );
			out.write( "}" );
		}

		out.write( NL );
		out.write( TAB );
		out.write( "]" );
		out.write( NL );
		out.write( "}" );
		out.write( NL );

		out.close();
	}

	/**
	 * transforms the given name into an URL that is relative to the given directory, assuming that the
	 * name is also relative to the same base directory.
	 * 
	 * This is used to detect those modules that are loaded from above the resourceRoot, e.g. for
	 * libraries.
	 * 
	 * @param prefix
	 *            A directory name; must end with a '/'
	 * @param path
	 *            relative file name; must start with the same path elements as the given relative
	 *            directory
	 */
	static private String makePathRelativeTo( String prefix, String path ) {
		// Same algorithm as ResourcesList.makePathRelativeTo. Keep them identical, or written
		// names stop matching the relative keys that add computes. Example: prefix "lib/ui/" and
		// path "lib/x.js" give "../x.js".
		String back = "";
		while( !path.startsWith( prefix ) ) {
			int p = prefix.lastIndexOf( '/', prefix.length() - 2 );
			back += "../";
			if( p < 0 ) {
				prefix = "";
				break;
			}
			prefix = prefix.substring( 0, p + 1 );
		}
		return back + path.substring( prefix.length() );
	}

}
