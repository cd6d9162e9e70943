/*
 * Holds the checks that CoderDebugTest calls by name inside the OSGi runtime. Each check is a
 * static method that throws AssertionError through check when an expectation fails. setUp must run
 * first: it registers the instances local and other, creates the workspace project other with an
 * empty demo/Nope.groovy, and fills the static debugger and handler that every later job shares.
 * Jobs start services through Example.start or Example.suspendAtLine3 and wait with await. They
 * then compare console output, the debug contexts collected by handler, and the messages of the
 * CoderDebuggerException that failure catches.
 */
package io.toro.coder.debug.example;

import static io.toro.coder.debug.CoderDebugConstants.ATTR_ATTACH_CONTEXT_ID;
import static io.toro.coder.debug.CoderDebugConstants.ATTR_INTEGRATE_INSTANCE_NAME;
import static io.toro.coder.debug.CoderDebugConstants.ATTR_SERVICE_PATH;
import static io.toro.coder.debug.CoderDebugConstants.ID_PLUGIN;
import static io.toro.coder.debug.example.Example.SERVICE;
import static io.toro.coder.debug.example.Example.await;
import static io.toro.coder.debug.example.Example.launch;

import io.toro.coder.debug.CoderDebugPlugin;
import io.toro.coder.debug.debugger.CoderDebugger;
import io.toro.coder.debug.debugger.CoderDebuggerException;
import io.toro.coder.debug.debugger.impl.RemoteCoderDebugger;
import io.toro.coder.debug.model.CoderBreakpoint;
import io.toro.coder.debug.model.CoderDebugSession;
import io.toro.coder.debug.model.CoderDebugTarget;
import io.toro.coder.debug.model.CoderProcess;
import io.toro.coder.debug.model.IntegrateProcess;
import io.toro.coder.debug.util.DebugUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderHttpService;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunch;

/**
 * One check per job, run inside the runtime; a failed check throws AssertionError.
 */
public final class JobChecks {

	/**
	 * The instance Example.setUp builds from the server URL; instanceRemoved removes and re-adds
	 * this same object.
	 */
	private static IntegrateInstance local;

	private static CoderDebugger debugger;

	/**
	 * Built on local in setUp. Jobs read its contexts list, which grows with each debug context
	 * received, so they note its size before a step and await growth.
	 */
	private static Example.Handler handler;

	private static void check(boolean ok, Object detail) {
		if (!ok)
			throw new AssertionError(detail);
	}

	/**
	 * Runs call and returns the message of the CoderDebuggerException it throws. Any other
	 * exception passes through, and a call that returns normally fails the check.
	 */
	private static String failure(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (CoderDebuggerException e) {
			return e.getMessage();
		}
		throw new AssertionError("no CoderDebuggerException");
	}

	private static String out(CoderProcess process) {
		return process.getStreamsProxy().getOutputStreamMonitor().getContents();
	}

	private static String err(CoderProcess process) {
		return process.getStreamsProxy().getErrorStreamMonitor().getContents();
	}

	/**
	 * Attributes come as name, value pairs, as in start("run", ATTR_SERVICE_PATH, SERVICE,
	 * ATTR_ATTACH_CONTEXT_ID, id).
	 */
	private static CoderProcess start(String mode, String... attributes) throws Exception {
		return Example.start(debugger, handler, mode, attributes);
	}

	/**
	 * Adds the instance local and the instance other, whose project holds demo/Nope.groovy.
	 */
	public static void setUp(String url, String packages) throws Exception {
		local = Example.setUp(url, packages);
		// The file demo/Nope.groovy is empty but exists, so a launch of it gets past the workspace
		// file check and fails only on the server, as debugErrors expects.
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("other");
		other.create(null);
		other.open(null);
		other.getFolder("demo").create(true, true, null);
		other.getFile("demo/Nope.groovy").create(new ByteArrayInputStream(new byte[0]), true, null);
		// Instance other points at the same server URL as local.
		Example.service(IntegrateInstanceStore.class).addInstance(new IntegrateInstance("other", url));
		debugger = Example.service(CoderDebugger.class);
		handler = new Example.Handler(local);
	}

