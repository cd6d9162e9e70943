/*
 * A checked failure of connecting, subscribing or sending over an instance's WebSocket, with the
 * cause kept.
 */
package io.toro.coder.integrate.api.ws;

public class CoderWebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public CoderWebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
