/*
 * Holds the module's resource-serving helpers. The one instance lazily builds a map from the two
 * resource types to their locations, read from an optional XML file on the context class loader.
 * Static methods read the properties file and the manifest from the servlet context and return
 * null when either is missing or unreadable. Another static method expands ${NAME} placeholders
 * from environment variables and then system properties. The cached map is the only state, and it
 * lives on the instance.
 */
package com.sap.ui5.resource;

import com.sap.ui5.shared.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ResourceUtil utility class.
 */
public final class ResourceUtil {

	private static final Logger		LOG					=	Logger.getLogger(ResourceUtil.class.getName());
	/**
	 * Created eagerly when the class loads, so the cached mapping below belongs to this single
	 * object.
	 */
	private static final ResourceUtil INSTANCE       =  new ResourceUtil();
	/**
	 * Matches "${NAME}" where NAME has one or more word characters only; group 1 is the name, so
	 * "${X}" gives "X" and "${}" is no placeholder.
	 */
	private static final Pattern		PLACEHOLDER			=  Pattern.compile("\\$\\{(\\w+)\\}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Joined with "/sap-ui5-config.xml" to form the classpath name of the optional mapping file.
	 */
	public static final String			CLASSPATH_PATH_PREFIX	= "META-INF";
	public static final String       TYPE_RESOURCES			= "resources";
	public static final String       TYPE_TEST_RESOURCES		= "test-resources";
	/**
	 * Used when the XML file is absent or cannot be parsed, or when it lacks the matching element.
	 */
	private static final String      DEFAULT_RESOURCES_LOCATION			= "resources";
	private static final String      DEFAULT_TEST_RESOURCES_LOCATION	= "test-resources";
	
	/**
	 * Stays null until the first successful getResourceMapping call; after that the same map is
	 * always returned, so later changes to the XML file are not picked up.
	 */
	private Map<String, String> resourceMapping;
	
	/**
	 * Constructs an instance of ResourceUtil. The instance is constructed as part of a static final member when
	 * this class is loaded.
	 */
	private ResourceUtil()
	{
	}
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @return the default instance
	 */
	public static ResourceUtil getInstance()
	{
		return INSTANCE;
	}
	
	public Map<String, String> getResourceMapping() {
		// Cache hit: the file is read at most once per successful build.
		if (resourceMapping != null) return resourceMapping;
		String resources = null, testResources = null;
		
		// check if we have a sap-ui5-config.xml
		final InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(CLASSPATH_PATH_PREFIX + "/sap-ui5-config.xml");
		// No file means both entries fall back to their defaults.
		if (inStream != null) {
			Document document = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// These settings stop the parser from loading external entities and make it reject
				// any DOCTYPE. Such a document fails to parse and falls into the catch blocks
				// below.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				document = factory.newDocumentBuilder().parse(inStream);
			} catch (AbstractMethodError e) {
				// Any parse failure is swallowed and leaves document null, which yields the
				// default locations instead of an error.
				document = null;
			} catch (Exception e) {
				document = null;
			} finally {
				// Closes the stream whether parsing succeeded or failed.
				IOUtils.closeSilently(inStream);
			}
			
			if (document != null) {
				NodeList elems = document.getElementsByTagName("resources");
				if (elems != null) {
					if (elems.getLength() > 1) {
						// This throws before resourceMapping is assigned, so the field stays null
						// and the next call reads the file again.
						throw new IllegalStateException("mutiple 'resources' elements found");
					} else if (elems.getLength() == 1) {
						final Node node = elems.item(0);
						// The text is taken as is, without trimming, so "<resources> x
						// </resources>" maps to " x " with its spaces.
						resources = node.getTextContent();
					}
				}
				elems = document.getElementsByTagName("test-resources");
				if (elems != null) {
					if (elems.getLength() > 1) {
						throw new IllegalStateException("mutiple 'test-resources' elements found");
					} else if (elems.getLength() == 1) {
						final Node node = elems.item(0);
						testResources = node.getTextContent();
					}
				}
			}
		}
		// The map always has exactly these two keys, each holding either the configured text or
		// the default.
		resourceMapping = new HashMap<String,String>();
		resourceMapping.put(TYPE_RESOURCES, resources == null ? DEFAULT_RESOURCES_LOCATION : resources);
		resourceMapping.put(TYPE_TEST_RESOURCES, testResources == null ? DEFAULT_TEST_RESOURCES_LOCATION : testResources);
		return resourceMapping;
	}
	
	/**
	 * Returns the META-INF/ui5.properties properties file
	 * 
	 * @param context the context
	 */
	public static Map<Object, Object> loadProperties(ServletContext context) {
		// A missing file is turned into an IOException so that one catch block logs it and returns
		// null. Callers must handle null.
		InputStream is = null;
		try {
			Properties props = new Properties();
			is = context.getResourceAsStream("/META-INF/ui5.properties");
			if (is != null) {
				props.load(is);
				return props;
			} else throw new IOException("The /META-INF/ui5.properties could not be found!");
		} catch (IOException ex) {
			LOG.warning("An error occured when accessing the /META-INF/ui5.properties! Reason: " + ex.getMessage());
			return null;
		} finally {
			// A failure to close is only logged and does not change the returned value.
			if (is != null) {
				try {
					is.close();
				}  catch (IOException ex) {
					LOG.warning("Cannot close /META-INF/ui5.properties file! " + ex.getMessage());
				}
			}			
		}
	}
	
	/**
	 * Follows the same pattern as loadProperties: if the manifest is missing or unreadable, a
	 * warning is logged and null is returned.
	 */
	public static Manifest loadManifest(ServletContext context){
		InputStream is = null;
		try {
			is = context.getResourceAsStream("/META-INF/MANIFEST.MF");
			if (is != null) {
				return new Manifest(is);
			} else throw new IOException("The /META-INF/MANIFEST.MF could not be found!");
		} catch (IOException ex) {
			LOG.warning("An error occured when accessing the /META-INF/MANIFEST.MF! Reason: " + ex.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				}  catch (IOException ex) {
					LOG.warning("Cannot close /META-INF/MANIFEST.MF file! " + ex.getMessage());
				}
			}			
		}
	}
	
	/**
	 * Each match is resolved first from the environment and then from system properties. With
	 * HOST=h in the environment, "${HOST}/x" gives "h/x", while an unknown "${NOPE}" is copied
	 * through unchanged.
	 */
	public static String replacePlaceholders(final String text) {
		StringBuffer result = new StringBuffer();
		
		Matcher m = PLACEHOLDER.matcher(text);
		while (m.find()) {
			// match the placeholder
			String key = m.group(1);
			
			// try from environment
			String replacement = System.getenv(key);
			// The environment wins: a system property is consulted only when no environment
			// variable of that name exists.
			if (replacement == null) {
				// try from system properties
				replacement =System.getProperty(key);
			}
			// replace this placeholder only; unresolved ones are kept as they are
			m.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
		}
		// Copies the text after the last match, or the whole input when nothing matched.
		m.appendTail(result);
		return result.toString();
	}

}