	public static void lifecycle() {
		// The value written here must read back through the same preference store.
		CoderDebugPlugin.getPreferences().setValue("key", "value");
		check("value".equals(CoderDebugPlugin.getPreferences().getString("key")), "preference");
	}

	public static void stopped() {
		// Runs only after CoderDebugTest has stopped the plug-in bundle, when no instance may
		// remain.
		check(CoderDebugPlugin.getInstance() == null, "getInstance after stop");
	}

	public static void debuggerService() {
		check(debugger instanceof RemoteCoderDebugger, debugger);
	}

	public static void debugUtil() throws Exception {
		CoderBreakpoint enabled = Example.breakpoint(SERVICE, 3);
		CoderBreakpoint disabled = Example.breakpoint(SERVICE, 5);
		CoderBreakpoint other = Example.breakpoint("/other/demo/Nope.groovy", 1);
		// Disabled before the lookups so the enabled-only query leaves it out.
		disabled.setEnabled(false);
		// The third argument selects enabled breakpoints only. A folder path such as /local is
		// expected to return the breakpoints of files beneath it in creation order, since the
		// lists compare in order.
		check(DebugUtil.getBreakpoints(SERVICE, ID_PLUGIN, true).equals(List.of(enabled)), "enabled");
		check(DebugUtil.getBreakpoints("/local", ID_PLUGIN, false).equals(List.of(enabled, disabled)), "all");
		check(DebugUtil.getBreakpoints("/other", ID_PLUGIN, true).equals(List.of(other)), "other");
		for (CoderBreakpoint breakpoint : List.of(enabled, disabled, other)) {
			breakpoint.delete();
		}
		ILaunch launch = launch("run");
		// The launch holds a CoderProcess but no IntegrateProcess or debug target, so those two
		// lookups must give empty Optionals.
		launch.addProcess(new CoderProcess(launch, new CoderDebugSession(local, "id"), debugger));
		check(DebugUtil.getLaunchType(launch).equals("Integrate") && DebugUtil.getProcess(launch, CoderProcess.class).isPresent()
				&& DebugUtil.getProcess(launch, IntegrateProcess.class).isEmpty()
				&& DebugUtil.getDebugTarget(launch, CoderDebugTarget.class).isEmpty(), "lookups");
	}

	public static void run() throws Exception {
		CoderProcess process = start("run", ATTR_SERVICE_PATH, SERVICE);
		await(process::isTerminated);
		// The blank line and <Integrate Completed> follow the service's own output, and the error
		// line must reach the error stream only.
		check(out(process).equals("Greeting the world\nDone\n\n<Integrate Completed>"), out(process));
		check(err(process).equals("error: nobody answered\n"), err(process));
	}

	public static void debugErrors() throws Exception {
		// Each case fails at a different stage: a missing service path attribute, a first segment
		// that names no instance, a file missing from project local, and a local file the server
		// rejects.
		check(failure(() -> start("run")).startsWith("Missing attribute"), "servicePath");
		check(failure(() -> start("run", ATTR_SERVICE_PATH, "/none/a.groovy")).startsWith("No Integrate instance"), "instance");
		check(failure(() -> start("run", ATTR_SERVICE_PATH, "/local/No.groovy")).endsWith("does not exist"), "file");
		String message = failure(() -> start("run", ATTR_SERVICE_PATH, "/other/demo/Nope.groovy"));
		// The expected text is InstanceServer's 404 message, so the check expects the debugger to
		// report it unchanged.
		check(message.equals("No service 'Nope' in package 'demo'"), message);
	}

