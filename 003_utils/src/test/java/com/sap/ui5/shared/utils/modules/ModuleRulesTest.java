/*
 * Tests the rules that the library jobs rely on: the module-list syntax, how definition files are
 * read or refused, how an old pool format is read, and how modules are ordered or left out.
 * Definitions and pools are written as XML strings to temporary files and read back through the
 * public readers. Bundle tests use the sample library pool from LibraryJobsTest and write to
 * in-memory streams.
 */
package com.sap.ui5.shared.utils.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the library jobs rest on: module lists, definition files, pool files and the order of
 * modules.
 */
public class ModuleRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File file(String content) throws IOException {
		File file = tmp.newFile();
		IOUtils.writeFileUTF8(file, content);
		return file;
	}

	/**
	 * Turns matchers into their paths so a whole parsed list can be compared in one assertion.
	 */
	static List<String> paths(List<ModuleNameMatcher> matchers) {
		List<String> paths = new ArrayList<String>();
		for (ModuleNameMatcher matcher : matchers) {
			paths.add(matcher.getPath());
		}
		return paths;
	}

	@Test
	public void moduleListExpandsNestedGroupsAndKeepsPatterns() {
		// Brackets share a prefix and can nest, and spaces or newlines separate entries. A name
		// without an extension gets ".js", and k.css keeps its own.
		List<ModuleNameMatcher> matchers = ModuleDefinitionReader.parseModuleList("a/b[c,d] e/f*\ng[h[i,j],k.css]");

		assertEquals(Arrays.asList("a/b/c.js", "a/b/d.js", "e/f*", "g/h/i.js", "g/h/j.js", "g/k.css"), paths(matchers));
		// The "*" in "e/f*" matches within one folder only, so e/x/foo.js is not matched.
		assertTrue(matchers.get(2).matches(ModuleName.valueOf("e/foo.js")));
		assertFalse(matchers.get(2).matches(ModuleName.valueOf("e/x/foo.js")));
	}

	@Test
	public void jsDefinitionReadsSectionsFiltersAndConfiguration() throws IOException {
		JSModuleDefinition module = (JSModuleDefinition) ModuleDefinitionReader.read(file("<js-module>"
				+ "<name>x/bundle</name><languageDependent>true</languageDependent>"
				+ "<configuration><theme>t</theme><preload>async</preload><custom>c</custom>"
				+ "<resourceRoots><mapping prefix=\"x\">./x</mapping></resourceRoots></configuration>"
				+ "<defaultFileTypes>.js, .json</defaultFileTypes>"
				+ "<provided><module>y/other.js</module></provided>"
				+ "<preload><name>p</name><include>x/</include><exclude ifRequired=\"fail\">x/a.js</exclude>"
				+ "<exclude ifRequired=\"include\">x/b.js</exclude><exclude>x/c.js</exclude>"
				+ "<options><asStrings>true</asStrings><renderer>true</renderer></options></preload>"
				+ "<require>x/a.js</require><require>x/b.js</require></js-module>"));

		// The name "x/bundle" is given the ".js" extension.
		assertEquals(ModuleName.valueOf("x/bundle.js"), module.getName());
		assertTrue(module.isLanguageDependent());
		Configuration configuration = module.getConfiguration();
		// The preload value is read into the Preload enum, while an unknown property such as
		// "custom" stays a plain string.
		assertEquals(Configuration.Preload.async, configuration.getProperty("preload"));
		assertEquals("c", configuration.getProperty("custom"));
		assertEquals("./x", configuration.getResourceRoot("x"));
		// Sections follow the file's order: provided, then preload, then require.
		Iterator<JSModuleSectionDefinition> sections = module.getSections().iterator();
		assertEquals(Arrays.asList(ModuleName.valueOf("y/other.js")), new ArrayList<ModuleName>(sections.next().getProvidedModules()));
		JSModuleSectionDefinition preload = sections.next();
		// asStrings set to true makes the preload section PreloadAsString.
		assertEquals(ModuleSectionType.PreloadAsString, preload.getMode());
		assertEquals("p", preload.getSectionName());
		assertTrue(preload.isRenderer());
		List<JSModuleSectionDefinition.ModuleFilter.Mode> modes = new ArrayList<JSModuleSectionDefinition.ModuleFilter.Mode>();
		for (JSModuleSectionDefinition.ModuleFilter filter : preload.getFilters()) {
			modes.add(filter.getMode());
		}
		// Filters keep their order. ifRequired="fail" maps to ExcludeAndFaiIfRequired, "include"
		// maps to ExcludeIfNotRequired, and no attribute maps to Exclude.
		assertEquals(Arrays.asList(JSModuleSectionDefinition.ModuleFilter.Mode.Include,
				JSModuleSectionDefinition.ModuleFilter.Mode.ExcludeAndFaiIfRequired,
				JSModuleSectionDefinition.ModuleFilter.Mode.ExcludeIfNotRequired,
				JSModuleSectionDefinition.ModuleFilter.Mode.Exclude), modes);
		// The folder include "x/" reaches nested files of the default types .js and .json, but not
		// an .xml file.
		ModuleNameMatcher folder = preload.getFilters().iterator().next().getMatcher();
		assertTrue(folder.matches(ModuleName.valueOf("x/y/z.json")));
		assertFalse(folder.matches(ModuleName.valueOf("x/y/z.xml")));
		JSModuleSectionDefinition require = sections.next();
		// Each require element becomes its own filter.
		assertEquals(2, require.getFilters().size());
		assertFalse(sections.hasNext());
	}

	@Test
	public void definitionErrorsAreRejected() throws IOException {
		// An unknown root, a module element inside raw, an unknown ifRequired value and an unknown
		// preload value must each be refused.
		String[] invalid = {
				"<unknown-module/>",
				"<js-module><raw><module>x/a.js</module></raw></js-module>",
				"<js-module><raw><exclude ifRequired=\"maybe\">x/a.js</exclude></raw></js-module>",
				"<js-module><configuration><preload>never</preload></configuration></js-module>" };
		for (String xml : invalid) {
			try {
				ModuleDefinitionReader.read(file(xml));
				// fail throws an AssertionError, which the catch below does not catch, so any
				// accepted definition fails the test.
				fail("accepted " + xml);
			} catch (IllegalArgumentException expected) {
				// the definition is refused as a whole
			}
		}
	}

	@Test
	public void poolOfFormat1UsesLegacyNames() throws IOException {
		// The format-1 pool uses dotted names. x.A becomes x/A.js and the thirdparty jquery name
		// becomes a path, but jquery.sap.global keeps its dots.
		ModulePool pool = ModulePool.get(file("<library name=\"x\">"
				+ "<module name=\"x.A\" size=\"3\" topLevelVarDecl=\"true\">"
				+ "<requires><module name=\"jquery.sap.global\" conditional=\"true\"/>"
				+ "<module name=\"sap.ui.thirdparty.jquery.jquery-1.7.1\"/></requires>"
				+ "<includes><module name=\"x.sub.B\"/></includes></module>"
				+ "<cycle><module name=\"x.A\"/><module name=\"x.sub.B\"/></cycle></library>").toURI().toURL(), Trace.NONE);

		ModuleInfo a = pool.getModuleInfo(ModuleName.valueOf("x/A.js"));
		// In this format the size attribute is read as the compressed size.
		assertEquals(3, a.getCompressedSize());
		assertTrue(a.getRequiresTopLevelScope());
		assertTrue(a.getExposedGlobalNames().isEmpty());
		assertTrue(a.isConditionalDependency(ModuleName.valueOf("jquery.sap.global.js")));
		assertTrue(a.getDependencies().contains(ModuleName.valueOf("sap/ui/thirdparty/jquery/jquery-1.7.1.js")));
		assertEquals(Arrays.asList(ModuleName.valueOf("x/sub/B.js")), new ArrayList<ModuleName>(a.getSubModules()));
		assertEquals(Arrays.asList(ModuleName.valueOf("x/A.js"), ModuleName.valueOf("x/sub/B.js")), pool.getCycles().get(0));
	}

	@Test
	public void poolOfANewerFormatIsRejected() throws IOException {
		try {
			ModulePool.get(file("<library version=\"2.1\"/>").toURI().toURL(), Trace.NONE);
			fail();
		} catch (IllegalArgumentException expected) {
			// Any version above 2.0 is refused, and the message names the version found.
			assertEquals("can't handle version higher than 2.0: 2.1", expected.getMessage());
		}
	}

	@Test
	public void rawSectionIsTopologicallySortedAndPreloadRespectsExcludes() throws IOException {
		JSModuleDefinition module = new JSModuleDefinition();
		module.setName(ModuleName.valueOf("untitled"));
		JSModuleSectionDefinition raw = module.createSection(ModuleSectionType.Raw);
		// Raw modules are not declared, so the bundle holds only their code.
		raw.setDeclareRawModules(false);
		for (ModuleNameMatcher matcher : ModuleDefinitionReader.parseModuleList("my/lib[A,B]")) {
			raw.addModule(matcher);
		}
		JSMergedModuleBuilder builder = new JSMergedModuleBuilder(Trace.NONE);
		builder.setPool(LibraryJobsTest.pool());
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		builder.createModule(out, module, false);

		String bundle = out.toString("UTF-8");
		// B's code must come before A's define, because A depends on B.
		assertTrue(bundle, bundle.indexOf("var B") >= 0 && bundle.indexOf("var B") < bundle.indexOf("sap.ui.define"));

		JSModuleDefinition failing = new JSModuleDefinition();
		failing.setName(ModuleName.valueOf("failing.js"));
		JSModuleSectionDefinition preload = failing.createSection(ModuleSectionType.PreloadAsFunction);
		// The folder matcher takes in A and B. B is then excluded with a failure if anything
		// requires it.
		preload.addModule(ModuleNamePattern.makeMatcher("my/lib/"));
		preload.addFilter(new JSModuleSectionDefinition.ModuleFilter(ModuleName.valueOf("my/lib/B.js"),
				JSModuleSectionDefinition.ModuleFilter.Mode.ExcludeAndFaiIfRequired));
		// With resolve on, A's dependency on B is followed, which triggers the failure with this
		// message.
		preload.setResolve(true);
		try {
			builder.createModule(new ByteArrayOutputStream(), failing, true);
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("Resource my/lib/B.js is required, but shall be excluded", expected.getMessage());
		}
	}

	@Test
	public void themeParametersLeaveOutAMissingLibrary() throws IOException {
		ThemeParametersModuleDefinition module = (ThemeParametersModuleDefinition) ModuleDefinitionReader.read(file(
				"<theme-parameters-module><name>p.json</name><library-theme>missing.lib, my.lib</library-theme></theme-parameters-module>"));
		ThemeParametersMergedModuleBuilder builder = new ThemeParametersMergedModuleBuilder(Trace.NONE);
		builder.setPool(LibraryJobsTest.pool());
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// missing.lib has no parameters in the pool and is left out, so only my.lib's entry is
		// written.
		builder.createModule(out, module, "base", false, true);

		assertEquals("[{\"color\":\"red\"}]", out.toString("UTF-8"));
	}

	@Test
	public void topologicalSortResolvesKnownCyclesOnly() {
		ModulePool.SimpleModulePool pool = new ModulePool.SimpleModulePool(Trace.NONE);
		ModuleName a = ModuleName.valueOf("c/A.js");
		ModuleName b = ModuleName.valueOf("c/B.js");
		ModuleName c = ModuleName.valueOf("c/C.js");
		pool.addModuleInfo(dependent(a, b));
		pool.addModuleInfo(dependent(b, a));
		// A and B depend on each other and C depends on A.
		pool.addModuleInfo(dependent(c, a));

		try {
			DependencyAnalyzer.topologicalSort(pool, new ArrayList<ModuleName>(Arrays.asList(a, b, c)), Trace.NONE);
			fail();
		} catch (IllegalStateException expected) {
			// An unknown cycle is refused, and the message traces its path back to the start.
			assertEquals("failed to resolve cyclic dependencies: c/A.js -> c/B.js -> c/A.js", expected.getMessage());
		}
		// Once the cycle is registered the sort succeeds, placing A and B ahead of C, whatever
		// order the input has.
		pool.addCycle(Arrays.asList(a, b));
		assertEquals(Arrays.asList(a, b, c),
				DependencyAnalyzer.topologicalSort(pool, new ArrayList<ModuleName>(Arrays.asList(c, b, a)), Trace.NONE));
	}

	/**
	 * Builds a module with one plain dependency and no sizes.
	 */
	static ModuleInfo dependent(ModuleName name, ModuleName dependency) {
		ModuleInfo info = new ModuleInfo();
		info.setName(name);
		info.addDependency(dependency);
		return info;
	}
}
