/*
 * A registry of known instances, looked up by name or by a workspace path, whose listeners are
 * told of replacements and removals.
 */
package io.toro.coder.integrate.api;

import java.util.Optional;

/**
 * The known instances. Adding one under a known name reports the old one modified.
 */
public interface IntegrateInstanceStore {

	public Optional<IntegrateInstance> getInstanceByName(String name);

	/**
	 * The instance that a workspace path belongs to, named by its first segment.
	 */
	public Optional<IntegrateInstance> getInstanceByLocation(String location);

	/**
	 * Instances are keyed by name, so adding one replaces any other instance with the same name.
	 */
	public void addInstance(IntegrateInstance instance);

	public void removeInstance(IntegrateInstance instance);

	public void addIntegrateInstanceListener(IntegrateInstanceListener listener);

	public void removeIntegrateInstanceListener(IntegrateInstanceListener listener);

}
