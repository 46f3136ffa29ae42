/*
 * Holds the metadata of one resource: its i18n, debug, theme, merged, designtime and support
 * flags, its module name and its dependency lists. copyFrom merges another entry into this one,
 * making the i18n name relative to a prefix.
 */
package com.sap.ui5.shared.utils.resources;

import java.util.ArrayList;
import java.util.List;

public class ResourceInfo {
	public String name;

	public String i18nName;
	public String i18nLocale;
	public boolean isDebug;
	public String theme;
	public boolean merged;
	public boolean designtime;
	public boolean support;

	public String module;
	public List<String> required = new ArrayList<String>();
	public List<String> condRequired = new ArrayList<String>();
	public List<String> included = new ArrayList<String>();
	public boolean dynRequired;

	public ResourceInfo( String name ) {
		this.name = name;
	}

	/**
	 * Scalar fields are overwritten from orig, while the three lists are appended to; module keeps
	 * its current value unless it is still null.
	 */
	void copyFrom( String prefix, ResourceInfo orig ) {
		// For example, prefix "a/b/" and "a/c/x.properties" become "../c/x.properties".
		this.i18nName = orig.i18nName == null ? null : ResourcesList.makePathRelativeTo( prefix, orig.i18nName );
		this.i18nLocale = orig.i18nLocale;
		isDebug = orig.isDebug;
		theme = orig.theme;
		merged = orig.merged;
		this.designtime = orig.designtime;
		this.support = orig.support;

		if( this.module == null ) {
			this.module = orig.module;
		}
		if( orig.required != null ) {
			if( required == null ) {
				required = new ArrayList<String>();
			}
			required.addAll( orig.required );
		}
		if( orig.condRequired != null ) {
			if( condRequired == null ) {
				condRequired = new ArrayList<String>();
			}
			condRequired.addAll( orig.condRequired );
		}
		dynRequired = orig.dynRequired;
		if( orig.included != null ) {
			if( included == null ) {
				included = new ArrayList<String>();
			}
			included.addAll( orig.included );
		}

		// a resource that includes other modules is a merged resource
		if( included != null && !included.isEmpty() ) {
			this.merged = true;
		}
	}

	/**
	 * Ignores module and the dependency lists.
	 */
	boolean isEmpty() {
		return this.i18nLocale == null && this.i18nName == null
				&& !this.isDebug && this.theme == null && !this.merged;
	}

}
