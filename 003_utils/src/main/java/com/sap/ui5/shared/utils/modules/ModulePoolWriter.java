/*
 * Serializes a SimpleModulePool to a file, either as JSON or as XML. The JSON form holds the name,
 * description, size, compressed size, required and included modules and an exclusion flag for each
 * module. The XML form adds attributes for dynamic dependencies, top-level scope, exposed globals
 * and raw modules, marks conditional dependencies, and lists the pool's cycles. Both writers make
 * one pass over getModuleInfos, skip unnamed modules without dependencies, write through a UTF-8
 * writer from IOUtils and close it at the end. Each format has its own private helper that escapes
 * the module name and description.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Only the trace is kept, and neither writer stores anything between calls, so one instance can
 * write several pools in turn.
 */
public class ModulePoolWriter {
    
    private final Trace trace;
    
    public ModulePoolWriter(Trace trace) {
        this.trace = trace;
    }

    /**
     * Modules are written in the order getModuleInfos() returns them. A module with a null name
     * but some dependencies is not skipped, so writing its name calls toString() on null and throws.
     */
    public void writeAsJSON(ModulePool.SimpleModulePool pool, File targetFile) throws IOException {
        
        // createFileWriter creates missing parent folders.
        Writer bw = IOUtils.createFileWriter(targetFile, false, "UTF-8", -1);
        bw.write("{\n");
        bw.write("  \"modules\" : [\n");
        // firstMod drives the separators: a comma and newline go before every module except the
        // first, so no trailing comma follows the last object.
        boolean firstMod = true;
        for(ModuleInfo info : pool.getModuleInfos()) {
            
            // skip a module without name
            // if it has no dependencies
            if ( info.getName() == null && info.getDependencies().isEmpty()) {
                continue;
            }
            
            if ( !firstMod ) {
                bw.write(",\n");
            }
            bw.write("    {\n");
            bw.write("      \"name\" : \"" + encodeJSString(info.getName().toString()) + "\",\n");
            // A null description leaves the key out; it is never written as JSON null.
            if ( info.getDescription() != null ) {
                bw.write("      \"description\" : \"" + encodeJSString(info.getDescription()) + "\",\n");
            }
            bw.write("      \"size\" : " + info.getSize() + ",\n");
            // A negative compressed size leaves the key out, while zero is still written.
            if ( info.getCompressedSize() >= 0 ) {
                bw.write("      \"compressedSize\" : " + info.getCompressedSize() + ",\n");
            }
            bw.write("      \"required\" : [");
            boolean firstDep = true;
            // The same first-flag pattern joins the names, e.g. dependencies a and b give ["a",
            // "b"], and none give [].
            for(ModuleName mod : info.getDependencies()) {
                if ( !firstDep ) {
                    bw.write(", ");
                }
                bw.write("\"" + mod.toString() + "\"");
                firstDep = false;
            }
            bw.write("],\n");
            bw.write("      \"includes\" : [");
            boolean firstInc = true;
            for(ModuleName mod : info.getSubModules()) {
                if ( !firstInc ) {
                    bw.write(", ");
                }
                bw.write("\"" + mod.toString() + "\"");
                firstInc = false;
            }
            // includes is the last key that is always present, so it gets no trailing comma; the
            // optional excludeFromAllInOne key brings its own leading comma.
            bw.write("]");

            if ( info.isExcludeFromAllInOne() ) {
                bw.write(",\n      \"excludeFromAllInOne\" : true");
            }

            bw.write("\n    }");
            firstMod = false;
        }
        // Only a written module needs a line break before the closing bracket; an empty pool gives
        // "modules" : [ with ] on the next line.
        if ( !firstMod ) {
            bw.write("\n");
        }
        bw.write("  ]\n");
        bw.write("}\n");
        bw.close();
    }
    
    /**
     * Escapes the backslash, CR, LF, tab and the double quote for use inside a quoted JSON
     * string. Null is returned unchanged.
     */
    private String encodeJSString(String s) {
        
        if ( s == null) {
            return s;
        }
        
        // The backslash must be replaced first; done later, it would double the backslashes
        // inserted by the other replacements, turning a tab into \\t instead of \t. Example: a"b
        // becomes a\"b.
        s = s.replace("\\", "\\\\");
        s = s.replace("\r", "\\r");
        s = s.replace("\n", "\\n");
        s = s.replace("\t", "\\t");
        s = s.replace("\"", "\\\"");
        return s;
    
    }

