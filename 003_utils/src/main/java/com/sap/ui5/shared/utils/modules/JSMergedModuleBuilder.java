/*
 * Builds merged JavaScript bundle files from bundle definitions. A ModuleResolver first walks each
 * definition section, applying the section's filters and following submodules, dependencies and
 * renderers through the module pool to fix one ordered module list per section. createModule then
 * writes the bundle section by section through a JSWriter, and a BundleFormatImpl strategy
 * supplies the format-specific wrapper calls. Any mode without a built-in writer is delegated to a
 * SectionWriter class registered under that mode's name. Per-bundle output state (outW,
 * moduleName, the decoration flags, pending raw declarations) lives in instance fields, so
 * openModule, addSection for each section and closeModule must run in that order for one bundle at
 * a time.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.JSStringLiteralWriter;
import com.sap.ui5.shared.utils.JSWriter;
import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.UI5ClientConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Because the per-bundle state is kept in fields, one instance must not build two bundles at the
 * same time.
 */
public class JSMergedModuleBuilder extends AbstractMergedModuleBuilder {


    public JSMergedModuleBuilder(Trace trace) {
        super(trace);
    }

    /**
     * Line separator to be used in the generated file.
     */
    protected String lineSeparator=System.getProperty("line.separator");
    /**
     * Passed to every JSWriter that createWriter makes, so it affects only bundles opened after
     * the call.
     */
    public void setLineSeparator(String sep) {
        lineSeparator = sep;
    }

    /**
     * Lookup of bundle definitions used when a Provided section names other definitions. It
     * defaults to an empty immutable map, so until it is set every provided name is reported as
     * not found.
     */
    private Map<ModuleName,AbstractModuleDefinition> moduleDefinitions = Collections.emptyMap();
    public void setModuleDefinitions(Map<ModuleName,AbstractModuleDefinition> moduleDefinitions) {
        this.moduleDefinitions = moduleDefinitions;
    }

	/**
	 * Master switch only: even when true, createModule decorates a bundle only if its optimization
	 * conditions and the target format's shouldDecorate check also hold.
	 */
	private boolean decorateBootstrapModule = true;
	public void setDecorateBootstrapModule(boolean decorate) {
		this.decorateBootstrapModule = decorate;
	}

	/**
	 * Only takes effect on decorated bundles. It wraps the whole bundle in a try block whose catch
	 * swallows only errors named "Restart" and rethrows all others.
	 */
	private boolean addTryCatchRestartWrapper = true;
	public void setAddTryCatchRestartWrapper(boolean enable) {
		addTryCatchRestartWrapper = enable;
	}

    /**
     * When non-null, each resolution writes a <bundle>.dependencies.json report into this folder
     * through a DependencyTracker.
     */
    private File dependencyTraceFolder = null;
	/**
	 * When set, createModule writes a .js.map file next to the bundle, built from the writer's
	 * segment map.
	 */
	private boolean writeSourceMap = false;
	/**
	 * Honoured only together with writeSourceMap; it appends a sourceMappingURL comment as the
	 * very last text of the bundle.
	 */
	private boolean writeSourceMapAnnotation = false;

    public void setDependencyTraceFolder(File folder) {
        dependencyTraceFolder = folder;
    }
    public boolean isWriteSourceMap() {
        return writeSourceMap;
    }
    public void setWriteSourceMap(boolean writeSourceMap) {
        this.writeSourceMap = writeSourceMap;
    }
    public void setWriteSourceMapAnnotation(boolean writeSourceMapAnnotation) {
        this.writeSourceMapAnnotation = writeSourceMapAnnotation;
    }


	protected boolean usePredefineCalls;
	protected boolean useUtf8ForProperties;

	public void setUsePredefineCalls(boolean usePredefine) {
		usePredefineCalls = usePredefine;
	}

	public void setUseUtf8ForProperties(boolean utf8) {
		useUtf8ForProperties = utf8;
	}


	/**
	 * Strategy that emits the wrappers for preload and depcache sections and the require call, and
	 * decides whether decoration applies; defaults to the EVO (ui5loader) format.
	 */
	protected BundleFormatImpl targetBundleFormat = new EVOBundleFormat();

	/**
	 * Each call creates a fresh format object. Any enum value other than legacy and evo is
	 * rejected with IllegalArgumentException.
	 */
	public void setTargetFormat(BundleFormat targetFormat) {
		switch (targetFormat) {
		case legacy : targetBundleFormat = new UI5BundleFormat(); break;
		case evo : 	targetBundleFormat = new EVOBundleFormat(); break;
		default:
			throw new IllegalArgumentException("unsupported bundle target format " + targetFormat);
		};
	}

    /**
     * Records, for every module visited during one resolution, the set of modules that caused the
     * visit. The top of dependencyChain is the module whose dependencies are currently being
     * walked. TreeMap and TreeSet keep the report sorted by name.
     */
    static class DependencyTracker {
        /**
         * Sentinel used as the parent of modules selected directly by a filter. createReport
         * compares it by identity and prints it as "/".
         */
        private static final ModuleName ROOT = ModuleName.valueOf("//");

        private final Trace trace;
        private final File targetFolder;

        private final Stack<ModuleName> dependencyChain = new Stack<ModuleName>();
        private final Map<ModuleName, Set<ModuleName>> dependencyMap = new TreeMap<ModuleName, Set<ModuleName>>();

        DependencyTracker(Trace trace, File targetFolder) {
            this.trace = trace;
            this.targetFolder = targetFolder;
        }

        /**
         * Clears both structures so the report covers only the resolution that follows.
         */
        void startResolution(JSModuleDefinition module) {
            dependencyMap.clear();
            dependencyChain.clear();
        }

        /**
         * Records the incoming edge first, while the parent is still on top of the chain, and then
         * pushes the module so that its own dependencies are attributed to it. Each call must be
         * paired with endVisitDependency.
         */
        void visitDependency(ModuleName module) {
            visitDependencyAgain(module);
            dependencyChain.push(module);
        }

        void endVisitDependency(ModuleName module) {
            dependencyChain.pop();
        }

        /**
         * Also used on its own for modules that were already visited: it adds one more incoming
         * edge without descending again, and a duplicate parent collapses in the set.
         */
        void visitDependencyAgain(ModuleName module) {
            Set<ModuleName> incoming = dependencyMap.get(module);
            if (incoming == null) {
                incoming = new TreeSet<ModuleName>();
                dependencyMap.put(module, incoming);
            }
            // The chain is empty between top-level checks, so a module taken directly at depth 0
            // gets ROOT as its parent.
            incoming.add(dependencyChain.isEmpty() ? ROOT : dependencyChain.peek());
        }

        /**
         * The report name is the bundle path with placeholders resolved and a trailing .js
         * replaced. For example, bundle a/b/bundle.js gives a/b/bundle.dependencies.json under
         * targetFolder. A write failure is only traced, and the state is cleared in either case.
         */
        void endResolution(JSModuleDefinition module, Map<String,String> vars) {
            String sPath = ModuleNamePattern.resolvePlaceholders(module.getName(), vars).getPath();
            File targetFile = new File(targetFolder, sPath.replaceFirst("\\.js$", ".dependencies.json"));
            try {
                IOUtils.writeFileUTF8(targetFile, createReport());
            } catch (IOException e) {
                trace.error("failed to write dependency trace to %s", targetFile);
            }
            dependencyMap.clear();
            dependencyChain.clear();
        }

