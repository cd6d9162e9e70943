/*
 * Stands for one debug session as a platform process. It owns the stream pair that receives the
 * service's output, holds launch attributes, and routes every command to the debugger as a Request
 * bound to its own session. Termination is only requested through the debugger; the process counts
 * as terminated once terminated is called back, which also fires the platform TERMINATE event.
 */
package io.toro.coder.debug.model;

import io.toro.coder.debug.debugger.CoderDebugger;
import io.toro.coder.debug.debugger.CoderDebuggerException;
import io.toro.coder.debug.util.DebugUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * A debug session's process: its streams receive the service's log lines.
 */
public class CoderProcess extends PlatformObject implements IProcess {

	private final ILaunch launch;

	private final CoderDebugSession debugSession;

	private final CoderDebugger debugger;

	private final StreamsProxy streamsProxy = new StreamsProxy();

	private final Map<String, String> attributes = new HashMap<>();

	private volatile boolean terminated;

	public CoderProcess(ILaunch launch, CoderDebugSession debugSession, CoderDebugger debugger) {
		this.launch = launch;
		this.debugSession = debugSession;
		this.debugger = debugger;
	}

	public CoderDebugSession getDebugSession() {
		return debugSession;
	}

	/**
	 * context is null when the session was ended locally.
	 */
	public void terminated(DebugContext context) {
		// Set before the event fires, so listeners already see isTerminated as true.
		terminated = true;
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.TERMINATE) });
	}

	/**
	 * A failure of the request becomes a DebugException.
	 */
	void request(Request request) throws DebugException {
		// Every command passes through here, so the debugger always receives this process's own
		// session.
		try {
			request.send(debugger, debugSession);
		} catch (CoderDebuggerException e) {
			// The failure is rethrown with TARGET_REQUEST_FAILED and keeps the original as its
			// cause.
			DebugUtil.throwException(e.getMessage(), DebugException.TARGET_REQUEST_FAILED, e);
		}
	}

	/**
	 * A single command to the debugger for one session; method references such as
	 * CoderDebugger::resume fit it.
	 */
	interface Request {
		void send(CoderDebugger debugger, CoderDebugSession session) throws CoderDebuggerException;
	}

	@Override
	public void terminate() throws DebugException {
		request(CoderDebugger::terminate);
	}

	@Override
	public boolean canTerminate() {
		// False once either this process or its session is marked terminated.
		return !terminated && !debugSession.isTerminated();
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public String getLabel() {
		return debugSession.getContextId();
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return streamsProxy;
	}

	@Override
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	@Override
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public int getExitValue() throws DebugException {
		return 0;
	}
}
