package com.sap.ui5.resource;

import com.sap.ui5.resource.impl.ServletResourceConfig;
import com.sap.ui5.resource.impl.ServletResourceLocator;

import javax.servlet.ServletContext;

/**
 * Creates the resource locator of a web application.
 */
public final class ResourceLocatorFactory {

	private ResourceLocatorFactory() {
	}

	/**
	 * @return an instance of the class named by RESOURCE_LOCATOR, which needs a public constructor
	 *         taking the ServletContext; else the default locator
	 */
	public static ResourceLocator createResourceLocator(ServletContext context) {
		String className = ServletResourceConfig.getInstance(context).getCustomResourceLocator();
		if (className == null) {
			return new ServletResourceLocator(context);
		}
		try {
			// The class is loaded through the thread's context class loader. A class that is not a
			// ResourceLocator throws ClassCastException from asSubclass, which is not wrapped
			// below.
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
					.asSubclass(ResourceLocator.class).getConstructor(ServletContext.class).newInstance(context);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create resource locator " + className, e);
		}
	}
}
