/*
 * Carries a context id and the event it reports; with no setters or constructor, its fields are
 * set only by deserialization.
 */
package io.toro.coder.debug.model;

/**
 * A service's debug context as the instance reports it; a handler reads it from a JSON message.
 */
public class DebugContext {

	private String contextId;

	private CoderDebugEvent debugEvent;

	public String getContextId() {
		return contextId;
	}

	public CoderDebugEvent getDebugEvent() {
		return debugEvent;
	}
}
