/*
 * Static helpers for the Eclipse debug layer. They wrap an error in a DebugException carrying this
 * plugin's id. They pick coder breakpoints from the platform breakpoint manager by instance and
 * enabled state, find the first process or debug target of a given class in a launch, and read the
 * name of a launch's configuration type. No state is kept between calls.
 */
package io.toro.coder.debug.util;

import io.toro.coder.debug.CoderDebugConstants;
import io.toro.coder.debug.model.CoderBreakpoint;
import io.toro.coder.debug.model.CoderDebugTarget;
import io.toro.coder.debug.model.CoderProcess;
import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

public abstract class DebugUtil {

  /**
   * The private constructor together with the abstract modifier means the class is never
   * instantiated.
   */
  private DebugUtil() {
  }

  public static void throwException(String message, int code, Throwable e) throws DebugException {
    throw new DebugException(new Status(IStatus.ERROR, CoderDebugConstants.ID_PLUGIN, code, message,
        e));
  }

  /**
   * @return coder breakpoints whose service belongs to the same instance as the given path
   */
  public static <T extends CoderBreakpoint> List<T> getBreakpoints(final String servicePath, String modelIdentifier,
      boolean enabledOnly) {
    // Breakpoints match when their service path resolves to this same instance name, even if it is
    // a different service.
    String instanceName = CoderResourceUtil.getInstanceName(new Path(servicePath));
    List<T> breakpoints = new ArrayList<>();
    IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
    for (IBreakpoint breakpoint : breakpointManager.getBreakpoints(modelIdentifier)) {
      if (breakpoint instanceof CoderBreakpoint) {
        CoderBreakpoint coderBreakpoint = (CoderBreakpoint) breakpoint;
        if (instanceName.equals(CoderResourceUtil.getInstanceName(new Path(coderBreakpoint.getServicePath())))) {
          try {
            // With enabledOnly false, isEnabled is not called. A CoreException drops only that
            // breakpoint; the loop goes on.
            if (!enabledOnly || coderBreakpoint.isEnabled()) {
              // The caller picks T. Because of erasure this cast is not checked here.
              breakpoints.add((T) coderBreakpoint);
            }
          } catch (CoreException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return breakpoints;
  }

  public static <T extends CoderProcess> Optional<T> getProcess(ILaunch launch, Class<T> processType) {
    for (IProcess process : launch.getProcesses()) {
      if (processType.isInstance(process)) {
        // Only the first match in the launch's order is returned; with no match the Optional is
        // empty.
        return Optional.of(processType.cast(process));
      }
    }
    return Optional.empty();
  }

  public static <T extends CoderDebugTarget> Optional<T> getDebugTarget(ILaunch launch, Class<T> debugTargetType) {
    for (IDebugTarget debugTarget : launch.getDebugTargets()) {
      if (debugTargetType.isInstance(debugTarget)) {
        return Optional.of(debugTargetType.cast(debugTarget));
      }
    }
    return Optional.empty();
  }

  public static String getLaunchType(ILaunch launch) {
    try {
      return launch.getLaunchConfiguration().getType().getName();
    } catch (CoreException e) {
      // An unreadable configuration type yields an empty name instead of an exception.
      return "";
    }
  }

}
