/*
 * A stand-in for the Integrate instance server, not the server itself. It runs the services of a
 * folder, {folder}/{package}/{namespace folders}/{Name}.{type}, answering HTTP under
 * /api/coder/debugger (run, attach, evaluate) and STOMP 1.2 at /ws on one loopback port. A service
 * runs its non-blank lines: "name = value" sets a variable, any other line is output (ERROR when
 * it starts with "error"). A context runs once its debug queue is subscribed.
 */
package io.toro.coder.integrate.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public class InstanceServer implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Pattern API = Pattern.compile("/api/coder/debugger/(run|attach|evaluate)/(.+)");

	private static final Pattern ASSIGNMENT = Pattern.compile("(\\w[\\w.]*)\\s*=\\s*'?(.*?)'?");

	private final Path folder;

	private final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

	private final Map<String, Context> contexts = new ConcurrentHashMap<>();

	private final List<Connection> connections = new CopyOnWriteArrayList<>();

	private final AtomicInteger ids = new AtomicInteger();

	public InstanceServer(Path folder) throws Exception {
		this.folder = folder;
		WebSocketUpgradeHandler webSocket = WebSocketUpgradeHandler.from(server,
				container -> container.addMapping("/ws", (request, response, callback) -> new Connection()));
		webSocket.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				Object answer;
				try {
					answer = answer(Request.getPathInContext(request), Content.Source.asString(request));
				} catch (NoSuchElementException e) {
					answer = Map.of("message", e.getMessage());
					response.setStatus(404);
				}
				Content.Sink.write(response, true, MAPPER.writeValueAsString(answer), callback);
				return true;
			}
		});
		server.setHandler(webSocket);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	private Object answer(String path, String body) throws IOException {
		Matcher api = API.matcher(path);
		if (!api.matches())
			throw new NoSuchElementException("No such API");
		String[] names = api.group(2).split("/");
		if (!"run".equals(api.group(1))) {
			Context context = contexts.get(names[0]);
			if (context == null)
				throw new NoSuchElementException(String.format("No live context '%s'", names[0]));
			return "attach".equals(api.group(1)) ? context.json()
					: context.evaluate((String) MAPPER.readValue(body, Map.class).get("expression"));
		}
		// names: package, type, service; the body holds the starting variables
		Path file = names.length != 3 ? folder : folder.resolve(names[0]).resolve(names[2].replace('.', '/') + "." + names[1]);
		if (!Files.isRegularFile(file))
			throw new NoSuchElementException(String.format("No service '%s' in package '%s'", names[names.length - 1], names[0]));
		Context context = new Context("context-" + ids.incrementAndGet(), names[2]);
		List<String> lines = Files.readAllLines(file);
		for (int i = 0; i < lines.size(); i++) {
			if (!lines.get(i).isBlank())
				context.lines.put(i + 1, lines.get(i).trim());
		}
		if (!body.isBlank() && MAPPER.readTree(body).isObject())
			context.variables.putAll(MAPPER.readValue(body, Map.class));
		contexts.put(context.id, context);
		return context.json();
	}

	/**
	 * Sends to the subscriptions on the destination that carry the context's id; a log line also to
	 * those with none, an instance's console.
	 */
	private void deliver(String destination, Context context, String logLevel, String body) {
		for (Connection connection : connections) {
			connection.subscriptions.forEach((id, headers) -> {
				String contextId = headers.get("context-id");
				if (destination.equals(headers.get("destination"))
						&& (context.id.equals(contextId) || (logLevel != null && contextId == null))) {
					Map<String, String> message = new LinkedHashMap<>(Map.of("destination", destination, "subscription", id,
							"message-id", "" + ids.incrementAndGet(), "context-id", context.id));
					if (logLevel != null)
						message.put("log-level", logLevel);
					connection.send("MESSAGE", message, body);
				}
			});
		}
	}

	private class Context implements Runnable {

		private final String id, service;

		private final TreeMap<Integer, String> lines = new TreeMap<>();

		private final Map<String, Object> variables = new LinkedHashMap<>();

		private final Set<Integer> breakpoints = ConcurrentHashMap.newKeySet();

		private String event = "RESUMED";

		private int lineNumber, runTo;

		private boolean started, suspendNext, terminate;

		Context(String id, String service) {
			this.id = id;
			this.service = service;
		}

		synchronized Map<String, Object> json() {
			return Map.of("contextId", id, "debugEvent", event, "lineNumber", lineNumber, "variables", new LinkedHashMap<>(variables));
		}

		synchronized void start() {
			if (!started) {
				started = true;
				Thread thread = new Thread(this, id);
				thread.setDaemon(true);
				thread.start();
			}
		}

		@Override
		public void run() {
			try {
				// gives the caller time to keep the session it has just subscribed
				Thread.sleep(200);
				for (Map.Entry<Integer, String> line : lines.entrySet()) {
					synchronized (this) {
						lineNumber = line.getKey();
						if (!terminate && (suspendNext || runTo == lineNumber || breakpoints.contains(lineNumber))) {
							suspendNext = false;
							runTo = 0;
							publish("SUSPENDED");
							while ("SUSPENDED".equals(event) && !terminate)
								wait();
						}
						if (terminate)
							break;
					}
					if (ASSIGNMENT.matcher(line.getValue()).matches())
						evaluate(line.getValue());
					else
						deliver("/topic/logs", this, line.getValue().startsWith("error") ? "ERROR" : "INFO", line.getValue() + "\n");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			contexts.remove(id);
			publish("TERMINATED");
		}

		private synchronized void publish(String debugEvent) {
			event = debugEvent;
			try {
				deliver("/user/queue/debug", this, null, MAPPER.writeValueAsString(json()));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * "name = value" sets a variable; a name answers its value.
		 */
		synchronized Object evaluate(String expression) {
			Matcher assignment = ASSIGNMENT.matcher(expression);
			if (!assignment.matches())
				return variables.get(expression);
			variables.put(assignment.group(1), assignment.group(2));
			return assignment.group(2);
		}

		synchronized void command(String command, Map<?, ?> request) {
			boolean suspended = "SUSPENDED".equals(event);
			Object line = request.get("lineNumber");
			if (command.endsWith("-breakpoint") && service.equals(request.get("serviceName"))) {
				if (command.startsWith("add"))
					breakpoints.add((Integer) line);
				else
					breakpoints.remove(line);
			} else if ("suspend".equals(command)) {
				suspendNext = !suspended;
			} else if ("resume".equals(command) && suspended) {
				publish("RESUMED");
			} else if (command.startsWith("step") && suspended) {
				// stepover, stepinto and stepout run one line; stepto runs to its line
				suspendNext = !"stepto".equals(command);
				runTo = suspendNext ? 0 : (Integer) line;
				event = "RESUMED";
			} else if ("status".equals(command)) {
				publish(event);
			} else if ("terminate".equals(command)) {
				terminate = true;
				start();
			}
			notifyAll();
		}
	}

	/**
	 * One STOMP client, with its subscriptions' headers by id.
	 */
	public class Connection extends Session.Listener.AbstractAutoDemanding {

		private final Map<String, Map<String, String>> subscriptions = new ConcurrentHashMap<>();

		@Override
		public void onWebSocketOpen(Session session) {
			super.onWebSocketOpen(session);
			connections.add(this);
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			connections.remove(this);
		}

		@Override
		public void onWebSocketText(String text) {
			for (String frame : text.replace("\r\n", "\n").split("\0")) {
				String[] parts = frame.split("\n\n", 2);
				String[] lines = parts[0].trim().split("\n");
				Map<String, String> headers = new LinkedHashMap<>();
				for (int i = 1; i < lines.length; i++) {
					// Header values are kept as sent, with none of the backslash unescaping that a
					// STOMP 1.2 server applies to frames other than CONNECT.
					headers.putIfAbsent(lines[i].split(":", 2)[0], lines[i].split(":", 2)[1]);
				}
				Context context = contexts.get("" + headers.get("context-id"));
				if ("CONNECT".equals(lines[0]) || "STOMP".equals(lines[0])) {
					// Always answers version 1.2 whatever accept-version says; a STOMP 1.2 server
					// negotiates a common version and sends ERROR when there is none.
					send("CONNECTED", Map.of("version", "1.2"), "");
				} else if ("SUBSCRIBE".equals(lines[0])) {
					subscriptions.put(headers.get("id"), headers);
					if ("/user/queue/debug".equals(headers.get("destination")) && context != null)
						context.start();
				} else if ("UNSUBSCRIBE".equals(lines[0])) {
					subscriptions.remove(headers.get("id"));
				} else if ("SEND".equals(lines[0]) && "/app/debug".equals(headers.get("destination")) && context != null) {
					try {
						context.command(headers.get("command"), parts[1].isBlank() ? Map.of() : MAPPER.readValue(parts[1], Map.class));
					} catch (IOException e) {
						// The connection stays open after this ERROR frame, while STOMP 1.2 has
						// the server close it.
						send("ERROR", Map.of("message", "malformed body"), e.getMessage());
					}
				}
			}
		}

		synchronized void send(String command, Map<String, String> headers, String body) {
			StringBuilder frame = new StringBuilder(command).append('\n');
			// Header values go out without STOMP 1.2 escaping, and no content-length header is
			// added, which the standard says frames should carry.
			headers.forEach((name, value) -> frame.append(name).append(':').append(value).append('\n'));
			getSession().sendText(frame.append('\n').append(body).append('\0').toString(),
					org.eclipse.jetty.websocket.api.Callback.NOOP);
		}
	}
}
