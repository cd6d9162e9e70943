/*
 * Holds a stream's text in memory and pushes each appended piece to the registered listeners as it
 * arrives, so a console can show both the whole contents and each later addition.
 */
package io.toro.coder.debug.model;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

/**
 * A stream whose text is appended from the instance's messages; each append tells the listeners.
 */
public class AppendableStreamMonitor implements IStreamMonitor {

	private final StringBuffer contents = new StringBuffer();

	private final ListenerList<IStreamListener> listeners = new ListenerList<>();

	public void append(String text) {
		// The text is stored before any listener runs, so a listener that calls getContents
		// already sees the new piece included.
		contents.append(text);
		for (IStreamListener listener : listeners) {
			listener.streamAppended(text, this);
		}
	}

	@Override
	public void addListener(IStreamListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(IStreamListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getContents() {
		return contents.toString();
	}
}
