/*
 * Checked exception for debugger failures. Its factory methods build the message from the instance
 * or session that failed.
 */
package io.toro.coder.debug.debugger;

import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.integrate.api.IntegrateInstance;

public class CoderDebuggerException extends Exception {

	private static final long serialVersionUID = 2125995709114684992L;

	public CoderDebuggerException() {
	}

	public CoderDebuggerException(String message, Throwable cause) {
		super(message, cause);
	}

	public CoderDebuggerException(String message) {
		super(message);
	}

	public CoderDebuggerException(Throwable cause) {
		super(cause);
	}

	/**
	 * Reads instance.getName() while building the message, so a null instance throws
	 * NullPointerException instead of returning this exception.
	 */
	public static CoderDebuggerException couldNotConnect(IntegrateInstance instance, Throwable cause) {
		return new CoderDebuggerException(String.format("Could not connect debugger to TORO Integrate instance '%s'", instance.getName()), cause);
	}

	/**
	 * One message covers both an unknown session and a terminated one. It is built from
	 * session.getContextId(), so session must be non-null.
	 */
	public static CoderDebuggerException invalidSession(CoderDebugSession session) {
		return new CoderDebuggerException(String.format("Invalid debug session '%s' or was already terminated", session.getContextId()));
	}

	/**
	 * The message is fixed, so the details are carried only by cause.
	 */
	public static CoderDebuggerException failedToDebug(Throwable cause) {
		return new CoderDebuggerException("Failed to debug service", cause);
	}
}
