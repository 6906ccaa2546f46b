package org.fenretor.ssf.context.spring.support;

import java.io.IOException;

import org.fenretor.ssf.context.spring.support.vfs.VfsSupportServletContextResourcePatternResolver;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Web application context whose pattern lookups can also walk resources with a "vfs" URL protocol.
 * Select it through the contextClass context parameter in web.xml.
 */
public class VfsSupportXmlWebApplicationContext extends XmlWebApplicationContext {

	@Override
	protected Resource getResourceByPath(String path) {
		// Single-path lookups are left as in XmlWebApplicationContext. Only pattern lookups
		// change.
		return super.getResourceByPath(path);
	}

    /**
     * This implementation returns a VfsSupportServletContextResourcePatternResolver:
     * a ServletContextResourcePatternResolver that can also resolve patterns
     * inside "vfs" resources, configured with this context as ResourceLoader.
     *
     * @see org.springframework.core.io.support.PathMatchingResourcePatternResolver
     * @see org.springframework.web.context.support.ServletContextResourcePatternResolver
     */
	@Override
    protected ResourcePatternResolver getResourcePatternResolver() {
        return new VfsSupportServletContextResourcePatternResolver(this);
    }

	/**
	 * Resolve the given location pattern into Resource objects.
	 * <p>
	 * Overlapping resource entries that point to the same physical resource
	 * should be avoided, as far as possible. The result should have set
	 * semantics.
	 * 
	 * @param locationPattern
	 *            the location pattern to resolve
	 * @return the corresponding Resource objects
	 * @throws IOException
	 *             in case of I/O errors
	 */
    @Override
    public Resource[] getResources(String locationPattern) throws IOException {
        // A new resolver is built on every call, so each pattern lookup goes through the vfs-aware
        // resolver.
        return getResourcePatternResolver().getResources(locationPattern);
    }
    
}
