/*
 * Starts or attaches to service runs on a remote Integrate instance over HTTP, then follows each
 * run through WebSocket subscriptions. debug() resolves the instance and service file from the
 * launch configuration, obtains a DebugContext from run or attach, builds the process and optional
 * debug target, subscribes to the log topic and debug queue, and records a DebugEntry keyed by
 * context ID. Step, breakpoint and status commands go out as WebSocket messages, and their results
 * come back through DebugMessageHandler. Incoming log lines are appended to the process streams.
 * disposeSession unsubscribes and drops the entry; instance change events end the sessions of
 * affected instances.
 */
package io.toro.coder.debug.debugger.impl;

import static io.toro.coder.debug.CoderDebugConstants.*;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.toro.coder.debug.debugger.CoderDebugger;
import io.toro.coder.debug.debugger.CoderDebuggerException;
import io.toro.coder.debug.debugger.CoderDebuggerHandler;
import io.toro.coder.debug.model.AppendableStreamMonitor;
import io.toro.coder.debug.model.CoderBreakpoint;
import io.toro.coder.debug.model.CoderDebugEvent;
import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.debug.model.CoderDebugTarget;
import io.toro.coder.debug.model.CoderProcess;
import io.toro.coder.debug.model.DebugContext;
import io.toro.coder.debug.model.StreamsProxy;
import io.toro.coder.debug.util.DebugUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.ws.CoderMessageHandler;
import io.toro.coder.integrate.api.ws.CoderWebSocketException;
import io.toro.coder.integrate.api.ws.CoderWebSocketManager;
import io.toro.coder.integrate.api.ws.CoderWebSocketSubscription;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component(service = CoderDebugger.class)
public class RemoteCoderDebugger implements CoderDebugger, IntegrateInstanceListener {

	/**
	 * Queue for debug events; debug() subscribes to it with a context-id header for each session.
	 */
	private static final String DEBUG_QUEUE = "/user/queue/debug";
	
	/**
	 * Every command from sendCommand goes to this one destination; the command name travels in a
	 * header, not in the path.
	 */
	private static final String DEBUG_APP = "/app/debug";
	
	/**
	 * Log topic; debug() subscribes with a context-id header, while debugIntegrateInstance
	 * subscribes with empty headers.
	 */
	private static final String DEBUG_LOGS_TOPIC = "/topic/logs";
	
	@Reference
	private CoderWebSocketManager wsManager;
	
	@Reference
	private CoderHttpService httpService;
	
	@Reference
	private IntegrateInstanceStore instanceStore;
	
	/**
	 * Set up in init to ignore unknown properties; it parses APIResponse error bodies and
	 * serializes command payloads.
	 */
	private ObjectMapper mapper;
	
	/**
	 * Maps each live session's context ID to its entry; instance-wide sessions use the instance
	 * name as that ID. A key's presence marks a session as live: setValue, evaluate,
	 * processDebugContext, processLogMessage and disposeSession all look it up first.
	 */
	private Map<String, DebugEntry> debugEntries;
	
	@Activate
	public void init() {
		this.mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this.debugEntries = new LinkedHashMap<>();
		instanceStore.addIntegrateInstanceListener(this);
	}

	@Deactivate
	public void dispose() {
		instanceStore.removeIntegrateInstanceListener(this);
	}

