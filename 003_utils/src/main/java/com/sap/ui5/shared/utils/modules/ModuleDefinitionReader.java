/*
 * Parses an XML module definition into a JS, CSS or theme-parameters definition object, chosen by
 * the root tag, and also expands compact module-list shortcuts into name matchers. Each static
 * read method opens a stream, builds a reader whose constructor does all the parsing, closes the
 * stream and returns the reader's result. On any failure it closes the stream and throws an
 * unchecked exception. The JS visitors walk child elements in document order and share the
 * instance's fileTypes field: a defaultFileTypes element replaces it, and only filters added after
 * it in document order use the new types. parseModuleList is static and does not use that field.
 */
package com.sap.ui5.shared.utils.modules;

import com.sap.ui5.shared.utils.IOUtils;
import com.sap.ui5.shared.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A parser for module definition files in XML format.
 */
public class ModuleDefinitionReader {
	
	/**
	 * Parses a comma or whitespace separated list of module names and
	 * module name patterns
	 * and returns a list of according {@link ModuleNameMatcher matchers}.
	 * <p>
	 * Square brackets '[]' enclose a group of names that share the text
	 * preceding the group; that text is joined to each name of the group by a
	 * slash '/'. Groups can be nested.
	 * </p>
	 * @param shortcut comma or whitespace separated list of module names and module patterns
	 * @return list of created module patterns
	 */
	public static List<ModuleNameMatcher> parseModuleList(String shortcut) {
		
		// Builds names in one shared buffer, and group brackets save and restore how much of it is
		// a prefix. Trace "a[b,c]d": after '[' the token is "a/"; ',' emits "a/b" and cuts back to
		// "a/"; ']' emits "a/c" and restores an empty prefix; the end emits "d".
		List<ModuleNameMatcher> result = new ArrayList<ModuleNameMatcher>();
		// Saved prefix lengths, one for each open '['. Nesting deeper than 32 overflows this
		// array. A ']' with no matching '[' drives stackTop to -1, and the array access then
		// throws.
		int[] stack = new int[32];
		int stackTop = 0;
		// Length of the current group's shared prefix; characters beyond it form the name being
		// read.
		int tokenPos = 0;
		StringBuilder token = new StringBuilder(256);
		for(int i = 0; i < shortcut.length(); i++) {
	        switch(shortcut.charAt(i)) {
	        case ' ':
	        case '\n':
	        case '\t':
	        case '\r':
	        case ',':
	            // end of one module or module pattern
	        	// create matcher if (something) has been appended to token,
	        	// reset token, continue pattern
	        	if ( token.length() > tokenPos ) {
					// Emits only when something follows the prefix, so repeated separators or a
					// separator directly after '[' create no empty matcher.
					result.add(ModuleNamePattern.makeMatcher(token.toString()));
	        	}
	        	// Cuts back to the prefix rather than to zero, so the next name in the same group
	        	// reuses it.
	        	token.setLength(tokenPos);
	            break;
	        case '.':
	        case '/':
	        	// simple dot or path separator
	        	// just append
	        	token.append(shortcut.charAt(i));
	            break;
	        case '[':
	        	// start of a group
	        	// save current position by pushing it onto the stack and append a slash
	        	stack[stackTop++] = tokenPos;
	        	// The slash joins the prefix to every member of the group, and tokenPos then marks
	        	// the new, longer prefix.
	        	token.append("/");
	        	tokenPos = token.length();
	            break;
	        case ']':
	        	// end of a group
	        	// if (something) has been appended to the token, create a matcher
	           	if ( token.length() > tokenPos ) {
					result.add(ModuleNamePattern.makeMatcher(token.toString()));
	        	}
	        	// restore position by popping it from the stack
	        	stackTop--;
	        	// Popping restores the enclosing prefix, so text after ']' continues at the outer
	        	// level.
	        	tokenPos = stack[stackTop];
	        	token.setLength(tokenPos);
	            break;
	        default:
	        	// any other char, append
	        	token.append(shortcut.charAt(i));
	        }
	    }
		// if something is remaining, create a matcher
		if ( token.length() > tokenPos ) {
			// Emits the last name when the input does not end with a separator or ']'.
			result.add(ModuleNamePattern.makeMatcher(token.toString()));
		}
		return result;
	}

