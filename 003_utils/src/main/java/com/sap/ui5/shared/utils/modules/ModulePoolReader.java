/*
 * Builds a SimpleModulePool from a library dependency XML document. read parses the stream, checks
 * the root's version attribute and then walks the root's children: each module element becomes a
 * ModuleInfo with size, flags, exposed globals, description, dependencies and included
 * sub-modules, and each cycle element becomes a list of names. Every name goes through
 * ModuleName.fromUI5LegacyName with the syntax flag fixed by the version.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.Version;
import com.sap.ui5.shared.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Class to read static module pools. The usage is simple.
 * <pre>
 * SimpleModulePool pool = new ModulePoolReader(trace).read(inputStream);
 * </pre>
 */

class ModulePoolReader {
	
	private static final Version CURRENT_VERSION = new Version("2.0");
	
	private final Trace trace;
			
	/**
	 * Both fields are set by read and used by every visit method, so read must run first; each
	 * read call replaces them, so one reader handles one stream at a time.
	 */
	ModulePool.SimpleModulePool pool;

	boolean isNewSyntax;

	ModulePoolReader(Trace trace) {
		this.trace = trace;
	}

	public ModulePool.SimpleModulePool read(InputStream input) throws IOException, SAXException {
		Document doc = ModulePool.xmlUtils.getDocumentBuilder().parse(input);
		Element library = doc.getDocumentElement();
		Version version = Version.valueOf(library.getAttribute("version"), "1.0");
		// Versions above 2.0 are rejected; exactly 2.0 means names are already resource paths such
		// as "sap/ui/core/Core.js", while lower versions hold dotted names like
		// "sap.ui.core.Core", which become "sap/ui/core/Core.js".
		if ( version.compareTo(CURRENT_VERSION) > 0) {
			throw new IllegalArgumentException("can't handle version higher than 2.0: " + version);
		}
		this.isNewSyntax = version.compareTo(CURRENT_VERSION) == 0;
		this.pool = new ModulePool.SimpleModulePool(trace);
		this.visitLibrary(doc.getDocumentElement());
		return pool;
	}
	
	private void visitLibrary(Element library) {
		// Only direct children named module or cycle are handled; text, comments and other
		// elements are skipped.
		for(Node child=library.getFirstChild(); child!=null; child=child.getNextSibling()) {
			if ( child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ( "module".equals(child.getNodeName()) ) {
				visitModule((Element) child);
				continue;
			} 
			if ("cycle".equals(child.getNodeName())) {
				visitCycle((Element) child);
				continue;
			} 
		}
	}
	
	private void visitModule(Element module) {
		ModuleInfo info = new ModuleInfo();
		info.setName(ModuleName.fromUI5LegacyName(module.getAttribute("name"), isNewSyntax));
		// The size attribute is required: a missing one reads as an empty string and parseInt
		// throws NumberFormatException.
		info.setSize(Integer.parseInt(module.getAttribute("size")));
		// Compressed size defaults to size and is overwritten only when compressedSize is present
		// and non-empty, e.g. size 1200 with no compressedSize gives 1200 for both.
		info.setCompressedSize(info.getSize());
		if (module.getAttribute("compressedSize") != null
				&& !module.getAttribute("compressedSize").isEmpty())
			info.setCompressedSize(Integer.parseInt(module
					.getAttribute("compressedSize")));
		if (module.getAttribute("excludeFromAllInOne") != null
				&& !module.getAttribute("excludeFromAllInOne").isEmpty())
			info.setExcludeFromAllInOne(Boolean.parseBoolean(module
					.getAttribute("excludeFromAllInOne")));
		if (module.getAttribute("dynamicDependencies") != null
				&& !module.getAttribute("dynamicDependencies").isEmpty())
			info.setHasDynamicDependencies(Boolean.parseBoolean(module
					.getAttribute("dynamicDependencies")));
		// topLevelVarDecl and requiresTopLevelScope set the same flag; requiresTopLevelScope is
		// read second, so it wins when both are present; parseBoolean gives false for any text but
		// "true" in any case.
		if (module.getAttribute("topLevelVarDecl") != null
				&& !module.getAttribute("topLevelVarDecl").isEmpty())
			info.setRequiresTopLevelScope(Boolean.parseBoolean(module
					.getAttribute("topLevelVarDecl")));
		if (module.getAttribute("requiresTopLevelScope") != null
				&& !module.getAttribute("requiresTopLevelScope").isEmpty())
			info.setRequiresTopLevelScope(Boolean.parseBoolean(module
					.getAttribute("requiresTopLevelScope")));
		List<String> exposedGlobals = XMLUtils.getAttributeAsStrings(module,
				"exposedGlobals");
		info.setExposedGlobalNames(exposedGlobals);
		for(Node child=module.getFirstChild(); child!=null; child=child.getNextSibling()) {
			if ( child.getNodeType() != Node.ELEMENT_NODE ) { continue; }
			
			String tag = child.getNodeName();
			if ( "description".equals(tag) ) {
				info.setDescription(child.getTextContent());
			} else if ("requires".equals(tag)) {
				visitRequires(info, (Element) child);
			} else if ( "includes".equals(tag)) {
				visitIncludes(info, (Element) child);
			}
		}
		this.pool.addModuleInfo(info);
	}
	
	private void visitRequires(ModuleInfo info, Element requires) {
		for(Node child=requires.getFirstChild(); child!=null; child=child.getNextSibling()) {
			if ( child.getNodeType() == Node.ELEMENT_NODE && "module".equals(child.getNodeName()) ) {
				Element reqModule = (Element) child;
				ModuleName name = ModuleName.fromUI5LegacyName(reqModule.getAttribute("name"), isNewSyntax);
				// A missing conditional attribute reads as empty text, which parseBoolean turns
				// into false, so a dependency is unconditional unless marked "true".
				boolean conditional = reqModule.getAttribute("conditional") != null && Boolean.parseBoolean(reqModule.getAttribute("conditional")); 
				info.addDependency(name, conditional);
			}
		}
	}
	
	private void visitIncludes(ModuleInfo info, Element includes) {
		for(Node child=includes.getFirstChild(); child!=null; child=child.getNextSibling()) {
			if ( child.getNodeType() == Node.ELEMENT_NODE && "module".equals(child.getNodeName()) ) {
				info.addSubModule( ModuleName.fromUI5LegacyName(((Element) child).getAttribute("name"), isNewSyntax));
			}
		}
	}
	
	private void visitCycle(Element module) {
		List<ModuleName> cycle = new ArrayList<ModuleName>();
		for(Node child=module.getFirstChild(); child!=null; child=child.getNextSibling()) {
			if ( child.getNodeType() == Node.ELEMENT_NODE && "module".equals(child.getNodeName()) ) {
				cycle.add( ModuleName.fromUI5LegacyName(((Element) child).getAttribute("name"), isNewSyntax));
			}
		}
		// Writes the package-visible cycles list directly, the same effect as addCycle; a cycle
		// element without module children still adds an empty list.
		this.pool.cycles.add(cycle);
	}
}
