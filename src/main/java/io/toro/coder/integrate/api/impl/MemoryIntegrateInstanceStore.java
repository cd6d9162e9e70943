/*
 * Holds instances in a concurrent map keyed by name and tells listeners when an entry is replaced
 * or removed; adding under a new name fires nothing. Listeners run on the caller's thread, one
 * after another.
 */
package io.toro.coder.integrate.api.impl;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Path;
import org.osgi.service.component.annotations.Component;

/**
 * Keeps the instances in memory.
 */
@Component(service = IntegrateInstanceStore.class)
public class MemoryIntegrateInstanceStore implements IntegrateInstanceStore {

	private final Map<String, IntegrateInstance> instances = new ConcurrentHashMap<>();

	/**
	 * A copy-on-write list lets a listener add or remove listeners while fire is iterating,
	 * without a ConcurrentModificationException.
	 */
	private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public Optional<IntegrateInstance> getInstanceByName(String name) {
		// ConcurrentHashMap rejects null keys, so a null name gets an empty result instead of an
		// exception.
		return Optional.ofNullable(name == null ? null : instances.get(name));
	}

	@Override
	public Optional<IntegrateInstance> getInstanceByLocation(String location) {
		// Only the first segment counts, so /local/demo/hello/Greeter.groovy looks up local.
		return getInstanceByName(CoderResourceUtil.getInstanceName(new Path(location)));
	}

	@Override
	public void addInstance(IntegrateInstance instance) {
		// put returns the replaced instance, and the event reports that old object as modified,
		// not the new one.
		IntegrateInstance old = instances.put(instance.getName(), instance);
		if (old != null)
			fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(old), List.of()));
	}

	@Override
	public void removeInstance(IntegrateInstance instance) {
		// The removal goes by name only, so passing a different object with the same name removes
		// the stored one, and the event carries the argument.
		if (instances.remove(instance.getName()) != null)
			fire(new IntegrateInstanceChangedEvent(List.of(), List.of(), List.of(), List.of(instance)));
	}

	private void fire(IntegrateInstanceChangedEvent event) {
		for (IntegrateInstanceListener listener : listeners) {
			listener.handleChanges(event);
		}
	}

	@Override
	public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
		listeners.remove(listener);
	}
}
