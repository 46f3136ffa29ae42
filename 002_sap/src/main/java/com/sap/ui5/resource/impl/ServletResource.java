package com.sap.ui5.resource.impl;

import com.sap.ui5.resource.Resource;
import com.sap.ui5.resource.util.LocalFileURLConnection;
import com.sap.ui5.resource.util.LocalJarURLConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;

/**
 * Resource implementation for reading local or remote resources.
 */
public class ServletResource extends Resource {

	private ServletContext	context			=	null;
	private boolean			isJarResource	=	false;
	private boolean			isFileResource	=	false;
	private boolean			isRemoteResource=	false;
	private URLConnection	connection		=	null;

	
	/**
	 * Create a ServletResource
	 * 
	 * @param context the Servlet context used to determine the MIME type of the resource
	 * @param path the local resources path
	 * @param url the resource URL
	 */
	public ServletResource(ServletContext context, String path, URL url) throws MalformedURLException {
		super(path, url);
		
		this.context = context;
		
		long millis = System.currentTimeMillis();
		
		String protocol = url.getProtocol();
		isJarResource = "jar".equalsIgnoreCase(protocol);
		isFileResource = "file".equalsIgnoreCase(protocol);
		isRemoteResource = "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
		try {
			if (isJarResource) {
				// local connection for jar resources
				this.connection = new LocalJarURLConnection(url);
			} else if (isFileResource) {
				// local connection for file resources
				this.connection = new LocalFileURLConnection(url);
			} else this.connection = getUrl().openConnection();
	
			// Remote folder paths (ending in "/") are never connected, so they cost no request and
			// get only URL-based properties.
			if (isJarResource || isFileResource || !path.endsWith("/")) {
				// file or jar resource, or not a folder path
				this.connection.setAllowUserInteraction(false);
				// Caching is disabled at the URLConnection level so each resource reads current
				// content.
				this.connection.setUseCaches(false);
				this.connection.connect();
				
				// statusCode is set only for http and https; other protocols get none.
				if (isRemoteResource && this.connection instanceof HttpURLConnection) {
					HttpURLConnection conn = (HttpURLConnection)this.connection; 
					int statusCode = conn.getResponseCode();
					this.setProperty("statusCode", Integer.toString(statusCode));
				}
				this.setLastModified(this.connection.getLastModified());
				this.setContentLength(this.connection.getContentLength());
				this.setContentEncoding(this.connection.getContentEncoding());
				// Source maps are typed as JSON rather than through the servlet context MIME
				// lookup.
				if (path.endsWith(".css.map") || path.endsWith(".js.map")) {
					// set resource type JSON for source maps
					this.setContentType("application/json");
				} else {
					this.setContentType(this.context.getMimeType(this.getName()));
				}

				// Runs after the MIME type is set, so it overrides that type for resource bundle
				// paths.
				if (isResourceBundleRequest(path)) {
					// resource bundles are delivered as ISO-8859-1 encoded plain text
					this.setContentType("text/plain;charset=ISO-8859-1");
				}

				// set the local file property
				this.setProperty("localFileUrl", getUrl().toString());
				if (this.connection instanceof LocalFileURLConnection) {
					// local file resource: directly get local file and get its path name
					File localFile = ((LocalFileURLConnection)this.connection).getLocalFile();
					// set the file name and only path (excluding the file name part)
					this.setProperty("localFileName", localFile.getName());
					// localDir is the parent directory URL for local files but the full resource
					// URL otherwise.
					this.setProperty("localDir", localFile.getParentFile().toURI().toURL().toString());					
				} else {
					// non file resource: use URL path
					this.setProperty("localFileName", getName());
					this.setProperty("localDir", getUrl().toString());
				}
				
			} else { // folder path of a resource that is neither a file nor a jar resource
				this.setProperty("localFileUrl", getUrl().toString());
				this.setProperty("localFileName", getName());
				// set URL itself
				this.setProperty("localDir", getUrl().toString());
			}
		} catch (IOException ex) {
			// A failed connection still yields a resource. Properties set before the failure
			// remain, and "millis" is still recorded.
			ex.printStackTrace();
		}
		this.setProperty("millis", Long.toString(System.currentTimeMillis() - millis));
	}

    /**
     * source is set after the main constructor has run, so it replaces any "source" set there.
     */
    public ServletResource(ServletContext context, String path, URL url, String source) throws MalformedURLException {
        this(context, path, url);
        // set source
        this.setProperty("source", source);
    }
    
    /**
     * Returns the InputStream to the resource.
     * 
     * @return the InputStream
     * @throws IOException
     */
    @Override
    public InputStream getInputStream() throws IOException 
    {
    	return this.connection.getInputStream();
    }
}
