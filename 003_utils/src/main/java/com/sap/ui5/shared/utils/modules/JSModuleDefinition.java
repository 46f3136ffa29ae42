/*
 * Describes a JS module as a configuration, a language-dependence flag and an ordered list of
 * sections. createSection calls ensureOpen before it adds anything, and it merges consecutive
 * Require sections into one.
 */
package com.sap.ui5.shared.utils.modules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class JSModuleDefinition extends AbstractModuleDefinition {

	private boolean languageDependent = false;
	private final Configuration configuration = new Configuration(this);
	private List<JSModuleSectionDefinition> sections = new ArrayList<JSModuleSectionDefinition>();

	public boolean isLanguageDependent() {
		return languageDependent;
	}

	public void setLanguageDependent(boolean languageDependent) {
		this.languageDependent = languageDependent;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Copies the other configuration's values into the Configuration created for this module, so
	 * the field keeps its reference to this definition instead of being replaced.
	 */
	public void setConfiguration(Configuration other) {
		configuration.copyFrom(other);
	}

	public Collection<JSModuleSectionDefinition> getSections() {
		return Collections.unmodifiableCollection(sections);
	}

	public JSModuleSectionDefinition createSection(ModuleSectionType mode) {
		ensureOpen();
		// Reuses the last section only when both it and the new one are Require; e.g. Require then
		// Require yields one section, Raw then Require yields two.
		if (mode == ModuleSectionType.Require && sections.size() > 0 && sections.get(sections.size()-1).getMode() == mode) {
			return sections.get(sections.size()-1);
		} else {
			JSModuleSectionDefinition section = new JSModuleSectionDefinition(this, mode);
			sections.add(section);
			return section;
		}
	}

	@Override
	public String toString() {
		return "module(" + configuration.toString() + ", " + sections.toString() + ")";
	}
}
