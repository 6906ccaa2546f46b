package org.fenretor.ssf.context.spring.support.vfs;

import javax.servlet.ServletContext;

import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.ServletContextResource;

/**
 * @see org.springframework.web.context.support.ServletContextResource
 */
public class VfsSupportServletContextResource extends ServletContextResource {

	public VfsSupportServletContextResource(ServletContext servletContext, String path) {
		super(servletContext, path);
	}

	/**
	 * Create a new VfsSupportServletContextResource for the given path.
	 * 
	 * @param relativePath
	 *            the relative path (relative to this resource)
	 * @return the resource handle for the relative resource
	 */
	@Override
    public Resource createRelative(String relativePath) {
        String pathToUse = StringUtils.applyRelativePath(getPath(), relativePath);
        // Relative resources keep this type and the same servlet context. For example,
        // "/WEB-INF/a.xml" with "b.xml" gives "/WEB-INF/b.xml".
        return new VfsSupportServletContextResource(getServletContext(), pathToUse);
    }

}
