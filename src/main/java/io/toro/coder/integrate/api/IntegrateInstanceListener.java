/*
 * The callback an instance store calls with each change event.
 */
package io.toro.coder.integrate.api;

public interface IntegrateInstanceListener {

	public void handleChanges(IntegrateInstanceChangedEvent event);

}
