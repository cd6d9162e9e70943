/*
 * Creates a workspace marker that records a line breakpoint on a service file, then reads the
 * service's path, namespace and line back from that marker; the marker is the only state, so every
 * getter follows the marker's resource.
 */
package io.toro.coder.debug.model;

import io.toro.coder.debug.CoderDebugConstants;
import io.toro.coder.filesystem.resources.CoderResourceUtil;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A line breakpoint on a service file.
 */
public class CoderBreakpoint extends Breakpoint {

	public CoderBreakpoint(IResource serviceFile, int lineNumber) throws CoreException {
		IMarker marker = serviceFile.createMarker(CoderDebugConstants.ID_MARKER_CODER_BREAKPOINT);
		// All three attributes are set in one call before setMarker, so the breakpoint is enabled
		// and tied to this model from the start.
		marker.setAttributes(new String[] { IBreakpoint.ID, IBreakpoint.ENABLED, IMarker.LINE_NUMBER },
				new Object[] { getModelIdentifier(), Boolean.TRUE, lineNumber });
		setMarker(marker);
	}

	@Override
	public String getModelIdentifier() {
		return CoderDebugConstants.ID_PLUGIN;
	}

	/**
	 * The workspace path of the service file.
	 */
	public String getServicePath() {
		return getMarker().getResource().getFullPath().toString();
	}

	/**
	 * The service's namespace, e.g. hello.Greeter.
	 */
	public String getServiceName() {
		return CoderResourceUtil.getNamespace(getMarker().getResource().getFullPath());
	}

	public int getLineNumber() {
		// Gives -1 when the marker has no line attribute.
		return getMarker().getAttribute(IMarker.LINE_NUMBER, -1);
	}
}
