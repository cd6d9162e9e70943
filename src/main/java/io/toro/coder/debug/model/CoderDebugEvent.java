/*
 * The three states a debug context can report, which CoderDebugTarget switches on.
 */
package io.toro.coder.debug.model;

/**
 * The state a debug context reports after each change on the instance.
 */
public enum CoderDebugEvent {

	SUSPENDED, RESUMED, TERMINATED

}