	@Override
	public CoderDebugSession debug(ILaunch launch, String mode, CoderDebuggerHandler handler, Object request)
			throws CoderDebuggerException {
		
		// Only "debug", or an attached launch, adds a debug target; any other non-null mode runs
		// with a process only.
		Preconditions.checkNotNull(mode, "mode cannot be null, should be run or debug");
		
		ILaunchConfiguration config = launch.getLaunchConfiguration();
		String servicePath = null;
		try {
			// A CoreException from these calls is swallowed, leaving servicePath null for the
			// instance lookup below.
			if (!config.hasAttribute(ATTR_SERVICE_PATH))
				throw new CoderDebuggerException(
						String.format("Missing attribute for service path '%s'", ATTR_SERVICE_PATH));
			servicePath = config.getAttribute(ATTR_SERVICE_PATH, "");
		} catch (CoreException e) {
		}
		final Optional<IntegrateInstance> instance = instanceStore.getInstanceByLocation(servicePath);
		if (!instance.isPresent())
			throw new CoderDebuggerException(String.format("No Integrate instance for path '%s'", servicePath));
		
		// Resolves the workspace-relative path; findMember yields null when nothing exists there.
		IResource serviceFile = ResourcesPlugin.getWorkspace().getRoot().findMember(servicePath);
		if (serviceFile == null || !serviceFile.exists())
			throw new CoderDebuggerException(String.format("Service file '%s' does not exist", servicePath));
		if (serviceFile.getType() != IResource.FILE)
			throw new CoderDebuggerException(String.format("Resource '%s' is not a valid file", serviceFile.getName()));
		
		// The extension without its dot becomes the service type, e.g. "a/b/Hello.ext" gives
		// "ext"; a file with no extension is rejected.
		final String serviceType = ((IFile) serviceFile).getFileExtension();
		if (Strings.isNullOrEmpty(serviceType))
			throw new CoderDebuggerException("Unable to determine service type");
		
		// The namespace derived from the full path becomes the service name segment of the run
		// URL.
		final String serviceName = CoderResourceUtil.getNamespace(serviceFile.getFullPath());
		
		DebugContext context = null;
		try {
			// An empty attach ID starts a new run; a non-empty one attaches to an existing
			// context. Copying it onto the launch is what later makes debug() and
			// processDebugContext treat the launch like a debug launch, even in run mode.
			String attachContextId = config.getAttribute(ATTR_ATTACH_CONTEXT_ID, "");
			if (attachContextId.isEmpty()) {
				context = run(instance.get(), serviceType, serviceName,
						CoderResourceUtil.getIntegratePackageName(serviceFile.getFullPath()), request, handler);
			} else {
				launch.setAttribute(ATTR_ATTACH_CONTEXT_ID, attachContextId);
				context = attach(attachContextId, instance.get(), handler);	
			}
		} catch (CoreException e) {
			// On CoreException the context stays null, and the null check below reports the
			// failure.
			e.printStackTrace();
		}
		
		if (context == null)
			throw new CoderDebuggerException("Service launch failed, unable to extract context");
		
		if (Strings.isNullOrEmpty(context.getContextId()))
			throw new CoderDebuggerException("Service launch failed, context ID is null");
		
		// The session is keyed by the context ID the server returned, and that ID becomes the
		// debugEntries key.
		CoderDebugSession session = new CoderDebugSession(instance.get(), context.getContextId());
		// create process and debug target
		CoderProcess process = handler.makeProcess(launch, session, this);
		launch.addProcess(process);
		// This condition must match the one in processDebugContext, which casts
		// getDebugTargets()[0]; if they differ, that index has no element.
		if (ILaunchManager.DEBUG_MODE.equals(mode) || StringUtils.isNotBlank(launch.getAttribute(ATTR_ATTACH_CONTEXT_ID))) {
			launch.addDebugTarget(handler.makeDebugTarget(process));
		}
		
		// subscribe on log and debug topics
		CoderWebSocketSubscription logSubscription = null;
		// The entry is stored only after both subscriptions succeed, so any message arriving
		// earlier is dropped by the entry lookups in the handlers.
		try {
			// subscribe logs
			logSubscription = wsManager.subscribe(instance.get(), DEBUG_LOGS_TOPIC,
					getHeaders(session.getContextId()), new LogMessageHandler(session.getContextId()));
			// subscribe on debug topic
			CoderWebSocketSubscription debugSubscription = wsManager.subscribe(instance.get(), DEBUG_QUEUE,
					getHeaders(session.getContextId()), new DebugMessageHandler(session.getContextId(), handler));
			// save subscription
			debugEntries.put(session.getContextId(),
					new DebugEntry(launch, session, context, handler, logSubscription, debugSubscription));
		} catch (CoderWebSocketException e) {
			e.printStackTrace();
			// Only the log subscription can need undoing, because a failed debug subscription
			// never exists.
			if (logSubscription != null)
				try {
					wsManager.unsubscribe(logSubscription);
				} catch (CoderWebSocketException ignored) {
				}
			throw CoderDebuggerException.couldNotConnect(instance.get(), e);
		}
		
		// check if debug event is terminated
		if (context.getDebugEvent() ==  CoderDebugEvent.TERMINATED) {
			process.terminated(context);
			disposeSession(session);
		}
				
		return session;
	}
	