    /**
     * Reads a module definition from an URL.
     *
     * @param url the url
     * @return the parsed module definition
     */
    public static AbstractModuleDefinition read(URL url) {
      // Parsing happens entirely inside the reader's constructor, so the stream can be closed
      // before the result is read.
      AbstractModuleDefinition result;
      InputStream in = null;
      try {
        in = url.openStream();
        ModuleDefinitionReader reader = new ModuleDefinitionReader(in);
        in.close();
        result = reader.result;
      } catch (SAXException e) {
        IOUtils.closeSilently(in);
        // Checked parse and I/O errors are wrapped unchecked so callers need no throws clause.
        throw new RuntimeException(e);
      } catch (IOException e) {
        IOUtils.closeSilently(in);
        throw new RuntimeException(e);
      } catch (RuntimeException e) {
        // a definition that is refused, e.g. an unknown root tag
        IOUtils.closeSilently(in);
        // Runtime errors, such as an unknown root tag or an unsupported exclusion mode, pass
        // through unchanged after the stream is closed.
        throw e;
      }
      return result;
    }

    /**
     * Suffixes used to build the initial file-type set of every reader instance.
     */
    public static String [] DEFAULT_FILE_TYPES = 
		{
		".js", ".control.xml", 
		".fragment.html", ".fragment.json", ".fragment.xml",
		".view.html", ".view.json", ".view.xml"
		};

    private AbstractModuleDefinition result;
	
	/**
	 * Set per instance, so each parse starts from the defaults whatever an earlier document
	 * declared.
	 */
	private ModuleNamePattern.FileTypes fileTypes = ModuleNamePattern.makeFileTypes(DEFAULT_FILE_TYPES);

