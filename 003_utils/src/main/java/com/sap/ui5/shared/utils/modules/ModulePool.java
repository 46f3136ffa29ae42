package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xml.sax.SAXException;

/**
 * This class represents the set of all modules of a library and provides a
 * structured view on those modules.
 */
public abstract class ModulePool implements ModuleResourceProvider {

	/**
	 * @return Composite module pool, auto-adds library definitions (library.dependencies.xml)
	 *         that it finds in the given Classloader
	 */
	public static ModulePool createInstance(ClassLoader loader, Trace trace) {
		return new CompositeModulePool(loader, trace);
	}

	protected final Trace trace;

	protected ModulePool(Trace trace) {
		this.trace = trace;
	}

	public abstract void addModuleInfo(ModuleInfo module);

	/**
	 * Returns the module meta data for the given module name or
	 * <code>null</code> if the module is unknown.
	 */
	public abstract ModuleInfo getModuleInfo(ModuleName moduleName);

	/**
	 * Returns an iterable representation of all module meta data stored in the
	 * module pool.
	 */
	public abstract Iterable<ModuleInfo> getModuleInfos();

	/**
	 * Returns a list of cycles. Each cycle is a represented as a collection of
	 * module names.
	 */
	public abstract List<Collection<ModuleName>> getCycles();

	@Override
	public abstract URL findResource(ModuleName moduleName);

	/**
	 * Simple pool representation that keeps its modules and cycles in memory
	 */
	public static class SimpleModulePool extends ModulePool {

		Map<ModuleName, ModuleInfo> allModules = new TreeMap<ModuleName, ModuleInfo>();

		List<Collection<ModuleName>> cycles = new ArrayList<Collection<ModuleName>>();

		public SimpleModulePool(Trace trace) {
			super(trace);
		}

		@Override
		public ModuleInfo getModuleInfo(ModuleName moduleName) {
			return allModules.get(moduleName);
		}

		@Override
		public Iterable<ModuleInfo> getModuleInfos() {
			return allModules.values();
		}

		@Override
		public List<Collection<ModuleName>> getCycles() {
			return cycles;
		}

		@Override
		public void addModuleInfo(ModuleInfo module) {
			allModules.put(module.getName(), module);
		}

		public void addCycle(Collection<ModuleName> cycle) {
			cycles.add(cycle);
		}

		@Override
		public String toString() {
			return super.toString() + ":" + allModules.toString();
		}

		@Override
		public URL findResource(ModuleName moduleName) {
			ModuleInfo info = getModuleInfo(moduleName);
			File file = info == null ? null : info.getFile();
			try {
				return file == null ? null : file.toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(
						"failed to get URL for file " + file, e);
			}
		}
	}

	/**
	 * Wraps a list of other module pools that are queried in the order of the
	 * list; library pools found via the class loader are added on demand
	 */
	public static class CompositeModulePool extends ModulePool {

		private final ClassLoader loader;
		private final Set<String> checkedLibraryCandidates = new HashSet<String>();
		private final List<ModulePool> pools = new ArrayList<ModulePool>();
		/**
		 * Once created, the transient pool sits at index 0 so that modules added directly take
		 * precedence over every library pool.
		 */
		private ModulePool transientPool; // if set the pool is already in pools

		CompositeModulePool(ClassLoader loader, Trace trace) {
			super(trace);
			this.loader = loader;
			// eagerly register the sap.ui.core library, if available
			checkAndAddLibrary("sap/ui/core");
		}

		/**
		 * internally puts the module into a transient pool that is queried
		 * before all other pools
		 */
		@Override
		public void addModuleInfo(ModuleInfo module) {
			if (transientPool == null) {
				transientPool = new SimpleModulePool(trace);
				pools.add(0, transientPool);
			}
			transientPool.addModuleInfo(module);
		}

		@Override
		public ModuleInfo getModuleInfo(ModuleName moduleName) {
			// step 1: check each pool
			for (ModulePool pool : pools) {
				ModuleInfo info = pool.getModuleInfo(moduleName);
				if (info != null)
					return info;
			}
			// step 2: if not found, find "namespaces" and look for an "own" pool
			String libName = moduleName.toString();
			// The loop tries ever shorter prefixes, e.g. "a/b/c.js" probes "a/b" then "a"; p > 0
			// keeps a leading empty prefix from being tried.
			for (int p = libName.lastIndexOf('/'); p > 0; p = libName
					.lastIndexOf('/')) {
				libName = libName.substring(0, p);
				ModulePool pool = checkAndAddLibrary(libName);
				if (pool != null) {
					ModuleInfo info = pool.getModuleInfo(moduleName);
					if (info != null)
						return info;
				}
			}
			return null;
		}

