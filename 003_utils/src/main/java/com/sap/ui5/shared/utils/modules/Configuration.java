/*
 * Keeps a JS module's configuration in a name-sorted property map, with resource roots held as a
 * nested sorted map under the key resourceRoots. Simple properties listed in the type table are
 * checked and parsed to their type, while generic ones are stored as given. Each set method first
 * calls ensureOpen on the owning module. getPropertyNames hides the roots, which are read through
 * the prefix accessors, and getPropertyAsJSLiteral renders a stored value as a JavaScript literal.
 */
package com.sap.ui5.shared.utils.modules;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Configuration {

  /**
   * The constant names are the only strings accepted for preload, matched case-sensitively, so
   * Sync is rejected.
   */
  enum Preload { sync, async, off }
  
  /**
   * The key set decides which names parseAndSetProperty and setProperty accept, and the mapped
   * type picks how a value is parsed.
   */
  public static final Map<String,Class<?>> SIMPLE_CONFIG_PROPERTIES = new TreeMap<String, Class<?>>();

  static {
    SIMPLE_CONFIG_PROPERTIES.put("theme", String.class);
    SIMPLE_CONFIG_PROPERTIES.put("noConflict", boolean.class);
    SIMPLE_CONFIG_PROPERTIES.put("onInit", String.class);
    SIMPLE_CONFIG_PROPERTIES.put("preload", Preload.class);
  }

  private final JSModuleDefinition module;

  private final Map<String,Object> properties = new TreeMap<String, Object>();

  public Configuration(JSModuleDefinition module) {
    this.module = module;
  }

  /**
   * Replaces all current properties; the resourceRoots map is copied so later root changes on
   * either side stay apart, while the other values are shared.
   */
  public void copyFrom(Configuration other) {
    properties.clear();
    for(Map.Entry<String, Object> entry : other.properties.entrySet()) {
      if ( "resourceRoots".equals(entry.getKey()) ) {
        properties.put(entry.getKey(), new TreeMap<String, String>( ( Map<String, String>) entry.getValue() ));
      } else {
        properties.put(entry.getKey(), entry.getValue());
      }
    }
  }
  
  public void parseAndSetProperty(String property, String value) {
    this.module.ensureOpen();

    if ( !SIMPLE_CONFIG_PROPERTIES.containsKey(property) ) {
      throw new IllegalArgumentException("unknown configuration property " + property);
    }

    Class<?> type = SIMPLE_CONFIG_PROPERTIES.get(property);

    Object parsedValue = null;
    if ( type == String.class ) {
      parsedValue = value;
    } else if ( type == boolean.class ) {
      // Any text other than true, in any case, gives false, e.g. yes or null.
      parsedValue = "true".equalsIgnoreCase(value);
    } else if ( type.isEnum() ) {
      // An unknown constant name makes Enum.valueOf throw IllegalArgumentException.
      parsedValue = Enum.valueOf((Class) type, value);
    } else {
      throw new IllegalArgumentException("unsupported type "+type);
    }
    
    properties.put(property, parsedValue);
  }

  public void setProperty(String property, boolean value) {
    this.module.ensureOpen();

    if ( !SIMPLE_CONFIG_PROPERTIES.containsKey(property) ) {
      throw new IllegalArgumentException("unknown configuration property " + property);
    }
    // Only boolean-typed properties pass, e.g. theme with true throws because theme is typed
    // String.
    if ( SIMPLE_CONFIG_PROPERTIES.get(property) != boolean.class) {
      throw new IllegalArgumentException("illegal value " + value);
    }

    properties.put(property, value);
  }

  public void setGenericProperty(String property, String value) {
    this.module.ensureOpen();
    
    // generic properties are not validated
    properties.put(property, value);
  }
  
  /**
   * The map is created on first access, so even a read through getResourceRootPrefixes adds an
   * empty resourceRoots entry and isEmpty then returns false.
   */
  private Map<String,String> getResourceRoots() {
    if ( !properties.containsKey("resourceRoots") ) {
      properties.put("resourceRoots", new TreeMap<String, String>());
    }
    return (Map<String, String>) properties.get("resourceRoots");
  }

  public void setResourceRoot(String url) {
    this.module.ensureOpen();

    getResourceRoots().put("", url);
  }

  public void setResourceRoot(String prefix, String url) {
    this.module.ensureOpen();

    getResourceRoots().put(prefix, url);
  }

  public boolean isEmpty() {
    return properties.isEmpty();
  }

  public Set<String> getPropertyNames() {
    Set<String> names = new TreeSet<String>(properties.keySet());
    names.remove("resourceRoots");
    return names;
  }

  public Object getProperty(String propertyName) {
    return properties.get(propertyName);
  }

  /**
   * A boolean is returned as a JavaScript boolean literal, so false stays false; every other
   * value is returned as a quoted string, so a missing value becomes 'null'.
   */
  public String getPropertyAsJSLiteral(String propertyName) {
    Object value = properties.get(propertyName);
    Class<?> type = SIMPLE_CONFIG_PROPERTIES.get(propertyName);
    
    if ( type!= null && type.equals(String.class) ) {
      return asJSString( String.valueOf(value) );
    }
    // An enum is quoted by constant name, e.g. Preload.async gives 'async'.
    if ( type!= null && type.isEnum() ) {
      return asJSString( String.valueOf(value) );
    }
    
    if ( value instanceof Boolean ) {
      return String.valueOf(value);
    }
    
    // all other values (null etc.) are quoted as well
    return asJSString( String.valueOf(value) );
  }
  
  public Set<String> getResourceRootPrefixes() {
    return new TreeSet<String>(this.getResourceRoots().keySet());
  }

  public String getResourceRoot(String prefix) {
    return this.getResourceRoots().get(prefix);
  }
  
  
  // --------------------------------------------------------- utility methods

  public static String asJSString(String text) {
    // Backslashes are escaped before quotes so the backslash added for a quote is not doubled,
    // e.g. it's becomes 'it\'s'.
    return "'"+text.replace("\\", "\\\\").replace("'", "\\'")+"'"; 
  }
  
}
