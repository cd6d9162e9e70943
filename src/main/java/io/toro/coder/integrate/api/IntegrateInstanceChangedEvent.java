/*
 * Groups the instances touched by one change into four lists, one per kind, so a listener can
 * react to each kind on its own; a kind with no change gets an empty list.
 */
package io.toro.coder.integrate.api;

import java.util.List;

/**
 * The instances of a store that changed, by kind of change.
 */
public class IntegrateInstanceChangedEvent {

	/**
	 * In events from MemoryIntegrateInstanceStore, changedUser and disconnected are always empty,
	 * and only modified or removed is filled.
	 */
	private final List<IntegrateInstance> changedUser;

	private final List<IntegrateInstance> disconnected;

	private final List<IntegrateInstance> modified;

	private final List<IntegrateInstance> removed;

	public IntegrateInstanceChangedEvent(List<IntegrateInstance> changedUser, List<IntegrateInstance> disconnected,
			List<IntegrateInstance> modified, List<IntegrateInstance> removed) {
		this.changedUser = changedUser;
		this.disconnected = disconnected;
		this.modified = modified;
		this.removed = removed;
	}

	public List<IntegrateInstance> getChangedUser() {
		return changedUser;
	}

	public List<IntegrateInstance> getDisconnected() {
		return disconnected;
	}

	public List<IntegrateInstance> getModified() {
		return modified;
	}

	public List<IntegrateInstance> getRemoved() {
		return removed;
	}
}
