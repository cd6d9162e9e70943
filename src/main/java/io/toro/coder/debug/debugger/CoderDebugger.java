/*
 * Contract for a debugger that runs service debug sessions. debug and debugIntegrateInstance start
 * a session from a launch, attach joins an existing context on an Integrate instance, and the
 * other operations act on a session that already exists. Every operation reports failure as the
 * checked CoderDebuggerException. debug and attach also take a CoderDebuggerHandler, the callback
 * that builds process and target objects and parses context messages.
 */
package io.toro.coder.debug.debugger;

import io.toro.coder.debug.model.CoderBreakpoint;
import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.debug.model.DebugContext;
import io.toro.coder.integrate.api.IntegrateInstance;

import org.eclipse.debug.core.ILaunch;

public interface CoderDebugger {

	/**
	 * Both mode and debuggerOptions are passed through untyped, so their accepted values are set
	 * by each implementation.
	 */
	public CoderDebugSession debug(ILaunch launch, String mode, CoderDebuggerHandler handler, Object debuggerOptions) throws CoderDebuggerException;

	public CoderDebugSession debugIntegrateInstance(ILaunch launch) throws CoderDebuggerException;

	public void suspend(CoderDebugSession session) throws CoderDebuggerException;

	public void resume(CoderDebugSession session) throws CoderDebuggerException;

	public void terminate(CoderDebugSession session) throws CoderDebuggerException;

	public void stepOver(CoderDebugSession session) throws CoderDebuggerException;

	public void stepInto(CoderDebugSession session) throws CoderDebuggerException;

	public void stepOut(CoderDebugSession session) throws CoderDebuggerException;

	/**
	 * The run-to location is typed as Object, so each implementation defines its form.
	 */
	public void stepTo(CoderDebugSession session, Object runToLine) throws CoderDebuggerException;

	public void addBreakpoint(CoderDebugSession session, CoderBreakpoint breakpoint) throws CoderDebuggerException;

	public void removeBreakpoint(CoderDebugSession session, CoderBreakpoint breakpoint) throws CoderDebuggerException;

	/**
	 * Returns nothing, so any status result has to reach the caller by some other route.
	 */
	public void status(CoderDebugSession session) throws CoderDebuggerException;

	public void setValue(CoderDebugSession session, String reference, Object value) throws CoderDebuggerException;

	public Object evaluate(CoderDebugSession session, String expression) throws CoderDebuggerException;

	/**
	 * Unlike the other entry points, this takes no launch and returns a DebugContext rather than a
	 * session.
	 */
	public DebugContext attach(String contextId, IntegrateInstance integrateInstance, CoderDebuggerHandler handler) throws CoderDebuggerException;

}
