/*
 * Presents a running session to the Eclipse debug framework. It mirrors the suspended and
 * terminated state the instance reports, and forwards breakpoint changes and resume or suspend
 * commands to the debugger through its CoderProcess. When built, it registers as a breakpoint
 * listener and sends every enabled breakpoint already set under the instance's project. After
 * that, handleEvent is fed each DebugContext and turns it into platform debug events. A TERMINATED
 * event unregisters the listener, and from then on no breakpoint change is forwarded; the target
 * exposes no threads, so all control acts on the target itself.
 */
package io.toro.coder.debug.model;

import io.toro.coder.debug.CoderDebugConstants;
import io.toro.coder.debug.debugger.CoderDebugger;
import io.toro.coder.debug.util.DebugUtil;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

/**
 * Follows a session's events; sends the breakpoints of its instance, those enabled at creation and
 * those added or removed later.
 */
public class CoderDebugTarget extends DebugElement implements IDebugTarget {

	private final CoderProcess process;

	private volatile boolean suspended;

	private volatile boolean terminated;

	public CoderDebugTarget(CoderProcess process) {
		// No parent target is passed because this element is its own debug target, as
		// getDebugTarget returns.
		super(null);
		this.process = process;
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		// Breakpoints are searched under the project named after the instance; for instance local
		// that is /local.
		String instancePath = "/" + process.getDebugSession().getInstance().getName();
		for (CoderBreakpoint breakpoint : DebugUtil.<CoderBreakpoint>getBreakpoints(instancePath, getModelIdentifier(), true)) {
			breakpointAdded(breakpoint);
		}
	}

	/**
	 * Each case sets the flags before firing, so listeners that query canResume or isSuspended in
	 * response already see the new state.
	 */
	public void handleEvent(DebugContext context) {
		switch (context.getDebugEvent()) {
		case SUSPENDED:
			suspended = true;
			fireSuspendEvent(DebugEvent.UNSPECIFIED);
			break;
		case RESUMED:
			suspended = false;
			fireResumeEvent(DebugEvent.UNSPECIFIED);
			break;
		case TERMINATED:
			suspended = false;
			terminated = true;
			// Unregistering here stops breakpoint changes from being sent for a session that has
			// ended.
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
			fireTerminateEvent();
			break;
		}
	}

	@Override
	public String getModelIdentifier() {
		return CoderDebugConstants.ID_PLUGIN;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public ILaunch getLaunch() {
		return process.getLaunch();
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	@Override
	public IThread[] getThreads() {
		return new IThread[0];
	}

	@Override
	public boolean hasThreads() {
		return false;
	}

	@Override
	public String getName() {
		return process.getLabel();
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		// Only breakpoints of this type whose file lies in the project named like the instance
		// belong here; a breakpoint under /other is ignored by the target for instance local.
		return breakpoint instanceof CoderBreakpoint && process.getDebugSession().getInstance().getName()
				.equals(((CoderBreakpoint) breakpoint).getMarker().getResource().getProject().getName());
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		if (supportsBreakpoint(breakpoint))
			send((debugger, session) -> debugger.addBreakpoint(session, (CoderBreakpoint) breakpoint));
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (supportsBreakpoint(breakpoint))
			send((debugger, session) -> debugger.removeBreakpoint(session, (CoderBreakpoint) breakpoint));
	}

	/**
	 * Enabling or disabling a breakpoint sends nothing; only additions and removals reach the
	 * instance.
	 */
	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	/**
	 * Breakpoint callbacks cannot throw DebugException, so a failed send is printed and dropped.
	 */
	private void send(CoderProcess.Request request) {
		try {
			process.request(request);
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public void terminate() throws DebugException {
		process.terminate();
	}

	@Override
	public boolean canResume() {
		return suspended && !terminated;
	}

	@Override
	public boolean canSuspend() {
		return !suspended && !terminated;
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}

	@Override
	public void resume() throws DebugException {
		process.request(CoderDebugger::resume);
	}

	@Override
	public void suspend() throws DebugException {
		process.request(CoderDebugger::suspend);
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}
}
