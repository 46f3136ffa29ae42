/*
 * Runs each library build job once through its public calls and compares the files it writes with
 * exact expected text. The jobs are merged JS and CSS bundles, theme parameter lists, pool files,
 * the resources list, the IE9 CSS split and performance counting. Most tests use the pool that
 * pool() builds from the test class loader, which finds the sample library my.lib. Output goes to
 * a temporary folder that the rule creates fresh for each test.
 */
package com.sap.ui5.shared.utils.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.perfmon.PerfMeasurement;
import com.sap.ui5.shared.utils.resources.ResourcesListWriter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each library job, through the public calls, on the library "my.lib" that the test
 * class path holds under META-INF/resources.
 */
public class LibraryJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Trace.NONE keeps the jobs silent; the class loader supplies the library sources.
	 */
	static ModulePool pool() {
		return ModulePool.createInstance(LibraryJobsTest.class.getClassLoader(), Trace.NONE);
	}

	/**
	 * Writes the XML to a new temporary file so ModuleDefinitionReader can read it like a real
	 * definition.
	 */
	File definition(String xml) throws IOException {
		File file = tmp.newFile();
		IOUtils.writeFileUTF8(file, xml);
		return file;
	}

	static String read(File file) throws IOException {
		return IOUtils.readFileUTF8(file).toString();
	}

	@Test
	public void jsBundleHasRawPreloadAndRequireSections() throws IOException {
		JSModuleDefinition module = (JSModuleDefinition) ModuleDefinitionReader.read(
				getClass().getClassLoader().getResource("META-INF/resources/my/lib/bundle.xml"));
		JSMergedModuleBuilder builder = new JSMergedModuleBuilder(Trace.NONE);
		builder.setPool(pool());
		// Fixes the separator to "\n" so the expected bundle text is the same on every platform.
		builder.setLineSeparator("\n");

		// The bundle is written into the temporary root as bundle.js.
		ModuleInfo info = builder.createModule(tmp.getRoot(), "my/lib", module);

		// Expected order: the config block, the raw module, declares for the bundle and the raw
		// module, a preload section that wraps A and B as functions under "my.lib.preload", then a
		// synchronous require of A.
		assertEquals("(function(window){\n"
				+ "  var cfg=window['sap-ui-config']=window['sap-ui-config']||{},\n"
				+ "    roots=cfg.resourceRoots=cfg.resourceRoots||{};\n"
				+ "  cfg['noConflict']=false;\n"
				+ "}(window));\n"
				+ "window.raw = true;\n"
				+ "jQuery.sap.declare('my.lib.bundle');\n"
				+ "jQuery.sap.declare('my.lib.raw', false);\n"
				+ "sap.ui.require.preload({\n"
				+ "\t\"my/lib/A.js\":function(){sap.ui.define(['./B'], function(B) { return 'A' + B; });\n}"
				+ ",\n\t\"my/lib/B.js\":function(){var B = 'B';\nthis.B=B;\n}\n"
				+ "},\"my.lib.preload\"\n);\n"
				+ "sap.ui.requireSync(\"my/lib/A\");\n", read(new File(tmp.getRoot(), "bundle.js")));
		// The sub-modules come in the order the bundle writes them: the raw module first, then A
		// and B.
		assertEquals(Arrays.asList(ModuleName.valueOf("my/lib/raw.js"), ModuleName.valueOf("my/lib/A.js"),
				ModuleName.valueOf("my/lib/B.js")), Arrays.asList(info.getSubModules().toArray()));
	}

	@Test
	public void cssBundleRewritesRelativeUrls() throws IOException {
		// The name holds the __theme__ and __dir__ placeholders; with theme "base" the output is
		// expected at merged/themes/base/all.css.
		CSSModuleDefinition module = (CSSModuleDefinition) ModuleDefinitionReader.read(definition(
				"<css-module><name>merged/themes/__theme__/all__dir__.css</name>"
				+ "<include><library-theme>my.lib</library-theme></include></css-module>"));
		CSSMergedModuleBuilder builder = new CSSMergedModuleBuilder(Trace.NONE);
		builder.setPool(pool());

		// createModule writes the CSS and createLESSModule writes a LESS file that imports the
		// library's LESS source.
		builder.createModule(tmp.getRoot(), null, module, "base", false, false);
		builder.createLESSModule(tmp.getRoot(), null, module, "base");

		// The merged file sits three folders deep, so a relative URL gains "../../../" and the
		// library path. Absolute and data URLs stay unchanged.
		assertEquals(".a{background:url(../../../my/lib/themes/base/img/a.png)}\n"
				+ ".b{background:url('/abs.png')}\n"
				+ ".c{background:url(data:image/png;base64,AA==)}\n",
				read(new File(tmp.getRoot(), "merged/themes/base/all.css")));
		// Unlike the JS bundle, the LESS line ends with the platform separator.
		assertEquals("@import \"../../../my/lib/themes/base/library.less\";" + System.getProperty("line.separator"),
				read(new File(tmp.getRoot(), "merged/themes/base/all.less")));
	}

	@Test
	public void themeParametersBundleListsEachLibrary() throws IOException {
		ThemeParametersModuleDefinition module = (ThemeParametersModuleDefinition) ModuleDefinitionReader.read(definition(
				"<theme-parameters-module><name>merged/themes/__theme__/library-parameters__dir__.json</name>"
				+ "<library-theme>my.lib, my.lib</library-theme></theme-parameters-module>"));
		ThemeParametersMergedModuleBuilder builder = new ThemeParametersMergedModuleBuilder(Trace.NONE);
		builder.setPool(pool());

		builder.createModule(tmp.getRoot(), null, module, "base", false);

		assertEquals("[{\"color\":\"red\"},{\"color\":\"red\"}]",
				read(new File(tmp.getRoot(), "merged/themes/base/library-parameters.json")));
	}

	@Test
	public void poolWrittenAndReadBackIsTheSamePool() throws IOException {
		// Builds a pool by hand to cover every field a pool file stores, including a conditional
		// dependency, sub-modules, flags and a cycle.
		ModulePool.SimpleModulePool pool = new ModulePool.SimpleModulePool(Trace.NONE);
		ModuleInfo a = module("x/A.js");
		// The angle brackets and ampersand check that the description is escaped when written and
		// restored when read.
		a.setDescription("the <A> & more");
		a.addDependency(ModuleName.valueOf("x/B.js"));
		a.addDependency(ModuleName.valueOf("x/C.js"), true);
		a.setExposedGlobalNames(Arrays.asList("g1", "g2"));
		a.setExcludeFromAllInOne(true);
		ModuleInfo b = module("x/B.js");
		b.addSubModule(ModuleName.valueOf("x/B1.js"));
		b.setRequiresTopLevelScope(true);
		b.setHasDynamicDependencies(true);
		pool.addModuleInfo(a);
		pool.addModuleInfo(b);
		pool.addCycle(Arrays.asList(ModuleName.valueOf("x/A.js"), ModuleName.valueOf("x/B.js")));
		File xml = new File(tmp.getRoot(), "library.dependencies.xml");
		File json = new File(tmp.getRoot(), "library.dependencies.json");

		// The XML is written under the library name "x" and read back through ModulePool.get. The
		// JSON is only checked as text.
		new ModulePoolWriter(Trace.NONE).writeAsXML(pool, xml, "x");
		new ModulePoolWriter(Trace.NONE).writeAsJSON(pool, json);
		ModulePool read = ModulePool.get(xml.toURI().toURL(), Trace.NONE);

		// The read pool lists the modules in the order they were added, with no extra ones.
		Iterator<ModuleInfo> it = read.getModuleInfos().iterator();
		assertSameModule(a, it.next());
		assertSameModule(b, it.next());
		assertFalse(it.hasNext());
		assertEquals(pool.getCycles(), read.getCycles());
		// In JSON, "required" lists the conditional and the plain dependency together, and an
		// empty "includes" is still written.
		assertTrue(read(json).contains("\"name\" : \"x/A.js\",\n      \"description\" : \"the <A> & more\",\n"
				+ "      \"size\" : 7,\n      \"compressedSize\" : 5,\n      \"required\" : [\"x/B.js\", \"x/C.js\"],\n"
				+ "      \"includes\" : [],\n      \"excludeFromAllInOne\" : true\n"));
	}

	/**
	 * Fixed sizes of 7 and 5 let the JSON text be checked exactly.
	 */
	static ModuleInfo module(String name) {
		ModuleInfo info = new ModuleInfo();
		info.setName(ModuleName.valueOf(name));
		info.setSize(7);
		info.setCompressedSize(5);
		return info;
	}

	static void assertSameModule(ModuleInfo expected, ModuleInfo actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getDescription(), actual.getDescription());
		assertEquals(expected.getSize(), actual.getSize());
		assertEquals(expected.getCompressedSize(), actual.getCompressedSize());
		assertEquals(expected.getDependencies(), actual.getDependencies());
		// Equal dependency sets do not show the conditional flag, so it is compared for each
		// dependency.
		for (ModuleName dependency : expected.getDependencies()) {
			assertEquals(expected.isConditionalDependency(dependency), actual.isConditionalDependency(dependency));
		}
		assertEquals(expected.getSubModules(), actual.getSubModules());
		assertEquals(expected.getExposedGlobalNames(), actual.getExposedGlobalNames());
		assertEquals(expected.isExcludeFromAllInOne(), actual.isExcludeFromAllInOne());
		assertEquals(expected.getRequiresTopLevelScope(), actual.getRequiresTopLevelScope());
		assertEquals(expected.hasDynamicDependencies(), actual.hasDynamicDependencies());
	}

	@Test
	public void analyzerOrdersAndReducesAModuleSet() {
		ModulePool pool = pool();
		ModuleName a = ModuleName.valueOf("my/lib/A.js");
		ModuleName b = ModuleName.valueOf("my/lib/B.js");
		ModuleName raw = ModuleName.valueOf("my/lib/raw.js");

		// B comes before A because A defines itself on ./B. A modifiable copy of the list is
		// passed in.
		assertEquals(Arrays.asList(b, raw, a),
				DependencyAnalyzer.topologicalSort(pool, new java.util.ArrayList<ModuleName>(Arrays.asList(a, b, raw)), Trace.NONE));
		// B is dropped because A already reaches it. The result is compared as a set, so its order
		// does not count.
		Collection<ModuleName> roots = DependencyAnalyzer.minimalSpanningSet(pool, Arrays.asList(a, b, raw), Trace.NONE);
		assertEquals(new java.util.HashSet<ModuleName>(Arrays.asList(a, raw)), new java.util.HashSet<ModuleName>(roots));
	}

	@Test
	public void resourcesListNamesModulesRelativeToThePrefix() throws IOException {
		ModuleInfo a = module("x/A.js");
		a.setResourcePath("x/A.js");
		a.addDependency(ModuleName.valueOf("x/B.js"));
		a.addDependency(ModuleName.valueOf("x/C.js"), true);
		ModuleInfo b = module("y/B.js");
		b.setResourcePath("y/B.js");
		b.addSubModule(ModuleName.valueOf("y/B1.js"));
		File file = new File(tmp.getRoot(), "out/resources.json");

		// Names are written relative to "x/": x/A.js becomes A.js and y/B.js becomes ../y/B.js.
		new ResourcesListWriter(Trace.NONE).writeAsResourcesJSON(Arrays.asList(a, b), "x/", file);

		// The conditional dependency goes to "condRequired" and the sub-module to "included".
		assertEquals("{\n\t\"_version\":\"1.1.0\",\n\t\"resources\":[\n"
				+ "\t\t{\n\t\t\t\"name\": \"A.js\",\n\t\t\t\"module\": \"x/A.js\",\n"
				+ "\t\t\t\"required\" : [\"x/B.js\"],\n\t\t\t\"condRequired\" : [\"x/C.js\"]\n\t\t},\n"
				+ "\t\t{\n\t\t\t\"name\": \"../y/B.js\",\n\t\t\t\"module\": \"y/B.js\",\n"
				+ "\t\t\t\"included\" : [\"y/B1.js\"]\n\t\t}\n\t]\n}\n", read(file));
	}

	@Test
	public void ie9SplitWritesFragmentsOnlyForLargeFiles() throws IOException {
		StringBuilder css = new StringBuilder();
		// Each of the 4100 rules has one selector, so the count passes the point at which the file
		// is split.
		for (int i = 0; i < 4100; i++) {
			css.append(".r").append(i).append("{color:red}\n");
		}
		File large = new File(tmp.newFolder("large"), "library.css");
		IOUtils.writeFileUTF8(large, css);
		File small = new File(tmp.newFolder("small"), "library.css");
		IOUtils.writeFileUTF8(small, ".a,.b{color:red}");

		IE9CSSUtils.splitCSS(Trace.NONE, large);
		IE9CSSUtils.splitCSS(Trace.NONE, small);

		// The first fragment holds rules 0 to 4094, which is 4095 rules. The second starts with
		// the newline before rule 4095.
		int split = css.indexOf("\n.r4095{");
		assertEquals(css.substring(0, split), read(new File(large.getParentFile(), "library_ie9.css")));
		assertEquals(css.substring(split), read(new File(large.getParentFile(), "library_ie9_1.css")));
		// The small file gets no fragments, so its folder holds only library.css.
		assertEquals(1, small.getParentFile().list().length);
	}

	@Test
	public void perfMeasurementCountsPerId() {
		// Turns measuring on. The finally block clears it and turns it off again, because the
		// state is static and would leak into other tests.
		PerfMeasurement.configure(true, false);
		try {
			PerfMeasurement.start("x");
			PerfMeasurement.stop("x");
			PerfMeasurement.start("x");
			PerfMeasurement.stop("x");
			PerfMeasurement.start("y");
			PerfMeasurement.stop("y");

			Iterator<PerfMeasurement.Measure> it = PerfMeasurement.getMeasures().iterator();
			// Measures come back in the order of their first id, and two starts and stops of "x"
			// count as 2.
			PerfMeasurement.Measure x = it.next();
			assertEquals("x", x.id());
			assertEquals(2, x.count());
			assertTrue(x.elapsed() >= 0);
			assertEquals(1, it.next().count());
		} finally {
			PerfMeasurement.clear();
			PerfMeasurement.configure(false, false);
		}
	}
}
