/*
 * A value naming a subscription by its instance and by the id used in SUBSCRIBE and UNSUBSCRIBE
 * frames; the manager finds the connection by the instance's name.
 */
package io.toro.coder.integrate.api.ws;

import io.toro.coder.integrate.api.IntegrateInstance;

/**
 * A subscription on an instance's WebSocket, by its id on that connection.
 */
public class CoderWebSocketSubscription {

	private final IntegrateInstance instance;

	private final String id;

	public CoderWebSocketSubscription(IntegrateInstance instance, String id) {
		this.instance = instance;
		this.id = id;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	public String getId() {
		return id;
	}
}
