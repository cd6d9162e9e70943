package io.toro.coder.debug.example;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.debug.CoderDebugConstants;
import io.toro.coder.debug.debugger.CoderDebugger;
import io.toro.coder.debug.debugger.CoderDebuggerException;
import io.toro.coder.debug.debugger.CoderDebuggerHandler;
import io.toro.coder.debug.model.CoderBreakpoint;
import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.debug.model.CoderDebugTarget;
import io.toro.coder.debug.model.CoderProcess;
import io.toro.coder.debug.model.DebugContext;
import io.toro.coder.debug.util.DebugUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderHttpService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.Launch;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The part another plug-in plays: it adds an instance pointing at the server, makes its workspace
 * project, runs the sample service, then debugs it with a breakpoint.
 */
public final class Example {

	public static final String SERVICE = "/local/demo/hello/Greeter.groovy";

	public static void run(String url, String packages) throws Exception {
		CoderDebugger debugger = service(CoderDebugger.class);
		Handler handler = new Handler(setUp(url, packages));
		System.out.println("== run " + SERVICE);
		// The run mode sets no breakpoint; this returns once the process reports that it has
		// terminated.
		await(start(debugger, handler, "run", CoderDebugConstants.ATTR_SERVICE_PATH, SERVICE)::isTerminated);

		System.out.println("== debug " + SERVICE + " with a breakpoint on line 3");
		CoderDebugSession session = suspendAtLine3(debugger, handler).getDebugSession();
		System.out.println("name = " + debugger.evaluate(session, "name"));
		// Counts the contexts received so far, so the wait below ends on the first new context
		// after the step.
		int seen = handler.contexts.size();
		debugger.stepOver(session);
		await(() -> handler.contexts.size() > seen);
		debugger.resume(session);
		await(session::isTerminated);
		// Saves the workspace, which holds the project that setUp created.
		ResourcesPlugin.getWorkspace().save(true, null);
	}

	/**
	 * Adds the instance local at url, its workspace project on the packages folder.
	 */
	public static IntegrateInstance setUp(String url, String packages) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("local");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("local");
		description.setLocation(new Path(packages));
		// The project's location is the packages folder on disk, so the service files there appear
		// under /local.
		project.create(description, null);
		project.open(null);
		IntegrateInstance instance = new IntegrateInstance("local", url);
		// Registered as local, the same name as the project, which is how the store and the
		// targets match workspace paths to it.
		service(IntegrateInstanceStore.class).addInstance(instance);
		return instance;
	}

	/**
	 * A launch of the plug-in's launch configuration type; the attributes are names and values in turn.
	 */
	public static ILaunch launch(String mode, String... attributes) throws Exception {
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(CoderDebugConstants.ID_INTEGRATE_LAUNCH_CONFIG_TYPE).newInstance(null, "Greeter");
		for (int i = 0; i < attributes.length; i += 2) {
			// Attributes come as a name followed by its value, so the count must be even.
			config.setAttribute(attributes[i], attributes[i + 1]);
		}
		// The Launch is built directly and not added to the launch manager here; the debugger
		// attaches its process and target to it.
		return new Launch(config, mode, null);
	}

	public static CoderProcess start(CoderDebugger debugger, Handler handler, String mode, String... attributes) throws Exception {
		ILaunch launch = launch(mode, attributes);
		debugger.debug(launch, mode, handler, null);
		// The process is read from the launch after debug returns, so debug must have added it by
		// then, or get fails.
		return DebugUtil.getProcess(launch, CoderProcess.class).get();
	}

	/**
	 * Debugs the sample service until a breakpoint stops it on line 3; the breakpoint is then removed.
	 */
	public static CoderProcess suspendAtLine3(CoderDebugger debugger, Handler handler) throws Exception {
		// The breakpoint exists before the launch, so the new target finds it and sends it from
		// its constructor.
		CoderBreakpoint breakpoint = breakpoint(SERVICE, 3);
		try {
			CoderProcess process = start(debugger, handler, "debug", CoderDebugConstants.ATTR_SERVICE_PATH, SERVICE);
			await(DebugUtil.getDebugTarget(process.getLaunch(), CoderDebugTarget.class).get()::isSuspended);
			return process;
		} finally {
			// Deleted in finally whether the wait succeeded or not; while the target is still
			// listening, the deletion sends a removal to the instance.
			breakpoint.delete();
		}
	}

	public static CoderBreakpoint breakpoint(String servicePath, int lineNumber) throws Exception {
		CoderBreakpoint breakpoint = new CoderBreakpoint(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(servicePath)), lineNumber);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		return breakpoint;
	}

	/**
	 * The tracker stays open: closing it would release the delayed components and their state.
	 */
	public static <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(FrameworkUtil.getBundle(Example.class).getBundleContext(), type, null);
		tracker.open();
		// Waits up to 10 seconds and returns null if no service appears in that time.
		return tracker.waitForService(10_000);
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times with a 100 ms sleep each, about 10 seconds, and checks once more
		// after the last sleep.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/**
	 * Makes the plug-in's process and debug target, prints their lines and the contexts as they
	 * arrive, and evaluates on the instance.
	 */
	public static class Handler implements CoderDebuggerHandler {

		public final List<String> contexts = new CopyOnWriteArrayList<>();

		/**
		 * Unknown properties are ignored, so context messages with extra fields still map onto the
		 * context id and the event.
		 */
		private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		private final IntegrateInstance instance;

		public Handler(IntegrateInstance instance) {
			this.instance = instance;
		}

		@Override
		public CoderProcess makeProcess(ILaunch launch, CoderDebugSession debugSession, CoderDebugger debugger) {
			CoderProcess process = new CoderProcess(launch, debugSession, debugger);
			// Listeners are attached before the process is returned, so no later line is missed;
			// strip removes the trailing line break.
			process.getStreamsProxy().getOutputStreamMonitor().addListener((text, monitor) -> System.out.println("[out] " + text.strip()));
			process.getStreamsProxy().getErrorStreamMonitor().addListener((text, monitor) -> System.out.println("[err] " + text.strip()));
			return process;
		}

		@Override
		public CoderDebugTarget makeDebugTarget(CoderProcess process) {
			return new CoderDebugTarget(process);
		}

		@Override
		public DebugContext extractContext(String contextMessage) {
			// Every raw message is recorded, even one that fails to parse, and run counts these to
			// detect the step.
			contexts.add(contextMessage);
			System.out.println("[context] " + contextMessage);
			try {
				return mapper.readValue(contextMessage, DebugContext.class);
			} catch (IOException e) {
				// An unreadable message gives null instead of an exception.
				return null;
			}
		}

		@Override
		public Object evaluate(DebugContext context, String expression) throws CoderDebuggerException {
			try {
				// Posts the expression as JSON to api/coder/debugger/evaluate/{contextId} on the
				// instance, and returns the decoded body whatever the status.
				return service(CoderHttpService.class).from(instance).post().bodyJSON(Map.of("expression", expression))
						.url(url -> url.withCoderApi().paths("debugger", "evaluate", context.getContextId()))
						.execute(Object.class).getContent();
			} catch (IOException | InterruptedException e) {
				throw new CoderDebuggerException(e);
			}
		}
	}
}
