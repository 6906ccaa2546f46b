package org.fenretor.ssf.context.spring.support.vfs;

import javax.servlet.ServletContext;

import org.springframework.core.io.Resource;
import org.springframework.web.context.support.ServletContextResourceLoader;

/**
 * ServletContextResourceLoader whose single-path lookups return
 * {@link VfsSupportServletContextResource}s of the given servlet context.
 * 
 * @see org.springframework.web.context.support.ServletContextResourceLoader
 */
public class VfsSupportServletContextResourceLoader extends ServletContextResourceLoader {

	private final ServletContext servletContext;

	/**
	 * Create a new VfsSupportServletContextResourceLoader.
	 * 
	 * @param servletContext
	 *            the ServletContext to load resources with
	 */
	public VfsSupportServletContextResourceLoader(ServletContext servletContext) {
		super(servletContext);
		this.servletContext = servletContext;
	}

	@Override
	protected Resource getResourceByPath(String path) {
		return new VfsSupportServletContextResource(this.servletContext, path);
	}

}