	public static void debug() throws Exception {
		CoderProcess process = Example.suspendAtLine3(debugger, handler);
		CoderDebugTarget target = DebugUtil.getDebugTarget(process.getLaunch(), CoderDebugTarget.class).get();
		// Contexts already received are counted so that the waits below see only new ones.
		int seen = handler.contexts.size();
		debugger.stepOver(process.getDebugSession());
		await(() -> handler.contexts.size() > seen);
		debugger.stepTo(process.getDebugSession(), Map.of("lineNumber", 6));
		await(() -> handler.contexts.size() > seen + 1);
		check(handler.contexts.get(seen).contains("\"lineNumber\":5") && target.isSuspended(), handler.contexts);
		check(handler.contexts.get(seen + 1).contains("\"lineNumber\":6"), handler.contexts);
		debugger.resume(process.getDebugSession());
		await(target::isTerminated);
		check(process.isTerminated() && out(process).contains("Done"), out(process));

		process = Example.suspendAtLine3(debugger, handler);
		debugger.terminate(process.getDebugSession());
		await(process::isTerminated);
		check(!out(process).contains("Greeting"), "ran on");
	}

	public static void evaluate() throws Exception {
		CoderDebugSession session = Example.suspendAtLine3(debugger, handler).getDebugSession();
		check("World".equals(debugger.evaluate(session, "name")), "name");
		debugger.setValue(session, "name", "Eclipse");
		check("Eclipse".equals(debugger.evaluate(session, "name")), "name set");
		debugger.terminate(session);
	}

	public static void attach() throws Exception {
		// Starts a context straight through the HTTP API: package demo, type groovy and service
		// hello.Greeter resolve to demo/hello/Greeter.groovy. InstanceServer holds the context
		// until its debug queue is subscribed, so the launch below attaches to a context that is
		// still waiting.
		String id = handler.extractContext(Example.service(CoderHttpService.class).from(local).post()
				.url(url -> url.withCoderApi().paths("debugger", "run", "demo", "groovy", "hello.Greeter"))
				.execute(String.class).getContent()).getContextId();
		CoderProcess process = start("run", ATTR_SERVICE_PATH, SERVICE, ATTR_ATTACH_CONTEXT_ID, id);
		await(process::isTerminated);
		check(DebugUtil.getDebugTarget(process.getLaunch(), CoderDebugTarget.class).get().isTerminated(), "target");
		// No live context has the id nope, so the server answers 404 and the attach must fail.
		String message = failure(() -> start("run", ATTR_SERVICE_PATH, SERVICE, ATTR_ATTACH_CONTEXT_ID, "nope"));
		check(message.startsWith("Failed to attach debugger to service with id 'nope'"), message);
	}

	public static void console() throws Exception {
		// A launch carrying only the instance name opens a console for the whole instance.
		ILaunch launch = launch("run", ATTR_INTEGRATE_INSTANCE_NAME, "local");
		debugger.debugIntegrateInstance(launch);
		IntegrateProcess console = DebugUtil.getProcess(launch, IntegrateProcess.class).get();
		// The console's subscription has no context id, so it receives the log lines of the
		// service run here.
		await(start("run", ATTR_SERVICE_PATH, SERVICE)::isTerminated);
		await(() -> out(console).contains("Greeting the world"));
		// The first instance session is still open, so a second one on local must be refused.
		String message = failure(() -> debugger.debugIntegrateInstance(launch("run", ATTR_INTEGRATE_INSTANCE_NAME, "local")));
		check(message.endsWith("has already a debug session"), message);
		// Once the console ends, a new instance session opens again; it is terminated at once so
		// none is left behind.
		console.terminate();
		check(console.isTerminated(), "console");
		debugger.terminate(debugger.debugIntegrateInstance(launch("run", ATTR_INTEGRATE_INSTANCE_NAME, "local")));
	}

	public static void instanceRemoved() throws Exception {
		CoderProcess process = Example.suspendAtLine3(debugger, handler);
		IntegrateInstanceStore store = Example.service(IntegrateInstanceStore.class);
		// Removing the instance ends its sessions. It is added back so the store holds local again
		// for later jobs.
		store.removeInstance(local);
		store.addInstance(local);
		check(err(process).contains("<Session terminated>") && process.isTerminated(), err(process));
		String message = failure(() -> debugger.evaluate(process.getDebugSession(), "name"));
		check(message.startsWith("Invalid debug session"), message);
	}
}
