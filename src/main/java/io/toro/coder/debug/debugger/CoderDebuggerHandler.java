/*
 * Callback contract passed to CoderDebugger.debug and attach. makeProcess wraps a launch and
 * session, makeDebugTarget needs an existing CoderProcess, and extractContext turns a context
 * message into a DebugContext.
 */
package io.toro.coder.debug.debugger;

import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.debug.model.CoderDebugTarget;
import io.toro.coder.debug.model.CoderProcess;
import io.toro.coder.debug.model.DebugContext;

import org.eclipse.debug.core.ILaunch;

public interface CoderDebuggerHandler {

	public CoderProcess makeProcess(ILaunch launch, CoderDebugSession debugSession, CoderDebugger debugger);

	public CoderDebugTarget makeDebugTarget(CoderProcess process);

	public DebugContext extractContext(String contextMessage);

	public Object evaluate(DebugContext context, String expression) throws CoderDebuggerException;

}