	@Override
	public CoderDebugSession debugIntegrateInstance(ILaunch launch) throws CoderDebuggerException {
		String instanceName = null;
		try {
			if (!launch.getLaunchConfiguration().hasAttribute(ATTR_INTEGRATE_INSTANCE_NAME))
				throw new CoderDebuggerException(
						String.format("Missing attribute for Integrate instance name '%s'",
								ATTR_INTEGRATE_INSTANCE_NAME));
			instanceName = launch.getLaunchConfiguration().getAttribute(ATTR_INTEGRATE_INSTANCE_NAME, "");
		} catch (CoreException e) {
		}
		
		// Instance-wide sessions use the instance name as their context ID, so a second call for
		// the same instance is rejected here.
		if (debugEntries.containsKey(instanceName))
			throw new CoderDebuggerException(
					String.format("Integrate instance '%s' has already a debug session", instanceName));
		
		Optional<IntegrateInstance> instance = instanceStore.getInstanceByName(instanceName);
		if (!instance.isPresent())
			throw new CoderDebuggerException(String.format("No Integrate instance with name '%s'", instanceName));
		
		final CoderDebugSession session = new CoderDebugSession(instance.get(), instanceName);
				
		try {
			// Subscribes with empty headers, unlike debug().
			CoderWebSocketSubscription logSubscription = wsManager.subscribe(instance.get(), DEBUG_LOGS_TOPIC,
				Collections.emptyMap(), new LogMessageHandler(session.getContextId()));
			// Unlike debug(), this path registers the launch with the launch manager itself.
			DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
			IntegrateDebuggerHandler handler = new IntegrateDebuggerHandler();
			launch.addProcess(handler.makeProcess(launch, session, this));
			// No context and no debug subscription; terminate() uses the null debugSubscription to
			// recognise this kind of session and end it locally.
			debugEntries.put(session.getContextId(), new DebugEntry(launch, session, null, handler, logSubscription, null));
		} catch (CoderWebSocketException e) {
			e.printStackTrace();
			throw CoderDebuggerException.couldNotConnect(instance.get(), e);
		}
		
		return session;
	}

	private DebugContext run(IntegrateInstance instance, String serviceType, String serviceName, String packageName,
			Object request, CoderDebuggerHandler debuggerHandler) throws CoderDebuggerException {
		try {
			// POSTs the request as JSON to debugger/run/<package>/<type>/<name> under the coder
			// API.
			CoderHttpResponse<String> response = httpService.from(instance).post().bodyJSON(request)
					.url(url -> url.withCoderApi().paths("debugger", "run", packageName, serviceType, serviceName))
					.execute(String.class);
			// On a non-200 status, a non-blank body is parsed as APIResponse and its message
			// thrown; a blank body falls back to the status message, e.g. 500 with an empty body.
			// A body that fails to parse raises JsonProcessingException, which is an IOException,
			// so it becomes failedToDebug.
			if (response.getStatus() != 200) {
				if (StringUtils.isNotBlank(response.getContent())) {
					APIResponse apiResponse = mapper.readValue(response.getContent(), APIResponse.class);
					throw new CoderDebuggerException(apiResponse.getMessage());
				}
				throw new CoderDebuggerException(response.getStatusMessage());
			}

			// The handler may return null; debug() checks for that.
			return debuggerHandler.extractContext(response.getContent());

		} catch (IOException e) {
			throw CoderDebuggerException.failedToDebug(e);
		}
	}
	
	@Override
	public void suspend(CoderDebugSession session) throws CoderDebuggerException {
		// Commands are one-way sends; any resulting state arrives later through
		// DebugMessageHandler.
		sendCommand(session, "suspend", null);
	}