    /**
     * Reads a module definition from a file.
     *
     * @param file the file
     * @return the parsed module definition
     */
    public static AbstractModuleDefinition read(File file) {
      // Same flow as the URL variant, reading from a local file instead.
      AbstractModuleDefinition result;
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        ModuleDefinitionReader reader = new ModuleDefinitionReader(in);
        in.close();
        result = reader.result;
      } catch (SAXException e) {
        IOUtils.closeSilently(in);
        throw new RuntimeException(e);
      } catch (IOException e) {
        IOUtils.closeSilently(in);
        throw new RuntimeException(e);
      } catch (RuntimeException e) {
        // a definition that is refused, e.g. an unknown root tag
        IOUtils.closeSilently(in);
        throw e;
      }
      return result;
    }

    /**
     * Chooses the definition class from the root tag alone. Any other tag throws
     * IllegalArgumentException, which the read methods rethrow as is.
     */
    ModuleDefinitionReader(InputStream input) throws IOException, SAXException {
      Document doc = XMLUtils.getDocument(input);
      Element rootElement = doc.getDocumentElement();
      if("js-module".equals(rootElement.getTagName())) {
    	result = new JSModuleDefinition();
        visitJSModule(rootElement, (JSModuleDefinition)result);
      } else if("css-module".equals(rootElement.getTagName())) {
    	result = new CSSModuleDefinition();
        visitCSSModule(rootElement, (CSSModuleDefinition)result);
      } else if("theme-parameters-module".equals(rootElement.getTagName())) {
    	result = new ThemeParametersModuleDefinition();
        visitThemeParametersModule(rootElement, (ThemeParametersModuleDefinition)result);
      } else {
        throw new IllegalArgumentException("unknown module type " + rootElement.getTagName());
      }
    }

    /**
     * Unknown child tags are ignored. Order matters: defaultFileTypes affects only the require,
     * provided, raw and preload elements that follow it.
     */
    private void visitJSModule(Element moduleEl, JSModuleDefinition def) {
      Node child = moduleEl.getFirstChild();
      for( ; child != null; child = child.getNextSibling()) {
        if(child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        String tag = child.getNodeName();

        if("name".equals(tag)) {
          // Unlike the CSS and theme visitors, the JS name goes through addTypeIfUnknown rather
          // than valueOf.
          def.setName(ModuleName.addTypeIfUnknown(((Element)child).getTextContent()));
        }
  	    else if("defaultFileTypes".equals(tag)) {
  	      // get content, trim, split at spaces, commas, and whitespace (newline etc)
  	      fileTypes = ModuleNamePattern.makeFileTypes(((Element)child).getTextContent().trim().split("\\s*[,\\s]\\s*"));
  	    }
        else if("languageDependent".equals(tag)) {
          // Only text exactly equal to "true" enables the flag; surrounding whitespace makes it
          // false.
          def.setLanguageDependent("true".equals(((Element)child).getTextContent()));
        } else if("configuration".equals(tag)) {
          visitConfiguration((Element)child, def);
        } else if("provided".equals(tag)) {
          visitSection((Element)child, def, ModuleSectionType.Provided);
        } else if("raw".equals(tag)) {
          visitSection((Element)child, def, ModuleSectionType.Raw);
        } else if("preload".equals(tag)) {
          // Preload sections start as PreloadAsFunction; an asStrings option may later switch them
          // to PreloadAsString.
          visitSection((Element)child, def, ModuleSectionType.PreloadAsFunction);
        } else if("require".equals(tag)) {
          // A require element is a section made only of include filters from its text, without
          // visiting nested elements.
          JSModuleSectionDefinition section = def.createSection(ModuleSectionType.Require);
          addFilters(section, ((Element)child).getTextContent(), JSModuleSectionDefinition.ModuleFilter.Mode.Include);
        }
      }
    }

    private void visitConfiguration(Element configurationEl, JSModuleDefinition def) {
      Configuration configuration = def.getConfiguration();
      Node child = configurationEl.getFirstChild();
      for( ; child != null; child = child.getNextSibling()) {
        if(child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        String tag = child.getNodeName();

        // Known simple properties are tested first, so such a tag never reaches resourceRoots or
        // generic handling; every other tag is stored as a generic property.
        if(Configuration.SIMPLE_CONFIG_PROPERTIES.containsKey(tag)) {
          configuration.parseAndSetProperty(tag, ((Element)child).getTextContent());
        } else if("resourceRoots".equals(tag)) {
          Node resChild = child.getFirstChild();
          for( ; resChild != null; resChild = resChild.getNextSibling()) {
            if(resChild.getNodeType() != Node.ELEMENT_NODE) {
              continue;
            } else if("mapping".equals(resChild.getNodeName())) {
              // DOM getAttribute yields an empty string when the attribute is missing, so a
              // mapping without prefix still calls setResourceRoot.
              String prefix = ((Element)resChild).getAttribute("prefix");
              String path = ((Element)resChild).getTextContent();
              configuration.setResourceRoot(prefix, path);
            }
          }
        } else {
          configuration.setGenericProperty(tag, ((Element)child).getTextContent());
        }
      }
    }

    private void visitSection(Element sectionEl, JSModuleDefinition def, ModuleSectionType mode) {
      JSModuleSectionDefinition section = def.createSection(mode);
      // The name attribute is applied first; a nested name element, processed later, overrides it.
      if(mode == ModuleSectionType.PreloadAsFunction || 
    	 mode == ModuleSectionType.PreloadAsString)
      {
        section.setSectionName(sectionEl.getAttribute("name"));
      }
      Node child = sectionEl.getFirstChild();
      for( ; child != null; child = child.getNextSibling()) {
        if(child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        String tag = child.getNodeName();
        if("name".equals(tag)) {
          if(mode == ModuleSectionType.PreloadAsFunction || 
              	 mode == ModuleSectionType.PreloadAsString)
          {
            section.setSectionName(((Element)child).getTextContent());
          }
        } else if("include".equals(tag)) {
          addFilters(section, ((Element)child).getTextContent(), JSModuleSectionDefinition.ModuleFilter.Mode.Include);
        } else if("module".equals(tag)) {
          // Explicit module entries are accepted only in provided sections; elsewhere the whole
          // read fails.
          if(mode != ModuleSectionType.Provided) {
            throw new IllegalArgumentException("modules can't be included in section of type '" + mode + "'");
          }
          ModuleName moduleDefinitionName = ModuleName.valueOf(((Element)child).getTextContent());
          section.addProvidedModule(moduleDefinitionName);
          
        } else if("exclude".equals(tag)) {
          addFilters(section, 
                     ((Element)child).getTextContent(),
                     guessExclusionMode(((Element)child).getAttribute("ifRequired")));
        } else if("options".equals(tag)) {
          // Options are applied to the live section, so asStrings can change its mode while it is
          // still being filled.
          visitSectionOptions((Element)child, section);
        }
      }
    }

    private void visitSectionOptions(Element optionsEl, JSModuleSectionDefinition section) {
      Node child = optionsEl.getFirstChild();
      for( ; child != null; child = child.getNextSibling()) {
        if(child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        String tag = child.getNodeName();

        if("renderer".equals(tag)) {
          section.setRenderer("true".equals(((Element)child).getTextContent()));
        } else if("resolve".equals(tag)) {
          section.setResolve("true".equals(((Element)child).getTextContent()));
        } else if("resolveConditional".equals(tag)) {
            section.setResolveConditional("true".equals(((Element)child).getTextContent()));
        } else if("asStrings".equals(tag)) {
          if("true".equals(((Element)child).getTextContent())) {
            // Switches to PreloadAsString whatever the section's current mode, and never switches
            // back.
            section.setMode(ModuleSectionType.PreloadAsString);
          }
        } else if("avoidLazyParsing".equals(tag)) {
          section.setAvoidLazyParsing("true".equals(((Element)child).getTextContent()));
        } else if(section.getMode() == ModuleSectionType.Raw){
          if("declareModules".equals(tag)) {
            section.setDeclareRawModules("true".equals(((Element)child).getTextContent()));
          } else if("topologicalSort".equals(tag)) {
            section.setTopologicalSort("true".equals(((Element)child).getTextContent()));
          }
        }
      }
    }

    /**
     * Maps the ifRequired value to a filter mode: null, empty or "ignore" gives Exclude, "fail"
     * and "include" each give their own mode, and anything else throws.
     */
    private static JSModuleSectionDefinition.ModuleFilter.Mode guessExclusionMode(String modeStr) {
      if(modeStr == null || modeStr.isEmpty() || modeStr.equals("ignore")) {
        return JSModuleSectionDefinition.ModuleFilter.Mode.Exclude;
      } else if(modeStr.equals("fail")) {
        return JSModuleSectionDefinition.ModuleFilter.Mode.ExcludeAndFaiIfRequired;
      } else if(modeStr.equals("include")) {
        return JSModuleSectionDefinition.ModuleFilter.Mode.ExcludeIfNotRequired;
      } else {
        throw new IllegalArgumentException("unsupported exclusion mode " + modeStr);
      }
    }

    private void addFilters(JSModuleSectionDefinition section, 
    		                String patternList, 
    		                JSModuleSectionDefinition.ModuleFilter.Mode mode)
    {
      // Trimming first avoids a leading empty pattern. Empty or all-whitespace text still yields
      // one empty pattern, and "a,,b" yields "a", "" and "b".
      for(String pattern: patternList.trim().split("\\s*[,\\s]\\s*")) {
        // Uses the file types in effect when this element is visited, not those of the whole
        // document.
        ModuleNameMatcher matcher = ModuleNamePattern.makeMatcher(pattern, fileTypes);
        section.addFilter(new JSModuleSectionDefinition.ModuleFilter(matcher, mode));
      }
    }

    // ==  CSS module =============================================================

    private void visitCSSModule(Element moduleEl, CSSModuleDefinition def) {
      Node child = moduleEl.getFirstChild();
      for( ; child != null; child = child.getNextSibling()) {
        if(child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        String tag = child.getNodeName();

        if("name".equals(tag)) {
          // The CSS module name is taken untrimmed, whereas include names and prefixes below are
          // trimmed.
          def.setName(ModuleName.valueOf(((Element)child).getTextContent()));
        } else if("include".equals(tag)) {
          visitCSSInclude((Element)child, def);
        }
      }
    }

    private void visitCSSInclude(Element includeEl, CSSModuleDefinition def) {
      Node child = includeEl.getFirstChild();
      // The include is created before its children are read, so an include element with no
      // recognised children still adds an empty include.
      CSSModuleInclude include = def.createInclude();
      for( ; child != null; child = child.getNextSibling()) {
    	  if(child.getNodeType() != Node.ELEMENT_NODE) {
        	  continue;
    	  } 
    	  String tag = child.getNodeName();

    	  if("library-theme".equals(tag)) {
    		  // The library-theme text is stored as a single trimmed value, unlike the
    		  // theme-parameters visitor, which splits it.
    		  include.setLibrary(((Element)child).getTextContent().trim());
    	  } else if("name".equals(tag)) {
        	  include.setName(ModuleName.valueOf(((Element)child).getTextContent().trim()));
    	  } else if("prefix".equals(tag)) {
        	  include.setPrefix(((Element)child).getTextContent().trim());
    	  }
          
      }
    }

    private void visitThemeParametersModule(Element moduleEl, ThemeParametersModuleDefinition def) {
        Node child = moduleEl.getFirstChild();
        for( ; child != null; child = child.getNextSibling()) {
              if(child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
              }
              String tag = child.getNodeName();

              if("name".equals(tag)) {
                def.setName(ModuleName.valueOf(((Element)child).getTextContent().trim()));
              } else if("library-theme".equals(tag)) {
                  // Splits the text into several library names; repeated library-theme elements
                  // keep adding to the same definition.
                  for(String library: ((Element)child).getTextContent().trim().split("\\s*[\\s,]\\s*")) {
                    def.addLibrary(library);
                  }
              }
            
          }
        }
    }
