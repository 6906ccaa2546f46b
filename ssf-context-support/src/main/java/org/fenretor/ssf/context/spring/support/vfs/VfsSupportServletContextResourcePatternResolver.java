package org.fenretor.ssf.context.spring.support.vfs;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.jboss.virtual.VFS;
import org.jboss.virtual.VirtualFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.context.support.ServletContextResourcePatternResolver;

/**
 * ServletContextResourcePatternResolver that additionally resolves patterns
 * inside resources with a "vfs" URL protocol by walking the JBoss VFS tree.
 * 
 * 
 * This variant interprets Spring's "classpath*:" prefix, and supports Ant
 * style patterns with "*", "**" and "?" in locations.
 * 
 * 
 * WEB-INF/web.xml:
 * 
 * <pre>
 * 	&lt;context-param&gt;
 * 	  &lt;param-name&gt;contextClass&lt;/param-name&gt;
 * 	  &lt;param-value&gt;org.fenretor.ssf.context.spring.support.VfsSupportXmlWebApplicationContext&lt;/param-value&gt;
 * 	&lt;/context-param&gt;
 * </pre>
 * 
 * 
 * @see #getResources
 * @see javax.servlet.ServletContext#getResourcePaths
 * @see org.springframework.web.context.WebApplicationContext
 * @see org.springframework.core.io.support.PathMatchingResourcePatternResolver
 * @see org.springframework.core.io.ClassPathResource
 */
public class VfsSupportServletContextResourcePatternResolver extends ServletContextResourcePatternResolver {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Create a new VfsSupportServletContextResourcePatternResolver for the
     * given resource loader.
     * 
     * @param resourceLoader
     *            the ResourceLoader to load root directories and actual
     *            resources with
     */
    public VfsSupportServletContextResourcePatternResolver(ResourceLoader resourceLoader) {
        super(resourceLoader);
    }

    /**
     * Create a new VfsSupportServletContextResourcePatternResolver for the
     * given ServletContext.
     * 
     * @param servletContext
     *            the Servlet context to work on
     */
    public VfsSupportServletContextResourcePatternResolver(ServletContext servletContext) {
        super(new VfsSupportServletContextResourceLoader(servletContext));
    }

    @Override
    protected Set<Resource> doFindPathMatchingJarResources(Resource rootDirResource, String subPattern)
            throws IOException {

    	String protocol = rootDirResource.getURL().getProtocol();
    	// Only protocols starting with "vfs" are walked here. Others, such as "jar", go to the
    	// superclass lookup.
    	if (protocol != null && protocol.startsWith("vfs")) {
    		
    		if (logger.isDebugEnabled()) {
    			logger.debug("rootDirResource=" + rootDirResource);
    			logger.debug("subPattern=" +  subPattern);
    		}
    		
    		// If the root cannot be obtained, the exception leaves before the try, so nothing
    		// needs closing.
    		URI uri=rootDirResource.getURI();
    		VirtualFile vfRoot = VFS.getRoot(uri);
    		if (logger.isDebugEnabled())
    			logger.debug("Looking for matching resources in VirtualFile.[" + vfRoot + "]");
    		
    		if (logger.isDebugEnabled())
    			logger.debug("vfRoot.getPathname()=" + vfRoot.getPathName());
    		
    		try {
                // Keeps the walk order and drops duplicate resources.
                Set<Resource> result = new LinkedHashSet<Resource>(8);
                for (VirtualFile vf : vfRoot.getChildrenRecursively()) {
                	String entryPath = vf.getPathName();
                	// Strips the root path and one separator. For example, root "lib/a.jar" and
                	// entry "lib/a.jar/META-INF/x.xml" give "META-INF/x.xml". Every child path
                	// must begin with the root path plus a separator.
                	String relativePath = entryPath.substring(vfRoot.getPathName().length() + 1);

                	if (logger.isDebugEnabled()) {
                		logger.debug("entryPath=" + entryPath);
                		logger.debug("relativePath=" + relativePath);
                		logger.debug("pathMatcher=" + getPathMatcher());
                	}
                	
                    // The sub-pattern is matched against the path relative to the root, so it must
                    // not contain the root part.
                    if (getPathMatcher().match(subPattern, relativePath)) {
                        // The match is resolved against the root resource, not against the virtual
                        // file.
                        result.add(rootDirResource.createRelative(relativePath));
                    }
                }
                
                logger.info("result=" + result);
                return result;
    		} finally {
    			if (vfRoot != null)
    				vfRoot.close();
    		}
        }
        else {
            return super.doFindPathMatchingJarResources(rootDirResource, subPattern);
        }
    }

}
