package com.sap.ui5.resource.impl;

import com.sap.ui5.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource implementation caching the resources content in memory.
 */
public class CacheResource extends Resource {
	
	private byte[] content = null;

	/**
	 * Create a CacheResource wrapping the given resource.
	 * 
	 * @param resource the resource to cache
	 */
	public CacheResource(Resource resource) throws IOException 
	{
		// The whole content is read here, once; each getInputStream then returns a new stream over
		// the same bytes. "source" gets a "CACHE," prefix.
		super(resource.getPath(), resource.getUrl());

		apply(resource);
		
		// load the content
		long millis = System.currentTimeMillis();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		resource.pipe(os);
		this.content = os.toByteArray();
		setProperty("source", "CACHE," + getProperty("source"));
		// Replaces millis with the time spent copying the content.
		setProperty("millis", Long.toString(System.currentTimeMillis() - millis));
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(this.content);
	}
}