	@Override
	public void resume(CoderDebugSession session) throws CoderDebuggerException {
		sendCommand(session, "resume", null);
	}

	@Override
	public void terminate(CoderDebugSession session) throws CoderDebuggerException {
		// An unknown session is ignored. A run session is sent a terminate command and marked
		// terminated even if sending fails; its entry stays until a TERMINATED event or an
		// instance change disposes it.
		DebugEntry entry = debugEntries.get(session.getContextId());
		if (entry != null) {
			if (entry.debugSubscription == null) {
				disposeSession(session);
				DebugUtil.getProcess(entry.launch, CoderProcess.class).ifPresent(p -> {
					p.terminated(null);
				});
			} else {
				try {
					sendCommand(session, "terminate", null);
				} finally {
					session.setTerminated(true);
				}
			}
		}
	}

	@Override
	public void stepOver(CoderDebugSession session) throws CoderDebuggerException {
		sendCommand(session, "stepover", null);
	}

	@Override
	public void stepInto(CoderDebugSession session) throws CoderDebuggerException {
		sendCommand(session, "stepinto", null);
	}

	@Override
	public void stepOut(CoderDebugSession session) throws CoderDebuggerException {
		sendCommand(session, "stepout", null);
	}

	@Override
	public void stepTo(CoderDebugSession session, Object request) throws CoderDebuggerException {
		sendCommand(session, "stepto", request);
	}

	@Override
	public void addBreakpoint(CoderDebugSession session, CoderBreakpoint breakpoint) throws CoderDebuggerException {
		// getPayload serializes this map to a JSON object; ImmutableMap.of throws
		// NullPointerException if either value is null.
		sendCommand(session, "add-breakpoint", ImmutableMap.of("serviceName", breakpoint.getServiceName(), "lineNumber",
				breakpoint.getLineNumber()));
	}

	@Override
	public void removeBreakpoint(CoderDebugSession session, CoderBreakpoint breakpoint) throws CoderDebuggerException {
		sendCommand(session, "remove-breakpoint", ImmutableMap.of("serviceName", breakpoint.getServiceName(),
				"lineNumber", breakpoint.getLineNumber()));
	}

	@Override
	public void status(CoderDebugSession session) throws CoderDebuggerException {
		sendCommand(session, "status", null);
	}

	@Override
	public void setValue(CoderDebugSession session, String variablePath, Object value) throws CoderDebuggerException {
		// Builds variablePath='value' and posts it to the evaluate endpoint over HTTP; e.g. path
		// "x.y" with value 5 gives x.y='5'. The response is read as Object and discarded, and only
		// an IOException surfaces as an error.
		if (!debugEntries.containsKey(session.getContextId()))
			throw new CoderDebuggerException("Debug session already terminated");
		
		try {
			httpService.from(session.getInstance()).post()
					.bodyJSON(Collections.singletonMap("expression", String.format("%s='%s'", variablePath, value)))
					.url(url -> url.withCoderApi().paths("debugger", "evaluate", session.getContextId()))
					.execute(Object.class);
		} catch (IOException e) {
			throw new CoderDebuggerException(e);
		}
	}
	
	@Override
	public Object evaluate(CoderDebugSession session, String expression) throws CoderDebuggerException {
		DebugEntry debugEntry = debugEntries.get(session.getContextId());
		if (debugEntry == null)
			throw CoderDebuggerException.invalidSession(session);
		
		// The handler evaluates against the latest context stored by processDebugContext, or the
		// initial one from run or attach; for instance-wide sessions it starts as null.
		return debugEntry.handler.evaluate(debugEntry.debugContext, expression);
	}
	
	@Override
	public DebugContext attach(String id, IntegrateInstance integrateInstance, CoderDebuggerHandler debuggerHandler)
			throws CoderDebuggerException {
		try {
			// POSTs with no body to debugger/attach/<id>; on a non-200 status the raw response
			// body is put into the exception message.
			CoderHttpResponse<String> response = httpService.from(integrateInstance).post()
					.url(url -> url.withCoderApi().paths("debugger", "attach", id)).execute(String.class);

			if (response.getStatus() != 200)
				throw new CoderDebuggerException(
						"Failed to attach debugger to service with id '" + id + "', reason:\n" + response.getContent());

			return debuggerHandler.extractContext(response.getContent());

		} catch (IOException e) {
			throw new CoderDebuggerException("Failed to attach debugger to service with id '" + id + "'", e);
		}
	}
	
