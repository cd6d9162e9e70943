/*
 * Holds the message field of an error body that an instance returns.
 */
package io.toro.coder.integrate.api.http;

/**
 * The error body of an instance's answer.
 */
public class APIResponse {

	private String message;

	public String getMessage() {
		return message;
	}
}