		@Override
		public Iterable<ModuleInfo> getModuleInfos() {
			return new Iterable<ModuleInfo>() {
				@Override
				public Iterator<ModuleInfo> iterator() {
					return new Iterator<ModuleInfo>() {
						int i = 0;
						Iterator<ModuleInfo> it = null;

						@Override
						public boolean hasNext() {
							// Empty sub-pools are skipped. next() relies on hasNext() having been
							// called first, otherwise it is null on first use.
							while (it == null || !it.hasNext()) {
								if (i >= pools.size())
									return false;
								it = pools.get(i++).getModuleInfos().iterator();
							}
							return true;
						}

						@Override
						public ModuleInfo next() {
							return it.next();
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					};
				}
			};
		}

		@Override
		public List<Collection<ModuleName>> getCycles() {
			List<Collection<ModuleName>> list = new ArrayList<Collection<ModuleName>>();
			for (ModulePool pool : pools) {
				list.addAll(pool.getCycles());
			}
			return list;
		}

		/**
		 * Add a module pool at the end of the list of pools.
		 */
		public void addPool(SimpleModulePool pool) {
			pools.add(pool);
		}

		private ModulePool checkAndAddLibrary(String lib) {
			// check #checkedLibraryCandidates. 'add' will return false if the Set already contains the item
			if (checkedLibraryCandidates.add(lib)) {
				URL depUrl = findClasspathResource(lib
						+ "/library.dependencies.xml");
				if (depUrl != null) {
					ModulePool libpool = ModulePool.get(depUrl, trace);
					if (libpool != null) {
						pools.add(libpool);
						trace.info("  added module pool '%s' from '%s'", lib,
								depUrl);
						return libpool;
					}
				}
				trace.debug(
						"  there was no pool for candidate namespace '%s'",
						lib);
			}
			return null;
		}

		@Override
		public URL findResource(ModuleName moduleName) {
			// The classpath is preferred over file info from the pools.
			URL url = findClasspathResource(moduleName.getPath());
			if (url == null) { // not found on the (combined) classpath
				ModuleInfo info = getModuleInfo(moduleName);
				if (info != null && info.getFile() != null)
					try {
						url = info.getFile().toURI().toURL();
					} catch (MalformedURLException e) {
						throw new IllegalArgumentException(
								"failed to convert file to URL for "
										+ info.getFile(), e);
					}
			}
			return url;
		}

		private URL findClasspathResource(String resourceName) {
			// Resources under META-INF/resources win over a plain resource of the same name.
			URL url = loader.getResource("META-INF/resources/" + resourceName);
			if (url == null)
				url = loader.getResource(resourceName);
			trace.debug(
					"  classpath resource for '%s': '%s'",
					resourceName, url);
			return url;
		}

		@Override
		public String toString() {
			return pools.toString();
		}
	}

	// ------------------------------------------------------------------------------------------------- static utils

	static final XMLUtils xmlUtils = new XMLUtils();

	/**
	 * @return get a module pool from an url with a internal cache to ensure
	 * 	that the pools are not loaded multiple times!
	 */
	public static synchronized ModulePool get(URL url, Trace trace) {
		// Pools are cached per URL for the whole process, shared by all composites and never
		// evicted.
		if (!pools.containsKey(url)) {
			SimpleModulePool pool = null;
			try {
				if (trace.isDebug())
					trace.debug("loading pool info from %s", url);
				InputStream in = url.openStream();
				if (in == null)
					throw new IllegalArgumentException("resource not found:"
							+ url);
				ModulePoolReader reader = new ModulePoolReader(
						trace);
				try {
					pool = reader.read(in);
				} finally {
					// closed on a parse failure too
					in.close();
				}
				trace.debug("  loaded");
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			} catch (SAXException e) {
				throw new IllegalArgumentException(e);
			}
			pools.put(url, pool);
		}
		return pools.get(url);
	}

	// stores read pools in memory
	private static Map<URL, ModulePool> pools = new HashMap<URL, ModulePool>();

}
