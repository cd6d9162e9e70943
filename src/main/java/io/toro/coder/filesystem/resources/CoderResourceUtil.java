/*
 * Reads the parts of a service's workspace path by their segment position.
 */
package io.toro.coder.filesystem.resources;

import org.eclipse.core.runtime.IPath;

/**
 * Splits a service's workspace path, /{instance}/{package}/{namespace folders}/{Name}.{type}; for
 * /local/demo/hello/Greeter.groovy the instance is local, the package demo and the namespace
 * hello.Greeter.
 */
public final class CoderResourceUtil {

	private CoderResourceUtil() {
	}

	public static String getInstanceName(IPath path) {
		return path.segment(0);
	}

	public static String getIntegratePackageName(IPath path) {
		return path.segment(1);
	}

	public static String getNamespace(IPath path) {
		// Drops the instance and package segments, strips the extension and joins the rest with
		// dots, so /local/demo/hello/Greeter.groovy gives hello.Greeter.
		return String.join(".", path.removeFirstSegments(2).removeFileExtension().segments());
	}
}
