/*
 * Writes a JSON array made by concatenating the theme parameter JSON of each library in a
 * ThemeParametersModuleDefinition, for one theme and text direction. The file variant resolves the
 * target name by replacing placeholders, creates parent folders and delegates to the stream
 * variant. The stream variant stores the stream in fields, writes the array and optionally closes.
 * Resources come from findResource of the base class, and missing ones are logged and skipped.
 * Because out and outW are shared fields reset on each call, one instance can build only one
 * module at a time.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;
import com.sap.ui5.shared.utils.UI5ClientConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Collection;

public class ThemeParametersMergedModuleBuilder extends AbstractMergedModuleBuilder {

    private static interface PerfKeys {
        String OVERALL_MODULE_CREATION = "ALL";
        String MODULE_OPEN = "OPEN";
        String MODULE_CLOSE = "CLOSE";
    }
    
    /**
     * Both fields are set by openModule for each module: writeModules writes bytes to out, while
     * outW wraps the same stream and is what closeModule closes.
     */
    protected OutputStream out;
    protected Writer outW;
    
    public ThemeParametersMergedModuleBuilder() {
        super();
    }
    
    public ThemeParametersMergedModuleBuilder(Trace trace) {
        super(trace);
    }
    
    public void createModule(File folder, 
                             String prefix, 
                             ThemeParametersModuleDefinition module, 
                             String theme, 
                             boolean rtl) throws IOException {
        ModuleName name = evalName(module.getName(), theme, rtl);
        File targetFile = IOUtils.makeFile(folder, prefix, name.getPath());
        // Missing parent folders are created before FileOutputStream opens the file.
        if ( !targetFile.getParentFile().exists() ) {
            targetFile.getParentFile().mkdirs();
        }
        // close is true here, so the writer wrapped around the newly opened file stream is closed
        // once the module is written.
        createModule(new FileOutputStream(targetFile, false), module, theme, rtl, true);
    } 
    
    public void createModule(OutputStream os, ThemeParametersModuleDefinition module,
                             String theme, boolean rtl, boolean close) throws IOException {
        
        trace.info("build module %s", module.getName());
        
        // openModule must come first because writeModules writes to the out field it sets; with
        // close false, outW is left open for the caller.
        openModule(os, module.getName());
        writeModules(module.getLibraries(), theme, rtl);
        closeModule(close);
    }
    
    protected void writeModules(Collection<String> libraries, String theme, boolean rtl) throws IOException {

        // Modules Sections
        {
            boolean first = true;
            out.write('[');

            // The first flag is cleared once an entry is written, so a missing resource adds no
            // comma. With no libraries the output is "[]".
            for (String library : libraries) {

                // Each library name, together with the theme and the rtl flag, is mapped to the
                // module name of that library's parameters JSON.
                ModuleName resolvedName = UI5ClientConstants.getLibraryThemeParametersJSON(library, theme, rtl);

                trace.trace("  including " + resolvedName);

                final URL resource = findResource(resolvedName);
                
                if ( resource != null ) {

                    trace.info("  adding resource %s", resource);
                    writeJSON(out, resource, first);
                    first = false;

                } else {
                    trace.error("  resource %s not found", resolvedName);
                }
            }
            
            out.write(']');
        }
    }

 
    //------------------------------------------------------------------------//
    //  JSON content methods                                                  //
    //------------------------------------------------------------------------//

    private void openModule(OutputStream os, ModuleName module) throws IOException  {

        if (trace.isTrace()) {
            trace.trace("create module %s", module);
        }
        out = os; 
        outW = IOUtils.createStreamWriter(os, "UTF-8", 0);
    }

    private void closeModule(boolean closeWriter) throws IOException {
        if (closeWriter) {
            outW.close();
        }
    }
    
    private void writeJSON(OutputStream os, URL resource, boolean first ) throws IOException {
        if ( !first ) {
            // The comma goes before every entry but the first. Bytes are copied without parsing,
            // e.g. resources holding {"a":1} and {"b":2} give [{"a":1},{"b":2}].
            os.write(',');
        }
        IOUtils.copy(resource.openStream(), os);
        os.flush();
    }
    
    private ModuleName evalName( ModuleName name,String theme,boolean rtl) {
        // Example: path x/__theme__/p__dir__.json with theme t gives x/t/p-RTL.json when rtl is
        // true, and x/t/p.json when it is false.
        return ModuleName.valueOf(name.getPath().replace("__theme__", theme).replace("__dir__", rtl ?"-RTL" :""));
    }
}
