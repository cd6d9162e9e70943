/*
 * Gives a process two separate in-memory streams, output and error, that are filled from outside,
 * and refuses all input.
 */
package io.toro.coder.debug.model;

import java.io.IOException;

import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * The output and error streams of a remote service, which takes no input.
 */
public class StreamsProxy implements IStreamsProxy {

	private final AppendableStreamMonitor output = new AppendableStreamMonitor();

	private final AppendableStreamMonitor error = new AppendableStreamMonitor();

	@Override
	public IStreamMonitor getOutputStreamMonitor() {
		return output;
	}

	@Override
	public IStreamMonitor getErrorStreamMonitor() {
		return error;
	}

	@Override
	public void write(String input) throws IOException {
		// Every write fails, so a console cannot send text to the service.
		throw new IOException("A remote service takes no input");
	}
}