	@Override
	public void handleChanges(IntegrateInstanceChangedEvent event) {
		// check instances which are removed/disconnected/modified/different user
		Iterable<IntegrateInstance> iter = Iterables.concat(event.getChangedUser(), event.getDisconnected(),
				event.getModified(), event.getRemoved());

		// Entries are matched by instance name. After the first match, the labelled continue
		// leaves the inner loop at once: handleDebugSessionTerminated removes that entry from the
		// map being iterated, and the loop must not step on afterwards. At most one session per
		// changed instance ends per event.
		instances: for (IntegrateInstance instance : iter) {
			for (DebugEntry entry : debugEntries.values()) {
				if (entry.session.getInstance().getName().equals(instance.getName())) {
					handleDebugSessionTerminated(entry);
					continue instances;
				}
			}
		}
	}
	
	private void handleDebugSessionTerminated(DebugEntry debugEntry) {
		// Relies on the launch holding at least one process, which both debug paths add before
		// storing the entry.
		CoderProcess process = (CoderProcess) debugEntry.launch.getProcesses()[0];
		try {
			// This must run before disposeSession, because processLogMessage does nothing once
			// the entry is gone.
			processLogMessage(debugEntry.session.getContextId(), LOG_LEVEL_ERROR, "<Session terminated>");
			// A DebugException from terminate is swallowed; the finally block still disposes the
			// session.
			process.terminate();
			process.terminated(null);
		} catch (DebugException e) {
		} finally {
			disposeSession(debugEntry.session);
		}
	}
	
	private void processDebugContext(String contextId, DebugContext context) {
		// Context IDs with no live entry are ignored, e.g. events arriving after disposal.
		DebugEntry debugEntry = debugEntries.get(contextId);
		if (debugEntry == null)
			return;
					
		// Stored so later evaluate calls see the newest context.
		debugEntry.debugContext = context;
		
		String attachContextId = debugEntry.launch.getAttribute(ATTR_ATTACH_CONTEXT_ID);
		if (debugEntry.launch.getLaunchMode().equals(ILaunchManager.DEBUG_MODE) || StringUtils.isNotBlank(attachContextId)) {
			CoderDebugTarget debugTarget = (CoderDebugTarget) debugEntry.launch.getDebugTargets()[0];
			debugTarget.handleEvent(context);
		}
				
		if (context.getDebugEvent() == CoderDebugEvent.TERMINATED) {
			CoderProcess process = (CoderProcess) debugEntry.launch.getProcesses()[0];
			// Writes a line such as "\n<X Completed>", where X comes from DebugUtil.getLaunchType,
			// before the process is marked terminated.
			processLogMessage(contextId, LOG_LEVEL_INFO, "\n<" + DebugUtil.getLaunchType(debugEntry.launch) + " Completed>");
			process.terminated(context);
			disposeSession(process.getDebugSession());
		}
	}
	
	private void processLogMessage(String contextId, String logLevel, String message) {
		DebugEntry debugEntry = debugEntries.get(contextId);
		if (debugEntry == null)
			return;
		
		CoderProcess process = (CoderProcess) debugEntry.launch.getProcesses()[0];
		StreamsProxy streamsProxy = (StreamsProxy) process.getStreamsProxy();
				
		AppendableStreamMonitor streamMonitor = null;
		// Error and system-error levels go to the error stream; every other level, including
		// unrecognised ones, goes to standard output.
		if (LOG_LEVEL_ERROR.equals(logLevel) || SYSTEM_ERROR.equals(logLevel)) {
			streamMonitor = (AppendableStreamMonitor) streamsProxy.getErrorStreamMonitor();
		} else {
			streamMonitor = (AppendableStreamMonitor) streamsProxy.getOutputStreamMonitor();
		}
		
		if (streamMonitor != null) {
			streamMonitor.append(message);
		}
	}
	
