package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.regex.Matcher;

/**
 * A builder that creates CSS (or LESS) modules by merging the contents of the included resources.
 * Relative URLs in the merged CSS content are rewritten to stay valid at the location of the merged module.
 *
 * @see ModulePool#findResource(ModuleName)
 */
public class CSSMergedModuleBuilder extends AbstractMergedModuleBuilder {

  /**
   * Keys for performance measurements.
   */
  private static interface PerfKeys {
    String OVERALL_MODULE_CREATION = "ALL";
    String MODULE_OPEN = "OPEN";
    String MODULE_CLOSE = "CLOSE";
  }

  private OutputStream out;
  private Writer outW;

  public CSSMergedModuleBuilder() {
  }

  public CSSMergedModuleBuilder(Trace trace) {
    super(trace);
  }

  /**
   * @param folder
   * @param prefix
   * @param module
   * @param theme
   * @param rtl
   * @param less
   * @throws IOException
   */
  public void createModule(File folder, String prefix, CSSModuleDefinition module, String theme, boolean rtl, boolean less) throws IOException {

    // The folder is created when missing, and an existing file is overwritten.
    ModuleName name = evalName(module.getName(), theme, rtl, less);
    File targetFile = IOUtils.makeFile(folder, prefix, name.getPath());
    if ( !targetFile.getParentFile().exists() ) {
      targetFile.getParentFile().mkdirs();
    }

    FileOutputStream os = new FileOutputStream(targetFile, false);
    try {
      createModule(os, module, theme, rtl, less, true);
    } finally {
      // closed here too when an include fails to be read
      os.close();
    }
  }

  /**
   * @param os
   * @param module
   * @param theme
   * @param rtl
   * @param less
   * @param close
   * @throws IOException
   */
  public void createModule(OutputStream os, CSSModuleDefinition module, String theme, boolean rtl, boolean less, boolean close) throws IOException {

    ModuleName name = evalName(module.getName(), theme, rtl, less);
    trace.info("create module %s", name);

    // The module is opened under its unresolved name.
    openModule(os, module.getName());

    // This prefix climbs from the merged module's folder up to the root. For example, "a/b/x.css"
    // gives "../../".
    String generalPrefix = calcPrefix(name, true);

    for (CSSModuleInclude include : module.getIncludes()) {

      ModuleName resolvedName = evalName(include.getName(), theme, rtl, less);
      trace.debug("  including " + resolvedName);

      URL resource = findResource(resolvedName);

      String prefix = include.getPrefix();
      // An explicit include prefix replaces the include's own folder path but is still appended
      // after the climb to the root. For example, the module "a/b/x.css" and the include "c/y.css"
      // give "../../c/".
      prefix = generalPrefix + ( prefix == null ? calcPrefix(resolvedName, false) : prefix );

      if ( resource != null ) {
        trace.info("  adding from %s with prefix %s", resource, prefix);
        // A missing include is logged and skipped, so the merged module is still written without
        // it.
        writeCSS(out, resource, prefix, less);
      } else {
        trace.error("  resource %s not found", resolvedName);
      }
    }

    // When close is false, the writer is flushed but the caller's stream stays open.
    closeModule(close);
  }

  private void openModule(OutputStream os, ModuleName module) throws IOException {
    out = os;
    outW = IOUtils.createStreamWriter(os, "UTF-8", 0);
  }

  private void closeModule(boolean closeWriter) throws IOException {
    outW.flush();
    if ( closeWriter ) {
      outW.close();
    }
  }

  private void writeCSS(OutputStream os, URL resource, String urlPrefix, boolean less) throws IOException {
    String content = IOUtils.readStreamUTF8(resource.openStream(), true).toString();
    writeCSS(os, prefixRelativeUrls(content, urlPrefix), less);
  }

  /**
   * Every relative url( gets the prefix inserted after the opening parenthesis and an optional
   * quote. URLs that start with "/", with a lowercase scheme such as "http:", or that are empty
   * are left unchanged. For example, url('img/a.png') becomes url('../../c/img/a.png').
   */
  public static String prefixRelativeUrls(String content, String urlPrefix) {
    // escape a potential $ character (and others with special matching treatment) for the replaceAll method before applying
    return content.replaceAll("(url\\(['\"]?(?!(?:['\"]?(?:/|[a-z]+:|\\)))))", "$1"+Matcher.quoteReplacement(urlPrefix));
  }

