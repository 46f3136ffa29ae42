/*
 * Holds one section of a JS module definition: a mode, an optional name, an ordered list of
 * include/exclude filters, an optional set of provided modules and several flags. A candidate
 * module is tested by feeding it through each filter in order, each taking the previous filter's
 * result as matchSoFar, so later filters override earlier ones. Setters for name, filters,
 * provided modules, resolve, resolveConditional and renderer call module.ensureOpen() first;
 * setMode and the declareRawModules, topologicalSort and avoidLazyParsing setters do not.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.UI5ClientConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class JSModuleSectionDefinition {

	public static class ModuleFilter {
		
		public enum Mode {
			Include,
			Exclude,
			/**
			 * Excludes matching resources unless they are required.
			 */
			ExcludeIfNotRequired,
			/**
			 * Excludes matching resources and fails if a matching resource is required.
			 */
			ExcludeAndFaiIfRequired
		}

		private final ModuleNameMatcher matcher;
		private final Mode mode;

		public ModuleFilter(ModuleNameMatcher matcher, Mode mode) {
			this.matcher = matcher;
			this.mode = mode;
		}

		public ModuleNameMatcher getMatcher() {
			return matcher;
		}

		public Mode getMode() {
			return mode;
		}

		public boolean isConcreteFilter() {
			return matcher instanceof ModuleName;
		}
		
		boolean matches(ModuleName candidate, boolean matchSoFar, boolean required) {
			boolean match = matcher.matches(candidate);
			switch (mode) {
			case ExcludeIfNotRequired:
				// A matching resource stays selected when it is required; a non-matching one keeps
				// matchSoFar.
				return matchSoFar && (!match || required);
			case Exclude:
				return matchSoFar && !match;
			case Include:
				return matchSoFar || match;
			case ExcludeAndFaiIfRequired:
				// Throws whenever a required resource matches, even if earlier filters had already
				// deselected it.
				if (match && required) {
					throw new IllegalStateException("Resource " + candidate + " is required, but shall be excluded");
				}
				return matchSoFar && !match;
			default:
				throw new IllegalStateException("unreachable");
			}
			
		}

		@Override
		public String toString() {
			return "ModuleFilter(" + mode + ":" + matcher + ")";
		}
	}

	private final JSModuleDefinition module;

	private ModuleSectionType mode;
	private String sectionName;

	/**
	 * Starts as the shared immutable empty set, which hasProvidedModules detects by identity; the
	 * first addProvidedModule swaps in an insertion-ordered set.
	 */
	private Collection<ModuleName> providedModules = Collections.emptySet();
	/**
	 * Stays true only while every filter passed to addFilter has a ModuleName as matcher; once a
	 * pattern filter is added it never returns to true.
	 */
	private boolean onlyConcreteFilters = true;
	private Collection<ModuleFilter> filters = new ArrayList<ModuleFilter>();
	private boolean resolve = false;
	private boolean resolveConditional = false;
	private boolean renderer = false;
	private boolean declareRawModules = true;
	private boolean topologicalSort = true;
	private boolean avoidLazyParsing = false;

	public JSModuleSectionDefinition(JSModuleDefinition module, ModuleSectionType mode) {
		this.module = module;
		this.mode = mode;
	}

	public JSModuleDefinition getModule() {
		return module;
	}

	public String getSectionName() {
		return sectionName;
	}

	void setMode(ModuleSectionType mode) {
		this.mode = mode;
	}

	public void setSectionName(String sectionName) {
		module.ensureOpen();
		this.sectionName = sectionName;
	}

	public ModuleSectionType getMode() {
		return mode;
	}

	public Collection<ModuleFilter> getFilters() {
		return Collections.unmodifiableCollection(filters);
	}

	public void addFilter(ModuleFilter filter) {
		module.ensureOpen();
		filters.add(filter);
		onlyConcreteFilters = onlyConcreteFilters && filter.isConcreteFilter();
	}

	public void addModule(ModuleNameMatcher matcher) {
		addFilter(new ModuleFilter(matcher, ModuleFilter.Mode.Include));
	}

	public void addProvidedModule(ModuleName providedModule) {
		module.ensureOpen();
		if (!hasProvidedModules()) {
			providedModules = new LinkedHashSet<ModuleName>();
		}
		providedModules.add(providedModule);
	}

	public boolean hasProvidedModules() {
		// Compares by reference against the initial empty-set sentinel, so this is true as soon as
		// one module has been added.
		return providedModules != Collections.EMPTY_SET;
	}

	public Collection<ModuleName> getProvidedModules() {
		return providedModules;
	}

	public boolean hasOnlyConcreteFilters() {
		return onlyConcreteFilters;
	}

	public boolean isResolve() {
		return resolve;
	}

	public void setResolve(boolean resolve) {
		module.ensureOpen();
		this.resolve = resolve;
	}

	public boolean isResolveConditional() {
		return resolveConditional;
	}

	public void setResolveConditional(boolean resolveConditional) {
		module.ensureOpen();
		this.resolveConditional = resolveConditional;
	}

	public boolean isRenderer() {
		return renderer;
	}

	public void setRenderer(boolean renderer) {
		module.ensureOpen();
		this.renderer = renderer;
	}

	public boolean isDeclareRawModules() {
		return declareRawModules;
	}

	public void setDeclareRawModules(boolean declareRawModules) {
		this.declareRawModules = declareRawModules;
	}

	public boolean isTopologicalSort() {
		return topologicalSort;
	}

	public void setTopologicalSort(boolean topologicalSort) {
		this.topologicalSort = topologicalSort;
	}

	public boolean isAvoidLazyParsing() {
		return avoidLazyParsing;
	}

	public void setAvoidLazyParsing(boolean avoidLazyParsing) {
		this.avoidLazyParsing = avoidLazyParsing;
	}

	@Override
	public String toString() {
		return "Section(" + mode + ", filters=" + filters + ", resolve=" + resolve + ", renderer=" + renderer + ")";
	}

	/**
	 * Rewrites a Raw section whose only filter is a concrete Include of the jQuery global module
	 * so it includes the loader autoconfig module instead and no longer declares raw modules;
	 * returns true only when that rewrite happened. It does not call ensureOpen.
	 */
	public boolean fixLegacyBootableSection() {
		if (mode == ModuleSectionType.Raw && filters.size() == 1) {
			ModuleFilter filter = filters.iterator().next();
			if (filter.isConcreteFilter() && filter.getMode() == ModuleFilter.Mode.Include && UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL.equals(filter.getMatcher())) {
				filters.clear();
				filters.add(new ModuleFilter(UI5ClientConstants.MODULE__UI5LOADER_AUTOCONFIG, ModuleFilter.Mode.Include));
				declareRawModules = false;
				return true;
			}
		}
		return false;
	}
}
