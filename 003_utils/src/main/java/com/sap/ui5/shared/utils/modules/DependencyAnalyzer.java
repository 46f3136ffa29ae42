package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Analyzer for dependencies between JS modules and their minimal set of modules.
 */
public class DependencyAnalyzer {

	/**
	 * Analyzes the dependencies for the given module names and creates a list in topological sort order.
	 * <p>
	 * All module names should exist in the given pool.
	 * 
	 * @param pool the pool for which to analyze dependencies
	 * @param moduleNames a list of module names contained in the pool
	 * @param trace a trace to write the fail message to
	 * @return a sorted list of all given module names
	 * @throws IllegalStateException if not all modules could be sorted, e.g. cyclic dependencies
	 */
	public static List<ModuleName> topologicalSort(ModulePool pool, Collection<ModuleName> moduleNames, Trace trace) {

		// Known cycles are consumed in pool order, one per stalled round, so each cycle is tried
		// at most once per sort.
		Iterator<Collection<ModuleName>> cycles = pool.getCycles().iterator();

		// Only edges between the given modules are built; a module missing from the pool gets no
		// node and is treated as dependency-free below.
		Map<ModuleName, GraphNode> graph = createDependencyGraph(pool, moduleNames, false, trace);

		// now iterate until all modules are moved to sorted list
		List<ModuleName> sequence = new ArrayList<ModuleName>();
		// Each round either moves at least one module to the sequence or ends the loop, so it
		// always terminates.
		while (true) {

			boolean modified = false;

			// put all modules without remaining dependencies into sequence
			Iterator<ModuleName> it = moduleNames.iterator();
			while (it.hasNext()) {
				ModuleName moduleName = it.next();
				GraphNode node = graph.get(moduleName);
				// A null node means the module was not found in the pool; it is emitted as soon as
				// it is reached.
				if (node == null || node.outgoing.isEmpty()) {
					sequence.add(moduleName);

					// remove module from list
					it.remove();
					modified = true;

					// remove the edges from modules that depend on it
					if (node != null) {
						for (GraphNode dependent : node.incoming) {
							dependent.outgoing.remove(node);
						}
					}
				}
			}
			// Cycle resolution is only attempted after plain sorting stalls, so all acyclic
			// modules are emitted first.
			if (modified) {
				continue;
			}

			if (moduleNames.size() > 0 && cycles.hasNext()) {
					
				Collection<ModuleName> cycle = cycles.next();
				trace.debug("trying to resolve cycle %s", cycle);
				
				// check if resolving is even possible
				for (ModuleName moduleName : cycle) {
					// Every member of the cycle must still be unsorted; a member already emitted
					// or never given means the cycle entry does not match the graph.
					if (moduleNames.contains(moduleName)) {
						trace.debug("  %s:%d", moduleName, graph.get(moduleName).outgoing.size());
					} else {
						throw new IllegalStateException("Misconfigured cycle, cannot resolve. Remaining modules: " + moduleNames + ", cycle info=" + cycle);
					}
				}
				
				// try to resolve known cycles by putting its contents in a fixed order
				for (ModuleName moduleName : cycle) {
					GraphNode node = graph.get(moduleName);
					
					// remove all outgoing edges from the cycle
					for (ModuleName cycleName : cycle) {
						// Edges inside the cycle are dropped so the members can be emitted in the
						// cycle's own order once their outside dependencies are gone.
						node.outgoing.remove(graph.get(cycleName));
					}
					
					// maybe this is the last one of the cycle?
					if (node.outgoing.isEmpty()) {
						sequence.add(moduleName);
						moduleNames.remove(moduleName);
						modified = true;
						
						// remove the edges from modules that depend on it
						for (GraphNode dependent : node.incoming) {
							dependent.outgoing.remove(node);
						}
					}
				}
			}

			// No progress and no more known cycles left to try: stop and report what remains.
			if (!modified) {
				break;
			}
		}

		if (!moduleNames.isEmpty()) {
			// CycleFinder lists the remaining cycles in the graph to explain the failure.
			throw new IllegalStateException("failed to resolve cyclic dependencies: " + new CycleFinder(graph).toString());
		}

		trace.verbose("module sequence: %s", sequence);
		return sequence;
	}

	/**
	 * Analyzes the dependencies for the given module names and creates a list that only consists of the minimal required modules (the 'roots').
	 * <p>
	 * Modules included by pseudo modules and renderers whose control is also contained are not considered.
	 * 
	 * @param pool the pool for which to analyze dependencies
	 * @param moduleNames a list of module names contained in the pool
	 * @param trace a trace to write the fail message to
	 * @return the modules on which no other of the remaining modules depends
	 */
	public static List<ModuleName> minimalSpanningSet(ModulePool pool, Collection<ModuleName> moduleNames, Trace trace) {

		// First pass only fills pseudoModules; the visited set is thrown away right after.
		Collection<ModuleName> tmpModuleNames = new TreeSet<ModuleName>();
		Set<ModuleName> pseudoModules = new TreeSet<ModuleName>();
		for (ModuleName moduleName : moduleNames) {
			collectPseudoModules(pool, tmpModuleNames, pseudoModules, moduleName);
		}

		tmpModuleNames = new LinkedHashSet<ModuleName>(moduleNames);
		tmpModuleNames.removeAll(pseudoModules);

		// remove renderers if their controller is there
		for (Iterator<ModuleName> it = tmpModuleNames.iterator(); it.hasNext();) {
			ModuleName moduleName = it.next();
			String modulePath = moduleName.toString();
			// Example: "a/b/ButtonRenderer.js" is dropped when "a/b/Button.js" is also in the set.
			if (modulePath.endsWith("Renderer.js")) {
				ModuleName ctrl = ModuleName.valueOf(modulePath.substring(0, modulePath.length() - "Renderer.js".length()) + ".js");
				if (tmpModuleNames.contains(ctrl)) {
					it.remove();
				}
			}
		}

		// Only indegrees are needed here, so no incoming sets are built.
		Map<ModuleName, GraphNode> graph = createDependencyGraph(pool, tmpModuleNames, true, trace);

		List<ModuleName> sequence = new ArrayList<ModuleName>();
		for (GraphNode node : graph.values()) {
			// Indegree 0 means no other remaining module depends on this one, making it a root.
			if (node.indegree == 0) {
				sequence.add(node.name);
			}
		}

		trace.verbose("module sequence: %s", sequence);
		return sequence;
	}