  /**
   * could be used internally and by subclasses to be called with the CSS content
   * @param os
   * @param cssContent
   * @param less
   * @throws IOException
   */
  protected void writeCSS(OutputStream os, String cssContent, boolean less) throws IOException {
    // The writer is flushed but not closed, so the shared output stream stays open for the next
    // include.
    Writer writer = IOUtils.createStreamWriter(os, "UTF-8", 0);
    writer.write(cssContent);
    writer.flush();
  }

  private ModuleName evalName(ModuleName name, String theme, boolean rtl, boolean less) {
    String path = name.getPath()
        .replace("__theme__", theme)
        .replace("__dir__", rtl ? "-RTL" : "");
    if ( less ) {
      // assumes that the name ends with .css
      path = path.replaceAll(".css$", ".less");
    }
    return ModuleName.valueOf(path);
  }

  /**
   * Resolves the theme and suffix placeholders and maps the name to a .less file.
   * @param name
   * @param theme
   * @param fileSuffix
   * @return
   */
  private ModuleName evalLESSName(ModuleName name, String theme, String fileSuffix) {
    // A null suffix drops the direction placeholder. The suffix ".source" gives, for example,
    // "library.source.less".
    String path = name.getPath()
        .replace("__theme__", theme)
        .replace("__dir__",  fileSuffix != null ? fileSuffix : "")
        .replaceAll(".css$", ".less");
    return ModuleName.valueOf(path);
  }

  private String calcPrefix(ModuleName name, boolean up) {
    String prefix = "";
    String[] segments = name.getPath().split("/");
    for(int i = 0; i < segments.length - 1; i++) {
        // Walks every segment except the last one, the file name. With up, each segment gives
        // "../"; otherwise the segment itself plus "/".
        prefix += up ? "../" : segments[i] + "/";
    }
    return prefix;
  }

  /**
   * Creates both the plain and the ".source" LESS files for the given module.
   * @param folder
   * @param prefix
   * @param module
   * @param theme
   * @throws IOException
   */
  public void createLESSModule(File folder, String prefix, CSSModuleDefinition module, String theme) throws IOException {
    // The plain file and the ".source" file are written one after the other with the same
    // includes.
    createLESSModule(folder, prefix, module, theme, null);
    createLESSModule(folder, prefix, module, theme, ".source");
  }

  public void createLESSModule(File folder, String basePrefix, CSSModuleDefinition module, String theme, String fileSuffix) throws IOException {

    ModuleName name = evalLESSName(module.getName(), theme, fileSuffix);
    File targetFile = IOUtils.makeFile(folder, basePrefix, name.getPath());
    if ( !targetFile.getParentFile().exists() ) {
      targetFile.getParentFile().mkdirs();
    }

    OutputStream os = new FileOutputStream(targetFile, false);

    trace.info("create module %s", name);

    String lessContent = "";

    String generalPrefix = calcPrefix(name, true);

    for (CSSModuleInclude include : module.getIncludes()) {

      ModuleName resolvedName = evalLESSName(include.getName(), theme, fileSuffix);
      trace.debug("  including " + resolvedName);

      URL resource = findResource(resolvedName);

      String prefix = include.getPrefix();
      prefix = generalPrefix + ( prefix == null ? calcPrefix(resolvedName, false) : prefix );

      if ( resource != null ) {
        trace.info("  adding from %s with prefix %s", resource, prefix);
        // Each import joins the include's prefix with the include's own base name.
        lessContent += "@import \"" + prefix + resolvedName.getBaseName() + "\";" + NL;
      } else {
        trace.error("  resource %s not found", resolvedName);
      }
    }

    // Opening happens after the imports are collected, so the file stream created above is written
    // only once.
    openModule(os, module.getName());

    writeCSS(out, lessContent, true);

    closeModule(true);
  }

}
