/*
 * Pairs an instance with a context id to name one debug session, and keeps a terminated flag that
 * CoderProcess checks before it allows termination.
 */
package io.toro.coder.debug.model;

import io.toro.coder.integrate.api.IntegrateInstance;

/**
 * One debug session: a context on an instance, or the instance itself for its console.
 */
public class CoderDebugSession {

	private final IntegrateInstance instance;

	private final String contextId;

	/**
	 * Volatile because it may be set on one thread and read by canTerminate on another.
	 */
	private volatile boolean terminated;

	public CoderDebugSession(IntegrateInstance instance, String contextId) {
		this.instance = instance;
		this.contextId = contextId;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	public String getContextId() {
		return contextId;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}
}
