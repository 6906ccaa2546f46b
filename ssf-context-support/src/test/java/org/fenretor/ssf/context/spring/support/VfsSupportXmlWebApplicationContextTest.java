/*
 * Tests resource lookups over a deployment folder written to a temporary directory, including one
 * jar reached as a JBoss VFS archive. deployment() builds the same folder for each test. The first
 * test installs a VFS cache and a thread context class loader over the vfszip jar URL, loads a web
 * context through ContextLoader, and restores both in a finally block. The other two call
 * VfsSupportServletContextResourcePatternResolver directly: once over a servlet context, and once
 * wrapping a Spring resolver over a plain jar class loader.
 */
package org.fenretor.ssf.context.spring.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.fenretor.ssf.context.spring.support.vfs.VfsSupportServletContextResource;
import org.fenretor.ssf.context.spring.support.vfs.VfsSupportServletContextResourcePatternResolver;
import org.jboss.virtual.VFS;
import org.jboss.virtual.VirtualFile;
import org.jboss.virtual.plugins.cache.LRUVFSCache;
import org.jboss.virtual.spi.cache.VFSCacheFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class VfsSupportXmlWebApplicationContextTest {

	/**
	 * An empty beans document, so the context loader refreshes a context without beans.
	 */
	private static final String BEANS = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
			+ "http://www.springframework.org/schema/beans"
			+ " http://www.springframework.org/schema/beans/spring-beans-2.5.xsd\"/>";

	/**
	 * Each test gets a fresh temporary folder, so deployment() can create the fixed name "app"
	 * once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A deployment folder: WEB-INF/applicationContext.xml and lib/test.jar. */
	private File deployment() throws Exception {
		File root = folder.newFolder("app");
		new File(root, "WEB-INF").mkdirs();
		Files.write(new File(root, "WEB-INF/applicationContext.xml").toPath(), BEANS.getBytes(StandardCharsets.UTF_8));
		new File(root, "lib").mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, "lib/test.jar")));
		// The pattern test expects only a.xml and sub/c.xml to match: b.txt has the wrong
		// extension and other/d.xml is outside META-INF/ssf.
		for (String name : Arrays.asList("META-INF/", "META-INF/ssf/", "META-INF/ssf/a.xml", "META-INF/ssf/b.txt",
				"META-INF/ssf/sub/", "META-INF/ssf/sub/c.xml", "META-INF/other/", "META-INF/other/d.xml")) {
			jar.putNextEntry(new ZipEntry(name));
			// Directory entries, named with a trailing "/", stay empty; only file entries get
			// content.
			if (!name.endsWith("/")) {
				jar.write("<x/>".getBytes(StandardCharsets.UTF_8));
			}
			jar.closeEntry();
		}
		jar.close();
		return root;
	}

	@Test
	public void webContextFindsPatternInVfsArchive() throws Exception {
		File root = deployment();
		VFS.init();
		// The cache is started and installed before VFS.getRoot opens the folder; the finally
		// block removes it and stops it.
		LRUVFSCache cache = new LRUVFSCache(10, 100);
		cache.start();
		VFSCacheFactory.setInstance(cache);
		VirtualFile deployed = VFS.getRoot(root.toURI());
		URL jarUrl = deployed.getChild("lib/test.jar").toURL();
		// A vfszip URL shows the jar is reached as a VFS archive rather than as a plain file.
		assertEquals("vfszip", jarUrl.getProtocol());

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// classpath*: lookups use the thread context class loader by default, so this loader makes
		// the VFS jar visible; the previous loader is kept for restoring.
		thread.setContextClassLoader(new URLClassLoader(new URL[] {jarUrl}, getClass().getClassLoader()));
		try {
			MockServletContext servletContext = new MockServletContext(root.toURI().toString());
			// This makes ContextLoader create the VFS-support context instead of its default
			// class; the default config location is the /WEB-INF/applicationContext.xml that
			// deployment() wrote.
			servletContext.addInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, VfsSupportXmlWebApplicationContext.class.getName());
			WebApplicationContext context = new ContextLoader().initWebApplicationContext(servletContext);
			assertTrue(context instanceof VfsSupportXmlWebApplicationContext);

			// A TreeSet compares the URLs regardless of the order the resolver returns them in.
			Set<String> found = new TreeSet<String>();
			for (Resource resource : context.getResources("classpath*:META-INF/ssf/**/*.xml")) {
				found.add(resource.getURL().toString());
			}
			assertEquals(new TreeSet<String>(Arrays.asList(jarUrl + "META-INF/ssf/a.xml", jarUrl + "META-INF/ssf/sub/c.xml")), found);
		} finally {
			// Restoring the loader and removing the cache keep this test's VFS setup from leaking
			// into later tests on the same thread.
			thread.setContextClassLoader(previous);
			VFSCacheFactory.setInstance(null);
			cache.stop();
		}
	}

	@Test
	public void resolverHandsOutVfsSupportResources() throws Exception {
		File root = deployment();
		MockServletContext servletContext = new MockServletContext(root.toURI().toString());
		VfsSupportServletContextResourcePatternResolver resolver = new VfsSupportServletContextResourcePatternResolver(servletContext);

		// Only applicationContext.xml was written under WEB-INF, so exactly one match is expected.
		Resource[] found = resolver.getResources("/WEB-INF/*.xml");
		assertEquals(1, found.length);
		assertEquals("applicationContext.xml", found[0].getFilename());

		Resource resource = resolver.getResource("/WEB-INF/applicationContext.xml");
		assertTrue(resource instanceof VfsSupportServletContextResource);
		// web.xml does not exist; createRelative still resolves it against the folder of
		// applicationContext.xml and keeps the same servlet context.
		Resource relative = resource.createRelative("web.xml");
		assertTrue(relative instanceof VfsSupportServletContextResource);
		assertEquals("/WEB-INF/web.xml", ((VfsSupportServletContextResource) relative).getPath());
		assertSame(servletContext, ((VfsSupportServletContextResource) relative).getServletContext());
	}

	@Test
	public void jarRootGoesThroughSpringLookup() throws Exception {
		File jar = new File(deployment(), "lib/test.jar");
		// The null parent leaves the jar as the only classpath root, so no test classpath entry
		// can add matches.
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
		VfsSupportServletContextResourcePatternResolver resolver = new VfsSupportServletContextResourcePatternResolver(
				new PathMatchingResourcePatternResolver(loader));

		Resource[] found = resolver.getResources("classpath*:META-INF/other/*.xml");
		assertEquals(1, found.length);
		// A plain "jar" URL shows that, for a non-VFS root, the lookup is handled by the wrapped
		// Spring resolver.
		assertEquals("jar", found[0].getURL().getProtocol());
		assertEquals("d.xml", found[0].getFilename());
	}
}
