/*
 * Subscribing, unsubscribing and sending on an instance's socket, where a subscription is the
 * token that unsubscribe later needs.
 */
package io.toro.coder.integrate.api.ws;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.util.List;
import java.util.Map;

/**
 * Messaging with instances over their WebSocket. The headers go with the frame; the handler gets
 * the messages of its destination.
 */
public interface CoderWebSocketManager {

	/**
	 * The returned subscription must be kept in order to unsubscribe, since it carries the id the
	 * connection knows.
	 */
	public CoderWebSocketSubscription subscribe(IntegrateInstance instance, String destination,
			Map<String, List<String>> headers, CoderMessageHandler handler) throws CoderWebSocketException;

	public void unsubscribe(CoderWebSocketSubscription subscription) throws CoderWebSocketException;

	public void send(IntegrateInstance instance, Map<String, List<String>> headers, String destination, String payload)
			throws CoderWebSocketException;

}