        /**
         * Builds a JSON object that maps each module to the array of its incoming modules. For
         * example, a.js taken by a filter and b.js required by a.js give
         * {\n"a.js":["/"],\n"b.js":["a.js"]\n}.
         */
        CharSequence createReport() {
            StringBuilder report = new StringBuilder(40*dependencyMap.size());
            report.append("{");
            boolean firstModule = true;
            for(Map.Entry<ModuleName, Set<ModuleName>> entry : dependencyMap.entrySet()) {
                if ( firstModule ) {
                    report.append("\n");
                } else {
                    report.append(",\n");
                }
                firstModule = false;
                report.append("\"").append(entry.getKey()).append("\":[");
                boolean firstIncoming = true;
                for(ModuleName other : entry.getValue()) {
                    if ( !firstIncoming ) {
                        report.append(",");
                    }
                    report.append("\"").append( other == ROOT ? "/" : other).append("\"");
                    firstIncoming = false;
                }
                report.append("]");
            }
            // The closing line break is added only when at least one entry was written, so an
            // empty map yields exactly {}.
            if ( !firstModule ) {
                report.append("\n");
            }
            report.append("}");
            return report;
        }
    }

    /**
     * Helper class that resolves a single JSModuleDefinition into a ResolvedModule.
     */
    public static class ModuleResolver {

        private final Trace trace;
        private final ModulePool pool;
        /**
         * Used only to look up the definitions named by Provided sections.
         */
        private final Map<ModuleName,AbstractModuleDefinition> moduleDefinitions;

        // visitedModules: tracker map to keep track of module names that have been seen already
        private Map<ModuleName, ModuleInfo> visitedModules = null;

        // selectedModules: map containing all modules that are going to be in the bundle, all
        // EXCLUDE action are already processed; linked to preserve inclusion order
        private Map<ModuleName, ModuleInfo> selectedModules = null;

        /**
         * Null unless a trace folder was given; every tracker call below is guarded by a null
         * check.
         */
        private DependencyTracker dependencyTracker = null;

        /**
         * Set at the start of run and nulled at its end, so resolvePlaceholders and
         * collectModulesForSection only work while run is executing.
         */
        private Map<String, String> placeholderValues;
        /**
         * Context read by checkAndAddModule and isAccepted; it is replaced at the start of each
         * collectModulesForSection call.
         */
        private JSModuleSectionDefinition currentSection;
        private Collection<JSModuleSectionDefinition.ModuleFilter> currentSectionFilters;


        /**
         * Nested resolutions for Provided sections create a fresh resolver rather than reusing
         * this one, because run replaces the work maps held in its fields.
         */
        public ModuleResolver(Trace trace, ModulePool pool,Map<ModuleName,AbstractModuleDefinition> moduleDefinitions, File dependencyTraceFolder) {
            this.trace = trace;
            this.pool = pool;
            this.moduleDefinitions = moduleDefinitions;
            this.dependencyTracker = dependencyTraceFolder == null ? null : new DependencyTracker(trace, dependencyTraceFolder);
        }

        /**
         * Folds the section filters in order over an initial verdict: each filter receives the
         * verdict so far and returns the new one. The start value is the required flag. A module
         * reached as a dependency (depth > 0) therefore starts accepted, while a top-level pool
         * module starts rejected. With no filters the result is simply the required flag.
         */
        private boolean isAccepted(ModuleInfo module, boolean required) {
            ModuleName name = module.getName();
            boolean match = required;
            for (JSModuleSectionDefinition.ModuleFilter f : currentSectionFilters) {
                match = f.matches(name, match, required);
            }
            return match;
        }

        private boolean isMultiModule(ModuleInfo module) {
            // a module is a submodule aggregate if it defines submodules and it is not a
            // library.js module. The basic library starter modules must not include all
            // submodules defined in the same library, as that could break tree shaking.
            return module.getSubModules().size() > 0 && !module.getName().hasBaseName("library.js");
        }

        /**
         * Depth-first walk. An unvisited module that the filters accept is marked visited before
         * any recursion, which stops cycles. A multi-module contributes only its submodules and is
         * not selected itself. A regular module is selected, and its dependencies and renderer may
         * then be visited at depth + 1. Rejected modules are not marked visited, so they can still
         * be accepted later when reached as a dependency, where the required flag is true.
         */
        private void checkAndAddModule(ModuleInfo module, int depth) {

            // Starts true so that, for an already visited module, the && short-circuits and the
            // else branch still re-checks acceptance for the report.
            boolean maybeAccepted = true; // tracks, if module might be accepted by some filters

            // modules that have been processed already or have been rejected are ignored.
            // The systematic up- and downward processing ensures that modules with relations
            // to unselected modules are processed again each time which leads to the correct
            // results if the list of filters changes.
            if (!visitedModules.containsKey(module.getName()) && (maybeAccepted=isAccepted(module, depth > 0))) {
                // Pushed before any recursion, so modules found below are attributed to this one.
                if ( dependencyTracker != null ) {
                    dependencyTracker.visitDependency(module.getName());
                }
                // Marked visited before descending, so dependency cycles terminate.
                visitedModules.put(module.getName(),module);

                if ( isMultiModule(module) ) {
                    // for multi-modules, include their submodules
                    for (ModuleName included : module.getSubModules()) {
                        ModuleInfo reqMod = pool.getModuleInfo(included);
                        if ( reqMod != null) {
                            checkAndAddModule(reqMod, depth + 1);
                        } else {
                            trace.error("**** error: missing submodule " + included + ", included by " + module.getName());
                        }
                    }
                } else {
                    // for regular modules, include their dependencies and renderer
                    selectedModules.put(module.getName(),module);

                    // Without resolve, only the modules matched directly are selected; their
                    // dependencies are not followed.
                    if ( currentSection.isResolve() ) {
                        for (ModuleName required : module.getDependencies()) {
                            // Conditional dependencies are skipped unless the section also
                            // resolves conditional ones.
                            if ( !currentSection.isResolveConditional() && module.isConditionalDependency(required) ) {
                                continue;
                            }
                            // A dependency missing from the pool is reported but does not stop the
                            // resolution.
                            ModuleInfo reqMod = pool.getModuleInfo(required);
                            if ( reqMod != null) {
                                checkAndAddModule(reqMod, depth + 1);
                            } else {
                                trace.error("**** error: missing module " + required + ", required by " + module.getName());
                            }
                        }
                    }

                    if ( currentSection.isRenderer() ) {
                        // if a custom control is added to selectedModules and the module has a
                        // related renderer, select the renderer too
                        ModuleName rendererModuleName = UI5ClientConstants.getRendererName(module.getName());
                        // getRendererName may return null. A renderer that is missing from the
                        // pool is passed over without a message, unlike a missing dependency.
                        ModuleInfo rendererModuleInfo = rendererModuleName == null ? null : pool.getModuleInfo(rendererModuleName);
                        if (rendererModuleInfo != null) {
                            checkAndAddModule(rendererModuleInfo, depth + 1);
                        }
                    }
                }
                // Popped only in the branch that pushed, which keeps the chain balanced.
                if ( dependencyTracker != null ) {
                    dependencyTracker.endVisitDependency(module.getName());
                }
            } else if ( dependencyTracker != null && maybeAccepted && isAccepted(module, depth > 0)) {
                // An already visited module that would still be accepted gets an extra incoming
                // edge in the report but is not walked again.
                dependencyTracker.visitDependencyAgain(module.getName());
            }
        }

