/*
 * Builds and starts an Equinox framework in a work folder and runs code inside it by reflection.
 * boot clears the folder, splits the jars listed in bundles.txt into real bundles and plain jars,
 * packs the plain ones into one generated bundle, installs everything by reference and starts the
 * bundles that are not fragments. plugin finds the io.toro.coder.debug bundle, and callStatic
 * loads a class through it to invoke a static method. main and CoderDebugTest both boot first and
 * stop the framework last.
 */
package io.toro.coder.debug.launcher;

import io.toro.coder.integrate.stub.InstanceServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleRevision;

/**
 * Boots Equinox with the jars of target/bundles.txt, the plug-in (target/classes) and its fragment
 * of example and checks (target/test-classes). Its main starts the stand-in instance server and runs
 * the example.
 */
public final class Launcher {

	public static final Path TARGET = Path.of("target").toAbsolutePath();

	/**
	 * The sample services, which the stand-in serves and the workspace project sits on.
	 */
	public static final String PACKAGES = TARGET.resolveSibling("stubs/packages").toString();

	private Launcher() {
	}

	public static void main(String[] args) throws Throwable {
		// Uses the work folder runtime, apart from the test-runtime folder of CoderDebugTest.
		Framework framework = boot(TARGET.resolve("runtime"));
		try (InstanceServer server = new InstanceServer(Path.of(PACKAGES))) {
			callStatic(framework, "io.toro.coder.debug.example.Example", "run", server.getUrl(), PACKAGES);
		} finally {
			framework.stop();
			framework.waitForStop(30_000);
		}
	}

	public static Framework boot(Path work) throws Exception {
		// Deletes deepest paths first, since reverse order puts children before their folders; a
		// missing work folder is simply skipped.
		try (Stream<Path> files = Files.walk(work)) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		} catch (java.nio.file.NoSuchFileException e) {
		}
		// The folder that becomes the generated bundle, with its META-INF created ahead of the
		// manifest.
		Path wrapped = Files.createDirectories(work.resolve("wrapped/META-INF")).getParent();
		// Installed in this order: generated bundle, plug-in, then the fragment of test classes,
		// followed by the real bundles.
		List<Path> bundles = new ArrayList<>(List.of(wrapped, TARGET.resolve("classes"), TARGET.resolve("test-classes")));
		TreeSet<String> packages = new TreeSet<>();
		List<String> classPath = new ArrayList<>();
		for (String entry : Files.readString(TARGET.resolve("bundles.txt")).trim().split(File.pathSeparator)) {
			Path path = Path.of(entry);
			try (JarFile jar = new JarFile(entry)) {
				// A jar without a manifest or without Bundle-SymbolicName counts as plain and goes
				// into the generated bundle.
				String name = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
				if (name == null) {
					// the platform's CSS engine requires the plain (batik) jars as one bundle
					Files.copy(path, wrapped.resolve(path.getFileName()));
					classPath.add(path.getFileName().toString());
					// Takes the parent folder's name up to its first hyphen, so a folder named x-y
					// gives ;version=x.
					String version = ";version=" + path.getParent().getFileName().toString().split("-")[0];
					// Each class entry yields its package, so org/w3c/css/A.class becomes
					// org.w3c.css plus the version. The TreeSet keeps one sorted export per
					// package across all jars.
					jar.stream().map(file -> file.getName()).filter(file -> file.endsWith(".class") && !file.startsWith("META-INF"))
							.forEach(file -> packages.add(file.substring(0, file.lastIndexOf('/')).replace('/', '.') + version));
				} else if (!name.startsWith("org.eclipse.osgi")) {
					bundles.add(path);
				}
			}
		}
		Files.writeString(wrapped.resolve("META-INF/MANIFEST.MF"), "Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n"
				+ "Bundle-Version: 1.19\nBundle-ClassPath: " + String.join(",", classPath) + "\nExport-Package: " + String.join(",", packages) + "\n");

		// Takes the first FrameworkFactory that ServiceLoader finds on the class path.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", work.resolve("configuration").toString(),
				"osgi.instance.area", work.resolve("workspace").toUri().toString(),
				"eclipse.consoleLog", "true",
				// jface and ui require an SVG capability of a Java 21 fragment; nothing here draws SVG
				"org.osgi.framework.system.capabilities.extra", "eclipse.swt;image.format=svg;version:Version=1.0"));
		// init gives a bundle context for installing before start resolves anything.
		framework.init();
		List<Bundle> installed = new ArrayList<>();
		for (Path bundle : bundles) {
			installed.add(framework.getBundleContext().installBundle("reference:" + bundle.toUri()));
		}
		framework.start();
		// Fragments cannot be started. START_ACTIVATION_POLICY lets lazy bundles activate on their
		// first class load instead of at once.
		for (Bundle bundle : installed) {
			if ((bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) == 0)
				bundle.start(Bundle.START_ACTIVATION_POLICY);
		}
		return framework;
	}

	/**
	 * Throws NoSuchElementException if the plug-in bundle is not installed.
	 */
	public static Bundle plugin(Framework framework) {
		return Stream.of(framework.getBundleContext().getBundles())
				.filter(bundle -> "io.toro.coder.debug".equals(bundle.getSymbolicName())).findFirst().get();
	}

	/**
	 * Calls a static method in the plug-in's class space, where its types are; only strings cross.
	 */
	public static void callStatic(Framework framework, String className, String methodName, String... args) throws Throwable {
		// Takes the first public method with that name, whatever its parameters. The strings are
		// passed as the arguments, so the method must take exactly that many String parameters.
		Method method = Stream.of(plugin(framework).loadClass(className).getMethods())
				.filter(candidate -> candidate.getName().equals(methodName)).findFirst().get();
		try {
			method.invoke(null, (Object[]) args);
		} catch (InvocationTargetException e) {
			// Unwraps the target's exception, so an AssertionError from a job reaches the caller
			// as itself.
			throw e.getCause();
		}
	}
}
