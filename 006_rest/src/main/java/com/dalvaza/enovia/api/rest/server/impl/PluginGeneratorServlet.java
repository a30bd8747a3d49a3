/*
 * Serves a page listing plugin manifests and, once one is chosen, builds that plugin and streams
 * it back as a zip. doGet first resolves a deployment mode and refuses the other mode with 403.
 * With no pluginManifest parameter it writes an HTML menu. With one, it checks the name against a
 * fixed manifest table, loads the packager classes through a mode-dependent class loader and calls
 * runInInstaller by reflection. getJarDirs supplies the jar directories both for choosing the mode
 * and for the packager call, and the e4all class loader is built once and cached in a field.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

@WebServlet("/enovia-agent/plugins")
public class PluginGeneratorServlet extends HttpServlet {

	/**
	 * Only standalone and e4all can be served. The other mode makes doGet answer 403.
	 */
	private static enum DeploymentMode {
		e4all,
		standalone,
		other
	}
	
	private static final long serialVersionUID = 1L;
	/**
	 * These jar file names are looked up in each jar directory when the e4all class loader is
	 * built. A name missing from a directory is skipped.
	 */
	private static final Iterable<String> JAR_NAMES = ImmutableList.of("CommandLineTools.jar", "ERConnectorSwYmExtensions.jar", "ERConnectorDriveExtensions.jar");
    /**
     * Maps each menu label to the classpath resource name of its manifest. doGet accepts only
     * values from this table.
     */
    private static final Map<String, String> AVAILABLE_MANIFESTS;
    private static final String PLUGIN_MANIFEST_PARAMETER = "pluginManifest";
    /**
     * The whole name must match. For example, R42rel matches and R42rel1 does not.
     */
    private static final Pattern REL_PATTERN = Pattern.compile("R([0-9]+)rel");
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(PluginGeneratorServlet.class);

	static {
		AVAILABLE_MANIFESTS = ImmutableMap.<String, String> builder().put("ER Connector", "erConnector.properties").
				put("3D Extensions", "erConnector3DExtensions.properties").
				put("3DS internal extensions", "erConnectorExtensions.properties").
				put("Test Extensions", "erConnectorTestExtensions.properties").
				put("SwYm Extensions", "erConnectorSwYmExtensions.properties").
				put("Drive Extensions", "erConnectorDriveExtensions.properties").
				put("Standalone Agent", "standaloneAgent.properties").build();
	}
	
	/**
	 * Set once at construction. The no-argument constructor sets it false, which makes
	 * getDeploymentMode return other.
	 */
	private final boolean inStandAlonAgent;
	/**
	 * Cached e4all loader, created on first use by getPackagerClassLoader. Standalone mode does
	 * not use it.
	 */
	private ClassLoader packagerClassLoader = null;

	public PluginGeneratorServlet() {
		this.inStandAlonAgent = false;
	}

	public PluginGeneratorServlet(boolean inStandAlonAgent) {
		this.inStandAlonAgent = inStandAlonAgent;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final DeploymentMode mode = this.getDeploymentMode(req);
		if (mode == DeploymentMode.other) {
			logger.error("Someone tried to access plugin generator and it is forbidden in this deployment mode");
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// With no manifest chosen, the menu is written as bytes in the platform default charset.
		if (req.getParameter(PLUGIN_MANIFEST_PARAMETER) == null) {
			resp.getOutputStream().write(getHtmlMenu(mode).getBytes());
		} else {
			// The parameter is compared with manifest file names, not labels. For example,
			// erConnector.properties is accepted, while ER Connector gets 404.
			if (!AVAILABLE_MANIFESTS.containsValue(req.getParameter(PLUGIN_MANIFEST_PARAMETER))) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				final ClassLoader classLoader;
				try {
					classLoader = getPackagerClassLoader(mode);
				} catch (Exception e) {
					logger.error("Cannot load packager classloader", e);
					throw new ServletException("Cannot load packager classloader", e);
				}
				final Properties properties = new Properties();
				// The manifest is read as a class loader resource, so it must be on the packager
				// class path.
				final InputStream manifest = classLoader.getResourceAsStream(req.getParameter(PLUGIN_MANIFEST_PARAMETER));
				try {
					properties.load(manifest);
				} finally {
					manifest.close();
				}
				final Iterable<File> jarDirs = Collections.emptyList();
				logger.info("Loading target format enum");
				final Class targetFormatEnum = classLoader.loadClass("com.dalvaza.commandline.scm.packager.TargetFormat");
				final Method valueOfStringMethod = targetFormatEnum.getMethod("valueOf", String.class);
				logger.info("Loading target format");
				// The first entry of the comma-separated supported.formats property picks the
				// format. For example, A,B passes A to TargetFormat.valueOf.
				final Object targetFormat = valueOfStringMethod.invoke(null, StringUtils.split(properties.getProperty("supported.formats"), ",")[0]);
				logger.info("Found target format '{}'", targetFormat);
				logger.info("Loading packager class");
				final Class packagerClass = classLoader.loadClass("com.dalvaza.commandline.scm.packager.SCMAgentPackager");
				logger.info("Packager class '{}' loaded", packagerClass.getName());
				// The method is looked up by exact parameter types, so the enum type must be the
				// same class loaded through this loader above.
				final Method runInInstaller = packagerClass.getMethod("runInInstaller", String.class, Iterable.class, targetFormatEnum);
				logger.info("Running installer");
				final Iterable<File> output = (Iterable<File>) runInInstaller.invoke(null,
						"classpath://" + req.getParameter(PLUGIN_MANIFEST_PARAMETER), getJarDirs(), targetFormat);
				logger.info("Installer successfully ran");
				final Iterator<File> files = output.iterator();
				// Only the first output file is sent. When there is no output, control falls
				// through to the 404 after the try block.
				if (files.hasNext()) {
					final FileInputStream zipFile = new FileInputStream(files.next());
					try {
						resp.setHeader("Content-Type", "application/octet-stream");
						// The download name comes from getFileName. For example, plugin.name=Foo
						// gives Foo.zip.
						resp.setHeader("Content-Disposition", "inline; filename=\"" + getFileName(req.getParameter(PLUGIN_MANIFEST_PARAMETER), mode).get() + ".zip\"");
						IOUtils.copy(zipFile, resp.getOutputStream());
					} finally {
						zipFile.close();
					}
					return;
				}
			} catch (final Throwable e) {
				// Any failure, including loader and reflection errors, is logged. Unless the
				// response is already committed, its stack trace is printed with a 500 status.
				logger.error("An error has occured while building plugin", e);
				// Once the response is committed its status can no longer change, so the partial
				// response is left as it is.
				if (resp.isCommitted()) {
					return;
				}
				// reset clears the headers and buffered content set above, such as the
				// octet-stream type, before the 500 page is written.
				resp.reset();
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				resp.getOutputStream().print("An error has occured while building plugin<BR><BR>");
				resp.getOutputStream().print("<PRE>");
				resp.getOutputStream().print(Throwables.getStackTraceAsString(e));
				resp.getOutputStream().print("</PRE>");
				return;
			}
			// Reached only when the installer returned no files.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private ClassLoader getPackagerClassLoader(final DeploymentMode mode) throws Exception {
		// Standalone mode relies on the packager classes being on this servlet's own class path.
		if (mode == DeploymentMode.standalone) {
			return this.getClass().getClassLoader();
		} else if (mode == DeploymentMode.e4all) {
			// The loader is built once per servlet instance, and later calls reuse it without
			// scanning the jar directories again.
			if(this.packagerClassLoader != null) {
				return packagerClassLoader;
			}
			final List<File> jars = Lists.newArrayList();
			for (final File jarDir : getJarDirs()) {
				for (final String jarName : JAR_NAMES) {
					final File jar = new File(jarDir, jarName);
					if (jar.exists()) {
						jars.add(jar);
					}
				}
			}
			// Each jar found becomes a file URL. The servlet's loader is the parent, so classes it
			// can see are taken from it before the jars are searched.
			this.packagerClassLoader = new URLClassLoader(Iterables.toArray(Iterables.transform(jars, new Function<File, URL>() {

				@Override
				public URL apply(File input) {
					try {
						return input.toURI().toURL();
					} catch (MalformedURLException e) {
						throw new IllegalStateException("Cannot convert file path '" + input.getAbsolutePath() + "' to an URL", e);
					}
				}
			}), URL.class), this.getClass().getClassLoader());
			return packagerClassLoader;
		} else {
			// Reached for the other mode, which doGet has already rejected with 403.
			throw new Exception("Deployment mode '" + mode + "' is not supported");
		}
	}

	private String getHtmlMenu(DeploymentMode mode){
		StringBuilder builder = new StringBuilder();
		builder.append("<HTML>\n\n");
		builder.append("\t<HEAD>\n");
		builder.append("\t\t<TITLE>Welcome to ERConnector plugin Generator</TITLE>\n");
		builder.append("\t</HEAD>\n\n");
		builder.append("\t<BODY>\n");
		builder.append("\t\t<H1>Choose your component</H1>\n");
		builder.append("\t\t<UL>");
		// An entry whose manifest yields no name is left out, so the menu lists only manifests the
		// current loader can read and name.
		for (final String name : AVAILABLE_MANIFESTS.keySet()) {
			if(getFileName(AVAILABLE_MANIFESTS.get(name), mode).isPresent()){
				builder.append("\t\t\t<LI><A HREF=\"?").append(PLUGIN_MANIFEST_PARAMETER).append("=").append(AVAILABLE_MANIFESTS.get(name)).append("\">")
				.append(name).append("</A></LI>\n");
			}
		}
		builder.append("\t\t</UL>");
		builder.append("\t</BODY>\n\n");
		builder.append("</HTML>\n");
		return builder.toString();
	}

	/**
	 * Returns plugin.name when it is non-empty, otherwise package.name, otherwise absent. A
	 * missing resource makes Properties.load throw on null; that failure and any other are logged
	 * and also give absent.
	 */
	private Optional<String> getFileName(String manifest, DeploymentMode mode){
		final Properties properties = new Properties();
		try {
			final InputStream stream = getPackagerClassLoader(mode).getResourceAsStream(manifest);
			try {
				properties.load(stream);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			final String pluginName = properties.getProperty("plugin.name");
			if(StringUtils.isNotEmpty(pluginName)){
				return Optional.of(pluginName);
			} else {
				final String packageName = properties.getProperty("package.name");
				if(StringUtils.isNotEmpty(packageName)){
					return Optional.of(packageName);
				}
			}
		} catch (IOException e) {
			logger.error("Package manifest '{}' cannot be loaded", e, manifest);
		} catch (Exception e) {
			logger.error("Package manifest '{}' cannot be loaded", e, manifest);
		}

		return Optional.absent();
	}

	/**
	 * standalone needs both the constructor flag and at least one jar directory. Every other case
	 * yields other.
	 */
	private DeploymentMode getDeploymentMode(final HttpServletRequest req) {
		if(this.inStandAlonAgent){
			if(!Iterables.isEmpty(getJarDirs())){
				return DeploymentMode.standalone;
			} else {
				return DeploymentMode.other;
			}
		} else {
			return DeploymentMode.other;
		}
	}

	private Iterable<File> getJarDirs() {
		if(this.inStandAlonAgent){
			// lib and extralib are expected under the parent of the run directory. Both must
			// exist, or the empty list is returned.
			final File rootDir = ConnectorsEnvironment.getInstance().getRunDir().getParentFile();
			if(rootDir != null){
				final File libDir = new File(rootDir, "lib");
				final File extraLibDir = new File(rootDir, "extralib");
				if(libDir.exists() && extraLibDir.exists()){
					return ImmutableList.<File>builder().add(libDir, extraLibDir).build();
				}
			}
			logger.error("Deployment mode is marked as standalone agent but some jar dirs are missing");
			return Collections.emptyList();
		} else {
			// Without the flag, a fixed root is scanned and the first directory matching
			// REL_PATTERN is taken. listFiles gives no fixed order, so which of several matching
			// directories wins is not defined.
			final File rootDir = new File("/u/lego/");
			File currentRelRoot = null;
			for (final File candidate : rootDir.listFiles()) {
				if(candidate.isDirectory() && REL_PATTERN.matcher(candidate.getName()).matches()){
					currentRelRoot = candidate;
					break;
				} else {
					// An error is logged for every entry checked before a match, including plain
					// files.
					logger.error("Dir '{}' is not a rel dir", candidate.getAbsolutePath());
				}
			}
			if(currentRelRoot != null){
				final String architecture;
				// The architecture name picks the platform subdirectory under BSF. Any OS other
				// than Linux or Windows ends the lookup with an empty list.
				if(SystemUtils.IS_OS_LINUX){
					architecture = "linux_a64";
				} else if(SystemUtils.IS_OS_WINDOWS){
					architecture = "win_b64";
				} else {
					logger.error("E4ALL deployment mode detected but os cannot be determined");
					return Collections.emptyList();
				}
				// Both javaserver and javacommon must exist, for example
				// <rel>/BSF/linux_a64/docs/javaserver. Otherwise the empty list is returned.
				final File jarDir = new File(currentRelRoot, "BSF" + File.separator + architecture + File.separator + "docs" + File.separator + "javaserver");
				final File secondJarDir = new File(currentRelRoot, "BSF" + File.separator + architecture + File.separator + "docs" + File.separator + "javacommon");
				if(jarDir.exists() && secondJarDir.exists()){
					return ImmutableList.<File>builder().add(jarDir, secondJarDir).build();
				} else {
					logger.error("E4ALL deployment mode detected but jar dirs '{}', '{}' seams not to exist", jarDir.getAbsolutePath(), secondJarDir.getAbsolutePath());
				}
			} else {
				logger.error("E4ALL deployment mode detected but no rel dir detected");
			}
			return Collections.emptyList();
		}
	}
}