	/**
	 * Node of the dependency graph; outgoing points to dependencies, incoming to dependents.
	 * incoming is null when only indegree is tracked.
	 */
	static class GraphNode {
		final ModuleName name;
		final Set<GraphNode> outgoing = new HashSet<GraphNode>();
		final Set<GraphNode> incoming;
		int indegree = 0;
		GraphNode(ModuleName name, boolean indegreeOnly) {
			this.name = name;
			this.incoming = indegreeOnly ? null : new HashSet<GraphNode>();
		}
		@Override
		public String toString() {
			// Object.toString keeps nodes of equal name apart in debug output.
			return name + ":" + super.toString();
		}
	}

	private static Map<ModuleName, GraphNode> createDependencyGraph(ModulePool pool, Collection<ModuleName> moduleNames, boolean indegreeOnly, Trace trace) {
		Map<ModuleName, GraphNode> graph = new HashMap<ModuleName, GraphNode>(moduleNames.size());

		// for all modules that we need to find the right order for
		for (ModuleName moduleName : moduleNames) {

			// find the appropriate ModuleInfo object
			ModuleInfo module = pool.getModuleInfo(moduleName);
			if (module == null) {
				trace.error("module %s not found in pool", moduleName);
			} else {

				// get the corresponding dependency node
				GraphNode node = graph.get(moduleName);
				if (node == null) {
					node = new GraphNode(moduleName, indegreeOnly);
					graph.put(moduleName, node);
				}

				// for all (static) dependencies of that module...
				for (ModuleName dep : module.getDependencies()) {

					// ... determine whether they exist and whether they come from a conditional dependency
					if (module.isConditionalDependency(dep)) {
						continue;
					}

					// when ok, register the dependency
					ModuleInfo depModule = pool.getModuleInfo(dep);
					// Dependencies outside the requested set are ignored; the graph only spans
					// moduleNames.
					if (depModule != null && moduleNames.contains(dep)) {
						GraphNode depNode = graph.get(dep);
						if (depNode == null) {
							depNode = new GraphNode(dep, indegreeOnly);
							graph.put(dep, depNode);
						}
						node.outgoing.add(depNode);
						if (indegreeOnly) {
							depNode.indegree++;
						} else {
							depNode.incoming.add(node);
						}
					}
				}
			}
		}
		return graph;
	}

	/**
	 * Collects every cycle reachable by depth-first search over outgoing edges, without
	 * duplicates.
	 */
	private static class CycleFinder {
		private final Stack<ModuleName> stack = new Stack<ModuleName>();
		private final Map<String,List<ModuleName>> cycles = new TreeMap<String, List<ModuleName>>();
		CycleFinder(Map<ModuleName, GraphNode> graph) {
			dfs(graph.values());
		}
		private void dfs(Collection<GraphNode> nodes) {
			for (GraphNode node : nodes) {
				// A name already on the stack closes a cycle from that position to the top.
				int pos = stack.indexOf(node.name);
				if (pos < 0) {
					stack.push(node.name);
					dfs(node.outgoing);
					stack.pop();
				} else {
					List<ModuleName> cycle = new ArrayList<ModuleName>(stack.subList(pos, stack.size()));
					ModuleName first = new TreeSet<ModuleName>(cycle).first();
					// Rotates the cycle to start at its smallest name, so [b, c, a] and [a, b, c]
					// map to the same key and are stored once.
					while (!first.equals(cycle.get(0))) {
						ModuleName e = cycle.remove(0);
						cycle.add(e);
					}
					String str = cycle.toString();
					if (!cycles.containsKey(str)) {
						cycles.put(str, cycle);
					}
				}
			}
		}
		@Override
		public String toString() {
			int count = 1;
			StringBuilder buf = new StringBuilder();
			for (List<ModuleName> cycle : cycles.values()) {
				if (count > 1) {
					buf.append(", ");
				}
				if (cycles.size() > 1) {
					buf.append("cycle ").append(count).append(": ");
				}
				for (ModuleName module : cycle) {
					// Example output: "a -> b -> a" for a single two-module cycle, with "cycle n:
					// " prefixes when there are several.
					buf.append(module).append(" -> ");
				}
				buf.append(cycle.get(0));
				count++;
			}
			return buf.toString();
		}
	}

	private static void collectPseudoModules(ModulePool pool, Collection<ModuleName> visitedModules, Collection<ModuleName> pseudoModules, ModuleName moduleName) {
		// The visited set stops recursion on already seen or cyclic includes.
		if (visitedModules.add(moduleName)) {
			ModuleInfo module = pool.getModuleInfo(moduleName);
			if (module != null && module.getSubModules().size() > 0) {
				// For library.js only its submodules count as pseudo; the library module itself is
				// kept and not followed.
				if (moduleName.hasBaseName("library.js")) {
					pseudoModules.addAll(module.getSubModules());
				} else {
					pseudoModules.add(moduleName);
					for (ModuleName included : module.getSubModules()) {
						collectPseudoModules(pool, visitedModules, pseudoModules, included);
					}
				}
			}
		}
	}
}