        /**
         * Returns only the modules newly selected by this section, in selection order. Normal
         * sections share selectedModules and visitedModules with the earlier sections of the same
         * bundle, so a module already taken is not repeated. Require and DepCache sections run on
         * fresh maps that are swapped back afterwards. They may therefore list modules that are
         * already bundled, and they do not hide those modules from later sections.
         */
        private Collection<ModuleName> collectModulesForSection(JSModuleSectionDefinition section) {
            this.currentSection = section;
            this.currentSectionFilters = resolvePlaceholders(section.getFilters());

            // handle special cases: when in require or depcache mode, collect the modules but
            // prevent them from being added to all yet found modules
            Map<ModuleName, ModuleInfo> oldSelectedModules = null;
            Map<ModuleName, ModuleInfo> oldVisitedModules = null;
            Set<ModuleName> previousKeys = null;
            if (section.getMode() == ModuleSectionType.Require || section.getMode() == ModuleSectionType.DepCache) {
                oldSelectedModules = selectedModules;
                oldVisitedModules = visitedModules;
                selectedModules = new LinkedHashMap<ModuleName,ModuleInfo>();
                visitedModules = new TreeMap<ModuleName,ModuleInfo>();
            } else {
                // Snapshot of the keys, so that this section's additions can be computed by
                // difference at the end.
                previousKeys = new HashSet<ModuleName>(selectedModules.keySet());
            }

            // phase 1: provided module sections are considered to be "known modules" which must not be included in a section
            // attention: to determine the know modules, we need to know which modules would be selected in a provided section.
            // we use the normal module resolver for that, but don't assign the result to a resolved module.
            if (section.getMode() == ModuleSectionType.Provided && section.hasProvidedModules()) {
                // Each provided definition is resolved completely by a nested resolver. Every
                // module it would bundle, except those in its Require sections, is then marked
                // visited in the shared map without being selected, so later sections of this
                // bundle pass over it.
                for (ModuleName providedModuleDefinitionName : section.getProvidedModules()) {
                    AbstractModuleDefinition providedModuleDefinition = moduleDefinitions.get(providedModuleDefinitionName);
                    if (providedModuleDefinition instanceof JSModuleDefinition) {
                        trace.verbose("  resolving provided module %s", providedModuleDefinitionName);
                        // No trace folder is passed, so nested resolutions write no dependency
                        // report.
                        ModuleResolver resolver = new ModuleResolver(trace, pool, moduleDefinitions, null);
                        ResolvedModule resolved = resolver.run((JSModuleDefinition) providedModuleDefinition,placeholderValues);
                        // get the found modules of the provided module
                        for (ResolvedModuleSection resolvedSection : resolved.getSections()) {
                            if (resolvedSection.getMode() != ModuleSectionType.Require) {
                                for (ModuleName providedModuleName : resolvedSection.getModules()) {
                                    ModuleInfo providedModuleInfo = pool.getModuleInfo(providedModuleName);
                                    if (providedModuleInfo != null && !visitedModules.containsKey(providedModuleName)) {
                                        visitedModules.put(providedModuleName, providedModuleInfo);
                                    }
                                }
                            }
                        }
                    } else {
                        // A provided definition that is unknown or is not a JS definition is
                        // reported and otherwise ignored.
                        trace.error("provided module could not be found or is not a JS module : %s", providedModuleDefinitionName);
                    }
                }
            }

            // phase 2: apply the filters to the modules
            if ( section.hasOnlyConcreteFilters() ) {
                for (JSModuleSectionDefinition.ModuleFilter filter : currentSectionFilters) {
                    ModuleName moduleName = (ModuleName) filter.getMatcher();
                    ModuleInfo moduleInfo = pool.getModuleInfo(moduleName);
                    if ( filter.getMode() == JSModuleSectionDefinition.ModuleFilter.Mode.Include && moduleInfo != null) {
                        // Depth 0 means the filters alone must accept the module.
                        checkAndAddModule(moduleInfo, 0);
                    } else if ( moduleInfo == null ) {
                        trace.error("**** error: missing configured module " + moduleName);
                    }
                }
            } else {
                // look up the explicitly included module patterns in the pool
                for (JSModuleSectionDefinition.ModuleFilter filter : section.getFilters()) {
                    if ( filter.getMode() == JSModuleSectionDefinition.ModuleFilter.Mode.Include) {
                        String path = filter.getMatcher().getPath();
                        pool.getModuleInfo(ModuleName.valueOf(path));
                    }
                }

                // Every module known to the pool is offered at depth 0, so only modules a filter
                // includes are selected directly. The order of the top-level selections follows
                // the pool's iteration order.
                for (ModuleInfo moduleInfo : pool.getModuleInfos()) {
                    checkAndAddModule(moduleInfo, 0);
                }
            }

            Set<ModuleName> newKeys;
            // Restores the bundle-wide maps; the keys of the temporary map are exactly this
            // section's modules.
            if (section.getMode() == ModuleSectionType.Require || section.getMode() == ModuleSectionType.DepCache) {
                newKeys = selectedModules.keySet();
                selectedModules = oldSelectedModules;
                visitedModules = oldVisitedModules;
            } else {
                // The LinkedHashSet keeps selection order while everything selected before this
                // section is removed.
                newKeys = new LinkedHashSet<ModuleName>(selectedModules.keySet());
                newKeys.removeAll(previousKeys);
            }

            trace.verbose("  resolved module set: %s", newKeys);
            return newKeys;
        }

        /**
         * If there are any placeholder values, then all module name matchers are checked if they
         * contain placeholders and if so, those placeholders are resolved by mapping them to their
         * actual values.
         */
        private Collection<JSModuleSectionDefinition.ModuleFilter> resolvePlaceholders(Collection<JSModuleSectionDefinition.ModuleFilter> list) {
            // Copies the list only when placeholder values exist, and rebuilds a filter, with the
            // same mode, only when the resolver returns a different matcher object. The collection
            // passed in is not changed.
            if ( !placeholderValues.isEmpty() ) {
                List<JSModuleSectionDefinition.ModuleFilter> modifiedList = new ArrayList<JSModuleSectionDefinition.ModuleFilter>(list);
                for (int i = 0; i < modifiedList.size(); i++) {
                    ModuleNameMatcher matcher = modifiedList.get(i).getMatcher();
                    ModuleNameMatcher resolved = ModuleNamePattern.resolvePlaceholders(matcher,placeholderValues);
                    if ( resolved != matcher ) {
                        modifiedList.set( i, new JSModuleSectionDefinition.ModuleFilter(resolved,modifiedList.get(i).getMode()));
                    }
                }
                list = modifiedList;
            }
            return list;
        }

