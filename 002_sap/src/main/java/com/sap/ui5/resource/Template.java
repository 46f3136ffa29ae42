package com.sap.ui5.resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Template implementation.
 * This class supports reading a template file found by a resource locator.
 */
public class Template {

	/**
	 * The resource locator used to find the template.
	 */
	private ResourceLocator locator = null;
	
	/**
	 * The path to the template resource.
	 */
	private String path = null;
	
	/**
	 * The loaded template content.
	 */
	private String content = null;
	
	/**
	 * The lastModified timestamp read from the resource.
	 * This is used to reload the content when the resource was modified.
	 */
	private long lastModified = -1;
	
	/**
	 * Creates a Template.
	 * 
	 * @param locator the resource locator
	 * @param path the resource path
	 */
	public Template(ResourceLocator locator, String path) {
		this.locator = locator;
		this.path = path;
	}
	
	/**
	 * Returns the resource path.
	 * 
	 * @return the resource path
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Returns the content of the resource.
	 * The content is read when it was not loaded yet or when the resource was modified since it was read.
	 *  
	 * @return the content
	 * @throws IOException
	 */
	public String getContent() throws IOException {

		Resource resource = this.locator.findResource(this.path);
		if (resource != null && resource.isFile()) {
		
			// Reloads only when the resource reports a newer timestamp than the cached one; an
			// equal or older timestamp keeps the cache.
			if (this.content == null || this.lastModified < resource.getLastModified()) {
				
				// read the file and cache content
				BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getUrl().openStream()));
				StringBuffer contentBuffer = new StringBuffer();
				String line = null;
				while ((line=reader.readLine()) != null) {
					contentBuffer.append(line);
					contentBuffer.append(System.getProperty("line.separator"));
				}
				reader.close();
				this.content = contentBuffer.toString();
				this.lastModified = resource.getLastModified();
			}
			
		} else {
			// not found
			this.content = null;
			// While the resource is missing, null is returned; once it exists again it is reread.
			this.lastModified = -1;
		}
		
		return this.content;
	}
}
