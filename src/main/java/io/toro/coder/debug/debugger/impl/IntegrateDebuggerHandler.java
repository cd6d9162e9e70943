/*
 * Handler for Integrate debugging that supports only process creation. makeProcess returns a new
 * IntegrateProcess built from the launch, session and debugger. makeDebugTarget, extractContext
 * and evaluate each throw UnsupportedOperationException.
 */
package io.toro.coder.debug.debugger.impl;

import io.toro.coder.debug.debugger.CoderDebugger;
import io.toro.coder.debug.debugger.CoderDebuggerException;
import io.toro.coder.debug.debugger.CoderDebuggerHandler;
import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.debug.model.CoderDebugTarget;
import io.toro.coder.debug.model.CoderProcess;
import io.toro.coder.debug.model.DebugContext;
import io.toro.coder.debug.model.IntegrateProcess;

import org.eclipse.debug.core.ILaunch;

public class IntegrateDebuggerHandler implements CoderDebuggerHandler {

	@Override
	public CoderProcess makeProcess(ILaunch launch, CoderDebugSession debugSession, CoderDebugger debugger) {
		// A new process is created on every call. Nothing is cached or shared between sessions.
		return new IntegrateProcess(launch, debugSession, debugger);
	}

	@Override
	public CoderDebugTarget makeDebugTarget(CoderProcess process) {
		// Throws instead of returning null, so any caller that asks this handler for a target
		// fails immediately.
		throw new UnsupportedOperationException();
	}

	@Override
	public DebugContext extractContext(String contextMessage) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object evaluate(DebugContext context, String expression) throws CoderDebuggerException {
		// UnsupportedOperationException is unchecked, so it passes callers that catch only
		// CoderDebuggerException.
		throw new UnsupportedOperationException();
	}

}