	private void disposeSession(CoderDebugSession session) {
		// Calling this twice is harmless because the second call finds no entry. If unsubscribing
		// the debug subscription throws, the log unsubscribe is skipped, but the finally block
		// still marks the session terminated and removes the entry.
		DebugEntry debugEntry = debugEntries.get(session.getContextId());
		if (debugEntry == null)
			return;
		try {
			if (debugEntry.debugSubscription != null)
				wsManager.unsubscribe(debugEntry.debugSubscription);
			if (debugEntry.logSubscription != null)
				wsManager.unsubscribe(debugEntry.logSubscription);
		} catch (CoderWebSocketException e) {
		} finally {
			session.setTerminated(true);
			debugEntries.remove(session.getContextId());
		}
	}

	private void sendCommand(CoderDebugSession session, String command, Object request) throws CoderDebuggerException {
		try {
			// Does not check debugEntries, so a disposed session can still send; headers carry
			// context-id and command, and the payload is JSON or empty.
			wsManager.send(session.getInstance(), getCommandHeaders(session.getContextId(), command), DEBUG_APP,
					getPayload(request));
		} catch (CoderWebSocketException e) {
			e.printStackTrace();
			throw CoderDebuggerException.couldNotConnect(session.getInstance(), e);
		}
	}
	
	private String getPayload(Object object) {
		// A null request and a serialization failure both yield the empty payload.
		String payload = "";
		if (object != null) {
			try {
				payload = mapper.writeValueAsString(object);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		}
		return payload;
	}
	
	private Map<String, List<String>> getHeaders(String context) {
		// Returns a new mutable map each time, so getCommandHeaders can add to it without
		// affecting other calls.
		HashMap<String, List<String>> headers = new HashMap<>();
		headers.put("context-id", Arrays.asList(context));
		return headers;
	}
	
	private Map<String, List<String>> getCommandHeaders(String contextId, String command) {
		Map<String, List<String>> headers = getHeaders(contextId);
		headers.put("command", Arrays.asList(command));
		return headers;
	}

	/**
	 * Bound to one context ID at subscription time; messages the handler cannot turn into a
	 * context (null) are ignored.
	 */
	private class DebugMessageHandler implements CoderMessageHandler {

		private String contextId;
		private CoderDebuggerHandler handler;

		public DebugMessageHandler(String contextId, CoderDebuggerHandler handler) {
			this.contextId = contextId;
			this.handler = handler;
		}

		@Override
		public void handleMessage(String topic, Map<String, List<String>> headers, String message) {
			DebugContext context = handler.extractContext(message);
			if (context != null)
				processDebugContext(contextId, context);
		}
	}
	
	private class LogMessageHandler implements CoderMessageHandler {

		private String contextId;

		public LogMessageHandler(String contextId) {
			this.contextId = contextId;
		}

		@Override
		public void handleMessage(String topic, Map<String, List<String>> headers, String message) {
			String logLevel = LOG_LEVEL_INFO;
			// Uses the first log-level header value; with no header or an empty list it defaults
			// to INFO.
			if (headers.containsKey("log-level") && !headers.get("log-level").isEmpty()) {
				logLevel = headers.get("log-level").get(0);
			}
			processLogMessage(contextId, logLevel, message);
		}
	}

	/**
	 * Per-session record of launch, handler and subscriptions; debugContext is the only field
	 * reassigned after construction, by processDebugContext.
	 */
	private class DebugEntry {

		private ILaunch launch;
		private CoderDebugSession session;
		private CoderDebuggerHandler handler;
		private CoderWebSocketSubscription logSubscription;
		private CoderWebSocketSubscription debugSubscription;
		private DebugContext debugContext;

		public DebugEntry(ILaunch launch, CoderDebugSession session, DebugContext debugContext,
				CoderDebuggerHandler handler, CoderWebSocketSubscription logSubscription,
				CoderWebSocketSubscription debugSubscription) {
			this.launch = launch;
			this.session = session;
			this.debugContext = debugContext;
			this.handler = handler;
			this.logSubscription = logSubscription;
			this.debugSubscription = debugSubscription;
		}
	}
}