    /**
     * Writes a library element with version 2.0 and the given name, then one module element per
     * named module. Boolean attributes appear only when true, and the requires and includes
     * children only when non-empty. After all modules, each collection from getCycles becomes a
     * cycle element listing its members.
     */
    public void writeAsXML(ModulePool.SimpleModulePool pool, File targetFile, String poolName) throws IOException {
        
        Writer bw = IOUtils.createFileWriter(targetFile, false, "UTF-8", -1);
        bw.write("<?xml version=\"1.0\" ?>\n");
        bw.write("<library ");
        bw.write(" version=\"2.0\"");
        bw.write(" name=\"" + encodeXMLString(poolName) + "\"");
        bw.write(">\n");
        for(ModuleInfo info : pool.getModuleInfos() ) {

            // skip a module without name
            // if it has no dependencies
            if ( info.getName() == null && info.getDependencies().isEmpty()) {
                continue;
            }

            bw.write("  <module");
            bw.write(" name=\"" + encodeXMLString(info.getName().toString()) + "\"");
            bw.write(" size=\"" + info.getSize() + "\"");
            if ( info.getCompressedSize() >= 0 ) {
                bw.write(" compressedSize=\"" + info.getCompressedSize() + "\"");
            }
            if ( info.isExcludeFromAllInOne() ) {
                bw.write(" excludeFromAllInOne=\"true\"");
            }
            if ( info.hasDynamicDependencies() ) {
                bw.write(" dynamicDependencies=\"true\"");
            }
            if ( info.getRequiresTopLevelScope() ) {
                bw.write(" requiresTopLevelScope=\"true\"");
            }
            // The names are joined by commas without spaces inside one attribute, e.g. a and b
            // give exposedGlobals="a,b".
            if (!info.getExposedGlobalNames().isEmpty() ) {
                bw.write(" exposedGlobals=\"");
                boolean first = true;
                for(String name : info.getExposedGlobalNames() ) {
                    if ( !first ) {
                        bw.write(",");
                    } else {
                        first = false;
                    }
                    bw.write(name);
                }
                bw.write("\"");
            }
            if ( info.isRawModule() ) {
                bw.write(" raw=\"true\"");
            }
            
            bw.write(">\n");
            if (info.getDescription() != null ) {
                bw.write("    <description>" + encodeXMLString(info.getDescription()) + "</description>\n");
            }
            if ( !info.getDependencies().isEmpty() ) {
                bw.write("    <requires>\n");
                for(ModuleName mod : info.getDependencies()) {
                    // Only dependencies that isConditionalDependency reports for this module get
                    // conditional="true".
                    bw.write("      <module name=\"" + encodeXMLString(mod.toString()) + "\"" +
                            (info.isConditionalDependency(mod) ? " conditional=\"true\"" : "") + "/>\n");
                }
                bw.write("    </requires>\n");
            }
            if ( !info.getSubModules().isEmpty() ) {
                bw.write("    <includes>\n");
                for(ModuleName mod : info.getSubModules()) {
                    bw.write("      <module name=\"" + encodeXMLString(mod.toString()) + "\"/>\n");
                }
                bw.write("    </includes>\n");
            }

            bw.write("  </module>\n");
        }
        for(Collection<ModuleName> cycle : pool.getCycles() ) {
            bw.write("  <cycle>\n");
            for(ModuleName mod : cycle) {
                bw.write("    <module name=\"" + encodeXMLString(mod.toString()) + "\"/>\n");
            }
            bw.write("  </cycle>\n");
        }
        
        bw.write("</library>\n");
        bw.close();
    }
    
    private String encodeXMLString(String s) {
        
        if ( s == null) {
            return s;
        }
        // & is replaced first so the entities added afterwards are not escaped a second time. CR
        // and LF become character references so that line breaks inside attribute values survive
        // XML attribute value normalization.
        return s.replace("&", "&amp;").replace("\r", "&#xD;").replace("\n", "&#xA;").replace("<", "&lt;").replace(">", "&gt;");
    
    }

}
