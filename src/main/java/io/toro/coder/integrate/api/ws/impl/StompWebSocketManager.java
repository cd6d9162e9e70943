/*
 * Speaks STOMP over one JDK WebSocket per instance name. Each socket is opened on first use and
 * reopened once its input side has closed. Subscribing registers a handler under a generated id
 * before the SUBSCRIBE frame goes out, so no MESSAGE for that id can arrive without a handler.
 * Incoming text fragments are joined into frames and parsed: CONNECTED completes the future that
 * connect waits on, and MESSAGE goes to the handler whose id matches the subscription header.
 */
package io.toro.coder.integrate.api.ws.impl;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.ws.CoderMessageHandler;
import io.toro.coder.integrate.api.ws.CoderWebSocketException;
import io.toro.coder.integrate.api.ws.CoderWebSocketManager;
import io.toro.coder.integrate.api.ws.CoderWebSocketSubscription;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.component.annotations.Component;

/**
 * STOMP 1.2 over the JDK's WebSocket client, one connection per instance at {url}/ws.
 */
@Component(service = CoderWebSocketManager.class)
public class StompWebSocketManager implements CoderWebSocketManager {

	private final Map<String, StompConnection> connections = new ConcurrentHashMap<>();

	/**
	 * One counter serves all connections, so ids such as sub-1 and sub-2 are unique even across
	 * instances.
	 */
	private final AtomicInteger ids = new AtomicInteger();

	@Override
	public CoderWebSocketSubscription subscribe(IntegrateInstance instance, String destination,
			Map<String, List<String>> headers, CoderMessageHandler handler) throws CoderWebSocketException {
		CoderWebSocketSubscription subscription = new CoderWebSocketSubscription(instance, "sub-" + ids.incrementAndGet());
		StompConnection connection = connect(instance);
		connection.handlers.put(subscription.getId(), handler);
		connection.send("SUBSCRIBE", headers, "", "id", subscription.getId(), "destination", destination);
		return subscription;
	}

	@Override
	public void unsubscribe(CoderWebSocketSubscription subscription) throws CoderWebSocketException {
		StompConnection connection = connect(subscription.getInstance());
		connection.handlers.remove(subscription.getId());
		// The handler is removed first, so messages still arriving for this id are dropped instead
		// of delivered.
		connection.send("UNSUBSCRIBE", Map.of(), "", "id", subscription.getId());
	}

	@Override
	public void send(IntegrateInstance instance, Map<String, List<String>> headers, String destination, String payload)
			throws CoderWebSocketException {
		connect(instance).send("SEND", headers, payload, "destination", destination);
	}

	/**
	 * Synchronized so that two threads asking for the same instance do not both open a connection.
	 */
	private synchronized StompConnection connect(IntegrateInstance instance) throws CoderWebSocketException {
		StompConnection connection = connections.get(instance.getName());
		// isInputClosed becomes true once the server closes, so a dropped connection is replaced
		// on the next call.
		if (connection != null && !connection.socket.isInputClosed())
			return connection;
		// Trailing slashes are dropped and the http prefix becomes ws, so https turns into wss;
		// then /ws is appended.
		URI uri = URI.create(instance.getUrl().replaceAll("/+$", "").replaceFirst("^http", "ws") + "/ws");
		connection = new StompConnection();
		try {
			connection.socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, connection)
					.get(10, TimeUnit.SECONDS);
			connection.send("CONNECT", Map.of(), "", "accept-version", "1.2", "host", uri.getHost());
			// Waits up to 10 seconds for the server's CONNECTED frame, which receive signals; the
			// connection is stored only after that, so a failed handshake leaves no entry.
			connection.connected.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new CoderWebSocketException("Could not connect to " + uri, e);
		}
		connections.put(instance.getName(), connection);
		return connection;
	}

	private static class StompConnection implements WebSocket.Listener {

		private final Map<String, CoderMessageHandler> handlers = new ConcurrentHashMap<>();

		private final CompletableFuture<Void> connected = new CompletableFuture<>();

		private final StringBuilder text = new StringBuilder();

		private WebSocket socket;

		/**
		 * Sends a frame with the headers, after the names and values given in turn.
		 */
		synchronized void send(String command, Map<String, List<String>> headers, String body, String... names)
				throws CoderWebSocketException {
			StringBuilder frame = new StringBuilder(command).append('\n');
			for (int i = 0; i < names.length; i += 2) {
				// names holds each header name followed by its value, so the array must have an
				// even length.
				frame.append(names[i]).append(':').append(names[i + 1]).append('\n');
			}
			headers.forEach((name, values) -> values.forEach(value -> frame.append(name).append(':').append(value).append('\n')));
			// A blank line separates the headers from the body, and a NUL ends the frame.
			frame.append('\n').append(body).append('\0');
			try {
				// Sent as one whole text message, with a wait of up to 10 seconds; synchronized
				// keeps frames from two threads from overlapping.
				socket.sendText(frame, true).get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new CoderWebSocketException("Could not send " + command, e);
			}
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String frame = text.toString();
				text.setLength(0);
				try {
					receive(frame);
				} catch (RuntimeException e) {
					// A frame that fails to parse, or a handler that throws, is printed, so later
					// frames are still read.
					e.printStackTrace();
				}
			}
			// Requests the next message, since the socket delivers only as many as have been
			// requested.
			webSocket.request(1);
			return null;
		}

		/**
		 * A frame is its command, header lines, a blank line and the body up to NUL.
		 */
		private void receive(String frame) {
			// The appended NUL makes sure indexOf finds a terminator even when a frame lacks one,
			// and the limit of 2 keeps blank lines inside the body.
			String[] parts = (frame.replace("\r\n", "\n") + "\0").split("\n\n", 2);
			String[] lines = parts[0].trim().split("\n");
			Map<String, List<String>> headers = new LinkedHashMap<>();
			for (int i = 1; i < lines.length; i++) {
				// Splits on the first colon only, so a value that holds colons stays whole;
				// repeated names collect their values in order.
				String[] header = lines[i].split(":", 2);
				headers.computeIfAbsent(header[0], name -> new ArrayList<>()).add(header[1]);
			}
			if ("CONNECTED".equals(lines[0])) {
				connected.complete(null);
			} else if ("MESSAGE".equals(lines[0])) {
				String body = parts[1].substring(0, parts[1].indexOf('\0'));
				// A message without a subscription header looks up the empty id, which no
				// generated sub-N id matches, so it is dropped.
				CoderMessageHandler handler = handlers.get(headers.getOrDefault("subscription", List.of("")).get(0));
				if (handler != null)
					handler.handleMessage(headers.get("destination").get(0), headers, body);
			}
		}
	}
}