        /**
         * Stops at the first section whose fixLegacyBootableSection call returns true, so the
         * warning is traced at most once per definition.
         */
        private final void fixModuleDefinition(JSModuleDefinition module) {
            for(JSModuleSectionDefinition section : module.getSections() ) {
                if ( section.fixLegacyBootableSection() ) {
                    trace.warning("**** bootable raw section was configured to use jquery.sap.global.js, but resource pool contains EVO resources. Include was changed to use ui5loader-autoconfig.js instead");
                    break;
                }
            }
        }

        /**
         * Runs fixModuleDefinition before any section is read, so its effect is visible to the
         * walk. It then creates fresh work maps and resolves the sections in definition order.
         * Because the maps persist across sections, order matters: a module taken by an earlier
         * section is not offered to later ones. The work fields are nulled at the end, so the same
         * resolver can run again.
         */
        public ResolvedModule run(JSModuleDefinition module, Map<String, String> vars) {
            if ( dependencyTracker != null ) {
                dependencyTracker.startResolution(module);
            }

            // check if we work in a evo context
            if ( pool.findResource(UI5ClientConstants.EVO_MARKER_RESOURCE) != null ) {

                // in an EVO bundle that contains the jQuery.sap.global module, make sure the
                // module gets switched
                fixModuleDefinition(module);
            }

            // setup work structures
            this.placeholderValues = vars;
            // The linked map keeps the order in which modules were selected, and that order
            // becomes the section's module order.
            this.selectedModules = new LinkedHashMap<ModuleName,ModuleInfo>();
            this.visitedModules = new TreeMap<ModuleName,ModuleInfo>();

            // perform the walk through the definition sections
            ResolvedModule resolved = new ResolvedModule(module,vars);

            for (JSModuleSectionDefinition section : module.getSections() ) {
                trace.verbose("  resolving section%s of type %s",
                        section.getSectionName() != null && !section.getSectionName().isEmpty() ? " '" + section.getSectionName() + "'" : "",
                        section.getMode());

                // findSection matches by identity. ResolvedModule built its sections from the same
                // definition list, so the lookup finds each section.
                ResolvedModuleSection resolvedSection = resolved.findSection(section);
                Collection<ModuleName> modules = collectModulesForSection(section);
                // Only Raw sections that ask for it are reordered by DependencyAnalyzer; every
                // other section keeps selection order.
                if ( section.getMode() == ModuleSectionType.Raw && section.isTopologicalSort()) {
                    modules = DependencyAnalyzer.topologicalSort(pool, new ArrayList<ModuleName>(modules), trace);
                    trace.info("sorted raw modules: %s", modules);
                }
                resolvedSection.setModules(modules);
            }

            // discard work structures
            this.selectedModules = null;
            this.visitedModules = null;
            this.placeholderValues = null;

            if ( dependencyTracker != null ) {
                dependencyTracker.endResolution(module, vars);
            }

            return resolved;
        }

    }

    /**
     * Result of a resolution: the definition, the bundle name with placeholders resolved, and one
     * ResolvedModuleSection per definition section in the same order. ModuleResolver.run fills in
     * the sections' module lists.
     */
    public static class ResolvedModule {

        private final JSModuleDefinition moduleDefinition;
        private final ModuleName name;
        private final List<ResolvedModuleSection> sections = new ArrayList<ResolvedModuleSection>();

        public ResolvedModule(JSModuleDefinition moduleDefinition, Map<String, String> vars) {
            this.moduleDefinition = moduleDefinition;
            this.name = (ModuleName) ModuleNamePattern.resolvePlaceholders(moduleDefinition.getName(),vars);
            for(JSModuleSectionDefinition sectionDefinition : moduleDefinition.getSections() ) {
                this.sections.add( new ResolvedModuleSection(this, sectionDefinition) );
            }
        }

        public JSModuleDefinition getDefinition() {
            return moduleDefinition;
        }

        public ModuleName getName() {
            return name;
        }

        public Configuration getConfiguration() {
            return moduleDefinition.getConfiguration();
        }

        /**
         * Matches by reference, not by equals; a section object from another definition raises
         * IllegalArgumentException.
         */
        public ResolvedModuleSection findSection(JSModuleSectionDefinition sectionDefinition) {
            for (ResolvedModuleSection s : sections) {
                if ( s.sectionDefinition == sectionDefinition ) {
                    return s;
                }
            }
            throw new IllegalArgumentException("invalid section");
        }

        public Collection<ResolvedModuleSection> getSections() {
            return sections;
        }

        public boolean containsGlobal() {
            for(Iterator<ResolvedModuleSection> it = sections.iterator(); it.hasNext(); ) {
                ResolvedModuleSection section = it.next();
                return section.getMode() == ModuleSectionType.Raw && section.modules.contains(UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL);
            }
            return false;
        }

        public boolean containsCore() {
            return executes(UI5ClientConstants.MODULE__SAP_UI_CORE_CORE);
        }

