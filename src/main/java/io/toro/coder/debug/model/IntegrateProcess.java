/*
 * A CoderProcess subtype for an instance's console; it adds no behavior, so the type alone tells
 * it apart from a context's process.
 */
package io.toro.coder.debug.model;

import io.toro.coder.debug.debugger.CoderDebugger;

import org.eclipse.debug.core.ILaunch;

/**
 * The console of an Integrate instance: every log line of the instance goes to its streams.
 */
public class IntegrateProcess extends CoderProcess {

	public IntegrateProcess(ILaunch launch, CoderDebugSession debugSession, CoderDebugger debugger) {
		super(launch, debugSession, debugger);
	}
}