        /**
         * True when the module appears in a Raw or Require section, the two kinds whose output
         * runs the module directly (copied code or a requireSync call). Appearing only in a
         * preload or depcache section does not count.
         */
        public boolean executes(ModuleName moduleName) {
            for (ResolvedModuleSection section : sections) {
                if ((section.getMode() == ModuleSectionType.Raw || section.getMode() == ModuleSectionType.Require) &&
                    section.modules.contains(moduleName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Describes the bundle itself. Provided sections are skipped, and Require sections become
         * dependencies. Every other section, DepCache included, contributes its modules as
         * submodules; preload sections use name order, matching the default sort in
         * beforeWriteFunctionPreloadSection. A non-empty Raw section marks the bundle as raw, and
         * modules missing from the pool are left out.
         */
        public ModuleInfo createModuleInfo(ModulePool pool) {
            ModuleInfo bundleInfo = new ModuleInfo();
            bundleInfo.setName(name);
            for (ResolvedModuleSection section : sections) {
                if ( section.getMode() == ModuleSectionType.Provided ) {
                    continue;
                }
                if ( section.getMode() == ModuleSectionType.Require) {
                    bundleInfo.addDependencies(section.modules);
                } else {
                    if ( section.getMode() == ModuleSectionType.Raw && !section.modules.isEmpty() ) {
                        bundleInfo.setRawModule(true);
                    }
                    List<ModuleName> modules = section.modules;
                    if (section.getMode() == ModuleSectionType.PreloadAsFunction || section.getMode() == ModuleSectionType.PreloadAsString ) {
                        modules = new ArrayList<ModuleName>(modules);
                        Collections.sort(modules);
                    }
                    for (ModuleName submodule : modules) {
                        ModuleInfo subinfo = pool.getModuleInfo(submodule);
                        if (subinfo != null) {
                            bundleInfo.addSubModule(subinfo);
                        }
                    }
                }
            }
            return bundleInfo;
        }
    }

    /**
     * Holds one section's resolved module list. getModules returns the internal list itself, not a
     * copy.
     */
    public static class ResolvedModuleSection {
        private final ResolvedModule module;
        private final JSModuleSectionDefinition sectionDefinition;
        private final List<ModuleName> modules = new ArrayList<ModuleName>();

        ResolvedModuleSection(ResolvedModule module, JSModuleSectionDefinition sectionDefinition) {
            this.module = module;
            this.sectionDefinition = sectionDefinition;
        }

        /**
         * Replaces the list rather than appending, so a second call for the same section leaves
         * only the new modules.
         */
        void setModules(Collection<ModuleName> modules) {
            this.modules.clear();
            this.modules.addAll(modules);
        }

        public ResolvedModule getModule() {
            return module;
        }

        public JSModuleSectionDefinition getDefinition() {
            return sectionDefinition;
        }

        public ModuleSectionType getMode() {
            return sectionDefinition.getMode();
        }

        public String getSectionName() {
            return sectionDefinition.getSectionName();
        }

        public boolean isDeclareRawModules() {
            return sectionDefinition.isDeclareRawModules();
        }

        public List<ModuleName> getModules() {
            return modules;
        }
    }

    //
	// implementation state
	//

	// flag to steer 'optimized' default
	private boolean optimizedSources = false;

	// flag to steer auto decoration into bootstrap module
	private boolean shouldDecorate = false;

	// flag to track API modules (module 'jquery.sap.global' or jQuery.sap is available)
	private boolean jqglobalAvailable = false;
	/**
	 * Raw modules written by sections that declare raw modules, waiting to be declared. addSection
	 * flushes them before the next section once jQuery.sap is available, and openModule clears
	 * them. Insertion order is kept in the output.
	 */
	private Collection<ModuleName> missingRawDeclarations = new LinkedHashSet<ModuleName>();

	/**
	 * Output writer for the currently processed output module or <code>null</code>.
	 */
	protected JSWriter outW;



	/**
	 * Creates a bundle module from its definition and writes the result into a file using the
	 * given prefix.
	 *
	 */
	public ModuleInfo createModule(File folder, String prefix, JSModuleDefinition module) throws IOException {
	    Map<String, String> vars = Collections.emptyMap();
        return createModule(folder, prefix, module, vars);
    }

	/**
	 * The output path is the resolved bundle name with the prefix removed by
	 * IOUtils.getPathWithoutPrefix, placed under folder.
	 */
	public ModuleInfo createModule(File folder, String prefix, JSModuleDefinition module, Map<String, String> vars) throws IOException {
		String outputPath = IOUtils.getPathWithoutPrefix(prefix,ModuleNamePattern.resolvePlaceholders(module.getName(), vars).getPath());
		File targetFile = new File(folder, outputPath);
		// Missing parent directories are created before the stream is opened.
		if (!targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		// close is true, so closeModule closes the file stream; the finally closes it when the
		// module fails. The stream overwrites any existing file.
		FileOutputStream os = new FileOutputStream(targetFile, false);
		ModuleInfo bundleInfo;
		try {
			// bundleInfo is used only after a successful return; an exception propagates after the
			// stream has been closed.
			bundleInfo = createModule(os, module,vars, true);
		} finally {
			os.close();
		}
		// File and resource path are known only here, so they are added to the info that the
		// stream variant produced.
		bundleInfo.setFile(targetFile);
		bundleInfo.setResourcePath(outputPath);
		if ( writeSourceMap ) {
		    // The map name comes from moduleName, which openModule set to the resolved bundle
		    // name, so bundle.js gives bundle.js.map beside the bundle. outW still refers to this
		    // bundle's writer, and the segment map is read from it. A write failure is only
		    // traced.
		    File moduleMapFile = new File(targetFile.getParentFile(), moduleName.getBaseName().replaceFirst("\\.js$", ".js.map"));
		    try {
            IOUtils.writeFileUTF8(moduleMapFile, outW.getSegmentMap(module.getName()));
        } catch (IOException e) {
            trace.error("failed to write module map file to %s", moduleMapFile);
        }
		}
		return bundleInfo;
	}

	/**
	 * Creates a bundle module from its definition and writes the result into the given
	 * {@link OutputStream}.
	 */
	public ModuleInfo createModule(OutputStream os, JSModuleDefinition module, boolean close)
	throws IOException {
	    Map<String, String> vars = Collections.emptyMap();
	    return createModule(os, module, vars, close);
	}

	/**
	 * Resolves the definition, sets the per-bundle flags, then writes the header, the
	 * configuration, each section in order, and the footer. The flags and outW are instance state,
	 * so this sequence must not interleave with another bundle on the same builder. The size in
	 * the returned info is the writer's target length after closing.
	 */
	private ModuleInfo createModule(OutputStream os, JSModuleDefinition module, Map<String, String> vars, boolean close)
	throws IOException {

		// A new resolver for each bundle, so resolution state does not carry over between bundles.
		ResolvedModule resolvedModule = new ModuleResolver(trace, pool, moduleDefinitions, dependencyTraceFolder).run(module, vars);

        trace.info("  create '%s'", resolvedModule.getName().getPath());

        // check whether raw modules should be optimized or not
        optimizedSources = pool.findResource(ModuleName.getDebugName(UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL)) != null;

        // detect decoration necessity
        shouldDecorate = decorateBootstrapModule && ((optimizedSources && !debugMode) || optimize) && targetBundleFormat.shouldDecorate(resolvedModule);

        // If a Raw section of the bundle carries jquery.sap.global, declarations wait until
        // writeRaw has emitted it, and writeRaw then sets the flag. Otherwise jQuery.sap counts as
        // available from the start.
        jqglobalAvailable = !resolvedModule.containsGlobal();

        // Must come before writeConfiguration, because it creates outW and writes the decoration
        // header.
        openModule(os, resolvedModule.getName());

        writeConfiguration(resolvedModule.getConfiguration());

        for (ResolvedModuleSection section : resolvedModule.getSections()) {
            trace.info("    adding section%s of type %s",
                    section.getSectionName() != null && !section.getSectionName().isEmpty() ? " '" + section.getSectionName() + "'" : "",
                    section.getMode());
            addSection(section);
        }

        // Writes the footer and flushes; the stream is closed only when close is true.
        closeModule(resolvedModule, close);

        ModuleInfo bundleInfo = resolvedModule.createModuleInfo(pool);
        bundleInfo.setSize(outW.getTargetLength());
        return bundleInfo;
    }

    /**
     * Stores the bundle name for later declare calls and source map names, wraps the stream in a
     * UTF-8 JSWriter, and resets the pending raw declarations. When decorating, the first line
     * marks the page as running optimized sources and opens the try block that closeModule closes.
     * Both steps rely on the same shouldDecorate value, which is set before this call.
     */
    private void openModule(OutputStream os, ModuleName module) throws IOException {
        this.moduleName = module;

        if ( trace.isTrace() ) {
            trace.verbose("create module %s", module);
        }

        // open the output stream file
        outW = createWriter(IOUtils.createStreamWriter(os, "UTF-8", 0));

        // write specific header
        missingRawDeclarations.clear();
        if (shouldDecorate) {
            outW.writeln("window[\"sap-ui-optimized\"] = true;");
            if ( addTryCatchRestartWrapper ) {
                outW.writeln("try {");
            }
        }
    }

    /**
     * Name of the bundle being written. openModule sets it; ensureRawDeclarations, closeModule and
     * createModule's source map step read it.
     */
    private ModuleName moduleName;

    /**
     * Override point for another JSWriter; each bundle gets a new writer built with the current
     * lineSeparator.
     */
    protected JSWriter createWriter(Writer writer) {
		return new JSWriter(writer, lineSeparator);
	}

    /**
     * Footer order matters. The Core boot call sits inside the try block, so a Restart thrown
     * while booting is caught. The catch then closes that block, and the sourceMappingURL comment
     * comes last.
     */
    private void closeModule(ResolvedModule resolvedModule, boolean closeWriter) throws IOException {
        if (resolvedModule.containsCore()) {
            outW.ensureNewLine();
            outW.writeln("// as this module contains the Core, we ensure that the Core has been booted");
            outW.writeln("sap.ui.getCore().boot && sap.ui.getCore().boot();");
        }

        // Must match the try opened in openModule, so it tests the same two flags.
        if ( shouldDecorate && addTryCatchRestartWrapper ) {
            outW.ensureNewLine();
            outW.writeln("} catch(oError) {");
            outW.writeln("if (oError.name != \"Restart\") { throw oError; }");
            outW.writeln("}");
        }

        if ( writeSourceMap && writeSourceMapAnnotation ) {
            outW.ensureNewLine();
            // Uses write, not writeln, so the annotation is the final text with no separator after
            // it.
            outW.write("//# sourceMappingURL=" + moduleName.getBaseName().replaceFirst("\\.js$", ".js.map"));
        }

        // the buffered text reaches the stream even when the caller keeps the stream open
        outW.flush();
        if ( closeWriter ) {
            outW.close();
        }
    }

    /**
     * Flushes pending raw declarations before every section, so the declares for a raw section
     * appear just before the next section. Built-in modes are written here. Any other mode goes to
     * the SectionWriter registered for its name, and an unregistered mode fails with
     * IllegalArgumentException. Provided sections produce no output.
     */
    private void addSection(ResolvedModuleSection section) throws IOException {

        ensureRawDeclarations();
        switch(section.getMode()) {
        case Provided: break;
        case Raw: writeRaw(section); break;
        case PreloadAsFunction: writePreloadFunction(section); break;
        case DepCache: writeDepCache(section); break;
        case Require: writeRequires(section); break;
        default:
        	SectionWriter swriter = getSectionWriter(section.getMode());
        	if (swriter != null) {
        		swriter.write(outW,section,pool);
        	} else {
        		throw new IllegalArgumentException("unknown mode " + section.getMode());
        	}
        }

    }

    /**
     * Does nothing until jQuery.sap is available. It then declares the bundle itself and each
     * pending raw module in legacy dot notation, passing false as the second argument for the raw
     * modules. The list is cleared afterwards, so each module is declared once.
     */
    private void ensureRawDeclarations() throws IOException {
        if ( !missingRawDeclarations.isEmpty() && jqglobalAvailable )  {
            outW.ensureNewLine();
            outW.writeln("jQuery.sap.declare('",moduleName.toUI5LegacyName(),"');");

            for(ModuleName module : missingRawDeclarations) {
                outW.writeln("jQuery.sap.declare('",module.toUI5LegacyName(),"', false);");
            }
            missingRawDeclarations.clear();
        }
    }

    /**
     * An empty configuration writes nothing. Otherwise it emits an IIFE that reuses or creates
     * window['sap-ui-config'] and its resourceRoots, then assigns each property as a JS literal
     * and each resource root as a JS string. Values set earlier on the page are kept unless
     * overwritten by name.
     */
    private void writeConfiguration(Configuration config) throws IOException {
        if ( config.isEmpty() ) {
            return;
        }

        outW.ensureNewLine();
        outW.writeln("(function(window){");

        outW.writeln("  var cfg=window['sap-ui-config']=window['sap-ui-config']||{},");
        outW.writeln("    roots=cfg.resourceRoots=cfg.resourceRoots||{};");

        for(String property : config.getPropertyNames()) {
            outW.writeln("  cfg[", Configuration.asJSString(property), "]=",config.getPropertyAsJSLiteral(property),";");
        }

        for(String prefix : config.getResourceRootPrefixes()) {
            outW.writeln("  roots[", Configuration.asJSString(prefix), "]=",Configuration.asJSString(config.getResourceRoot(prefix)),";");
        }
        outW.writeln("}(window));");
    }

    /**
     * Copies each raw module verbatim in section order, each inside a writer segment for the
     * source map. The traced pair is the pool size (-1 when unknown) and the segment length
     * returned by endSegment. A module that cannot be found is reported and skipped.
     */
    private void writeRaw(ResolvedModuleSection section) throws IOException {
        for (ModuleName module : section.getModules()) {
            ModuleInfo info = pool.getModuleInfo(module);

            URL resource = findResource(module);
            if (resource != null) {
                // write resource
                outW.startSegment(module);
                writeRawModule(module, resource);
                long compressedSize = outW.endSegment();

                trace.info("    %s (%d,%d)", module,info != null ? info.getSize() : -1, compressedSize);

                // store raw declarations or update declared modules
                if ( section.isDeclareRawModules() ) {
                    missingRawDeclarations.add(module);
                }
            } else {
                trace.error("   couldn't find %s", module);
            }

            // if the new module declares the jQuery.sap namespace, then update the jqGlobal flag
            if ( module.equals(UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL) ) {
                jqglobalAvailable = true;
            }
        }
    }

    /**
     * Override point. Starting on a fresh line keeps the copied source from continuing the
     * previous statement.
     */
    protected void writeRawModule(ModuleName module, URL resource) throws IOException {
        outW.ensureNewLine();
        outW.copy(IOUtils.createStreamReader(resource.openStream(), "UTF-8",-1));
    }

    /**
     * Works on a copy of the section list, so the hooks may reorder it without touching the
     * resolved section. Entries are written as "name":body pairs inside the format's wrapper. The
     * comma goes before each written entry after the first, so a module that cannot be found
     * leaves no stray comma. An empty sequence writes no wrapper, but
     * afterWriteFunctionPreloadSection still runs.
     */
    private void writePreloadFunction(ResolvedModuleSection section) throws IOException {

        boolean avoidLazyParsing = section.getDefinition().isAvoidLazyParsing();

        outW.ensureNewLine();

        List<ModuleName> sequence = new ArrayList<ModuleName>(section.getModules());

        // pre-process the collected modules
        beforeWriteFunctionPreloadSection(sequence);

        // rewrite amd modules
        rewritAMDModules(sequence, avoidLazyParsing);

        if (sequence.size() > 0) {
            targetBundleFormat.beforePreloads(outW, section);
            int i = 0;
            for (ModuleName module : sequence) {
                ModuleInfo info = pool.getModuleInfo(module);

                URL resource = findResource(module);
                if (resource != null) {
                    // write resource
                    if (i > 0) {
                        outW.writeln(",");
                    }

                    beforeWritePreloadModule(module, info, resource);
                    outW.write(new String[] { "\t\"", module.toString(), "\":" });
                    outW.startSegment(module);
                    writePreloadModule(module, info, resource, avoidLazyParsing);
                    long compressedSize = outW.endSegment();

                    trace.info("    %s (%d,%d)", module, info != null ? info.getSize() : -1, compressedSize);
                    i++;
                } else {
                    trace.error("    couldn't find %s", module);
                }
            }
            // Ends the last entry's line only when at least one entry was written.
            if (i > 0) {
                outW.writeln();
            }
            targetBundleFormat.afterPreloads(outW, section);
        }

        afterWriteFunctionPreloadSection();
    }

    /**
     * The default order is by module name, the same order createModuleInfo uses for preload
     * submodules; subclasses may override it.
     */
    protected void beforeWriteFunctionPreloadSection(List<ModuleName> sequence) throws IOException {
        // sort the computed sequence
        Collections.sort(sequence);
    }

    /**
     * Hook called after sorting and before writing, with the same mutable sequence; it does
     * nothing here.
     */
    protected void rewritAMDModules(List<ModuleName> sequence, boolean avoidLazyParsing) throws IOException {
    }

    protected void afterWriteFunctionPreloadSection() throws IOException {
    }

    protected void beforeWritePreloadModule(ModuleName module, ModuleInfo info, URL resource) throws IOException {
    }

    /**
     * Chooses the embedding by type. JS that does not need top-level scope becomes a function
     * wrapper, in parentheses when avoidLazyParsing is set. JS that needs top-level scope, and
     * xml, html and json files, become single-quoted literals read as UTF-8. Properties files
     * become literals read as ISO-8859-1, and any other type is rejected. A .js module with no
     * pool info gets the function form.
     */
    protected void writePreloadModule(ModuleName module, ModuleInfo info, URL resource, boolean avoidLazyParsing) throws IOException {
        if (module.hasType(".js") && (info == null || !info.getRequiresTopLevelScope()) ) {
            if (avoidLazyParsing) {
                outW.write("(");
            }
            outW.write("function(){");
            outW.copy(IOUtils.createStreamReader(resource.openStream(), "UTF-8",-1));

            // Emitted inside the function after the copied source, so each assignment reads the
            // name as declared in that body.
            exportGlobalNames(info);

            // The closing brace goes on a new line, so a trailing line comment in the module
            // cannot swallow it.
            outW.ensureNewLine();
            outW.write("}");
            if (avoidLazyParsing) {
                outW.write(")");
            }
        } else if ( module.hasType(".js") || module.hasType(".xml") || module.hasType(".html") || module.hasType(".json") ) {
            if ( module.hasType(".js") ) {
                trace.warning("**** warning: module %s requires top level scope and can only be embedded as a string (requires 'eval')",module);
            }
            outW.write("'");
            // The escaping writer encodes the content for the surrounding single quotes. It is
            // flushed before the closing quote, so no buffered text lands after that quote.
            Writer escapeWriter = new JSStringLiteralWriter(outW, true);
            Reader in = IOUtils.createStreamReader(resource.openStream(), "UTF-8",-1);
            IOUtils.copy(in,escapeWriter);
            escapeWriter.flush();
            outW.write("'");
        } else if (module.hasType(".properties")) {
            outW.write("'");
            Writer escapeWriter = new JSStringLiteralWriter(outW, true);
            Reader in = IOUtils.createStreamReader(resource.openStream(), "ISO-8859-1",-1);
            IOUtils.copy(in,escapeWriter);
            escapeWriter.flush();
            outW.write("'");
        } else {
            throw new IllegalArgumentException("don't know how to embed module " + module);
        }
    }

    /**
     * Writes one this.name=name; line for each exposed global of a known module; modules without
     * pool info get nothing.
     */
    protected void exportGlobalNames(ModuleInfo info) throws IOException {
        if ( info == null ) {
            return;
        }
        // export global variables declared in the just copied module
        outW.ensureNewLine();
        for (String globalName : info.getExposedGlobalNames()) {
            outW.writeln("this.",globalName,"=",globalName,";");
        }
    }

    /**
     * Emits a map from each module to its direct dependencies, leaving out conditional and
     * implicit ones. For example, a.js depending on b.js and c.js gives "a.js":["b.js","c.js"]. A
     * module with no remaining dependency is skipped entirely, and the comma logic counts only
     * written entries.
     */
    private void writeDepCache(ResolvedModuleSection section) throws IOException {
        outW.ensureNewLine();

        List<ModuleName> sequence = new ArrayList<ModuleName>(section.getModules());
        if (sequence.size() > 0) {
            targetBundleFormat.beforeH2Preloads(outW);
            int i = 0;
            for (ModuleName module : sequence) {
                ModuleInfo info = pool.getModuleInfo(module);
                if (info != null) {
                    StringBuilder buf = new StringBuilder(1024);
                    for (ModuleName dep : info.getDependencies()) {
                        if ( !info.isConditionalDependency(dep) && !info.isImplicitDependency(dep) ) {
                            if ( buf.length() > 0 ) {
                                buf.append(',');
                            }
                            buf.append("\"").append(dep.toString()).append("\"");
                        }
                    }
                    if ( buf.length() > 0 ) {
                        if (i > 0) {
                            outW.writeln(",");
                        }
                        outW.write(new String[] { "\"", module.toString(), "\":[" + buf + "]" });
                        i++;
                    } else {
                        trace.debug("    skipped %s, no dependencies", module);
                    }
                } else {
                    trace.error("    couldn't find %s", module);
                }
            }
            if (i > 0) {
                outW.writeln();
            }
            targetBundleFormat.afterH2Preloads(outW);
        }
    }

    /**
     * One synchronous require per module, in section order; both formats emit the same call.
     */
    private void writeRequires(ResolvedModuleSection section) throws IOException {
        outW.ensureNewLine();
        for(ModuleName module : section.getModules()) {
            targetBundleFormat.requireSync(outW,module);
        }
    }

   
    /**
     * Cache of one section writer per mode name, created on first use and kept for this builder's
     * lifetime.
     */
    private final Map<String, SectionWriter> writers = new HashMap<String, SectionWriter>();
    /**
     * Checks the cache first; otherwise it instantiates the registered class with this builder and
     * trace, then caches the result. It returns null for a mode with no registered class, and
     * addSection turns that into an error. Reflection failures become IllegalStateException.
     */
    SectionWriter getSectionWriter(ModuleSectionType mode) {
    	SectionWriter swriter = writers.get(mode.toString());
    	if (swriter == null) {
    		Constructor<? extends SectionWriter> ctor = writerClasses.get(mode.toString());
    		if (ctor != null) {
    			try {
					swriter = ctor.newInstance(this,trace);
					writers.put(mode.toString(), swriter);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e);
				} catch (InstantiationException e) {
					throw new IllegalStateException(e);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
    		}
    	}
    	return swriter;
    }

    // ========== collection of variants to write different outputs ===========

    interface PerfKeys {
        String RESOLVE_MODULE = "RESOLVE";
        String OVERALL_MODULE_CREATION = "ALL";
        String MODULE_OPEN = "OPEN";
        String MODULE_CLOSE = "CLOSE";
        String WRITE_RAW_MODULES = "WR.RAW";
        String WRITE_PRELOAD_FUNCTIONS = "WR.PL.FUNC";
        String WRITE_DEP_CACHE = "WR.DEP.CACHE";
        String WRITE_REQUIRE_CALLS = "WR.REQ";
    }

	/**
	 * Format strategy: the wrappers for preload and depcache sections, the synchronous require
	 * call, and the decoration test that createModule uses.
	 */
	protected static abstract class BundleFormatImpl {
		abstract void beforePreloads(JSWriter outW, ResolvedModuleSection section) throws IOException;
		abstract void afterPreloads(JSWriter outW, ResolvedModuleSection section) throws IOException;
		abstract void beforeH2Preloads(JSWriter outW) throws IOException;
		abstract void afterH2Preloads(JSWriter outW) throws IOException;
		abstract void requireSync(JSWriter outW, ModuleName module) throws IOException;
		abstract boolean shouldDecorate(ResolvedModule rm);
		public abstract boolean supportsNativeDefine();
	}

	/**
	 * Legacy format. Preloads go through jQuery.sap.registerPreloadedModules with a version 2.0
	 * envelope, producing a "name", a "version" and a "modules" object closed by }});. Depcache
	 * sections are disabled: their entries are turned into a JS comment after a string statement.
	 */
	static class UI5BundleFormat extends JSMergedModuleBuilder.BundleFormatImpl {

		void beforePreloads(JSWriter outW, ResolvedModuleSection section) throws IOException {
			outW.writeln("jQuery.sap.registerPreloadedModules({");
			// The name is written only when the section has one; version and modules always
			// follow, so the comma after the name stays valid.
			if (section.getSectionName() != null) {
				outW.writeln("\"name\":\"", section.getSectionName(),"\",");
			}
			outW.writeln("\"version\":\"2.0\",");
			outW.writeln("\"modules\":{");
		}

		void afterPreloads(JSWriter outW, ResolvedModuleSection section) throws IOException {
			outW.writeln("}});");
		}

		void beforeH2Preloads(JSWriter outW) throws IOException {
			// Opens a block comment that afterH2Preloads closes, so the depcache entries written
			// in between end up commented out.
			outW.writeln("\"unsupported\"; /* Bundle format 'h2' not supported (requires ui5loader)");
		}

		void afterH2Preloads(JSWriter outW) throws IOException {
			outW.writeln("*/");
		}

		void requireSync(JSWriter outW, ModuleName module) throws IOException {
			outW.writeln("sap.ui.requireSync(\"", module.toRequireJSName(), "\");");
		}

		/**
		 * Decorates only bundles that execute jquery.sap.global.
		 */
		boolean shouldDecorate(ResolvedModule rm) {
		    return rm.executes(UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL);
		}
		
		@Override
		public boolean supportsNativeDefine() {
			return false;
		}

	}

	/**
	 * ui5loader format. Preloads become sap.ui.require.preload({...}) with the section name as an
	 * optional second argument, and depcache entries go into
	 * sap.ui.loader.config({depCacheUI5:{...}}).
	 */
	static class EVOBundleFormat extends JSMergedModuleBuilder.BundleFormatImpl {

		void beforePreloads(JSWriter outW, ResolvedModuleSection section) throws IOException {
			outW.writeln("sap.ui.require.preload({");
		}

		void afterPreloads(JSWriter outW, ResolvedModuleSection section) throws IOException {
			// Uses write, not writeln, so the optional name follows the brace on the same line.
			// For example, section sec gives },"sec" and then ); on the next line, and no name
			// gives });.
			outW.write("}");
			if (section.getSectionName() != null) {
				outW.writeln(",\"", section.getSectionName(),"\"");
			}
			outW.writeln(");");
		}

		void beforeH2Preloads(JSWriter outW) throws IOException {
			outW.writeln("sap.ui.loader.config({depCacheUI5:{");
		}

		void afterH2Preloads(JSWriter outW) throws IOException {
			outW.writeln("}});");
		}

		void requireSync(JSWriter outW, ModuleName module) throws IOException {
			outW.writeln("sap.ui.requireSync(\"", module.toRequireJSName(), "\");");
		}

		/**
		 * Decorates bundles that execute the loader, its autoconfig, jquery.sap.global or the
		 * Core.
		 */
		boolean shouldDecorate(ResolvedModule rm) {
		    return rm.executes(UI5ClientConstants.MODULE__UI5LOADER)
    		    || rm.executes(UI5ClientConstants.MODULE__UI5LOADER_AUTOCONFIG)
    		    || rm.executes(UI5ClientConstants.MODULE__JQUERY_SAP_GLOBAL)
                || rm.executes(UI5ClientConstants.MODULE__SAP_UI_CORE_CORE);
		}
		
		@Override
		public boolean supportsNativeDefine() {
			return false;
		}
	}

	/**
	 * Base for custom section writers. Subclasses need a public constructor taking
	 * (JSMergedModuleBuilder, Trace), because registerSectionWriterClass looks it up and
	 * getSectionWriter invokes it.
	 */
	public static abstract class SectionWriter {
		protected final Trace trace;
		protected final JSMergedModuleBuilder builder;

		protected SectionWriter(JSMergedModuleBuilder builder, Trace trace) {
			this.trace = trace;
			this.builder = builder;
		}

		protected abstract void write(JSWriter outW, ResolvedModuleSection section, ModulePool pool) throws IOException;
	}
	
    /**
     * Static and concurrent: registrations are shared by all builders and may come from any
     * thread. A later registration for the same mode replaces the earlier one, but a builder that
     * already cached a writer keeps using it.
     */
    private static final Map<String, Constructor<? extends SectionWriter>> writerClasses = new ConcurrentHashMap<String, Constructor<? extends SectionWriter>>();

	/**
	 * Fails at once with IllegalArgumentException when the class lacks the public
	 * (JSMergedModuleBuilder, Trace) constructor, so a bad registration is caught here rather than
	 * while a bundle is written. The mode string must equal the ModuleSectionType's toString value
	 * to be found.
	 */
	public static void registerSectionWriterClass(String mode, Class<? extends SectionWriter> writerClass) {
		try {
			Constructor<? extends SectionWriter> ctor = writerClass.getConstructor(JSMergedModuleBuilder.class, Trace.class);
			writerClasses.put(mode, ctor);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
