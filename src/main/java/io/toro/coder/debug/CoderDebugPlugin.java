/*
 * Eclipse UI plugin class that keeps its running instance in a static field between start and
 * stop. Other code can then reach the plugin and its preference store through static calls.
 */
package io.toro.coder.debug;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoderDebugPlugin extends AbstractUIPlugin {

	private static final Logger logger = LoggerFactory.getLogger(CoderDebugPlugin.class);

	private static CoderDebugPlugin plugin;

	/**
	 * Plugin constructor.
	 */
	public CoderDebugPlugin() {
		super();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start completes, so the field is non-null only for a started
		// plugin.
		plugin = this;

		logger.info("CoderDebugPlugin started");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so code running during shutdown already sees null.
		plugin = null;
		super.stop(context);

		logger.info("CoderDebugPlugin stopped");
	}

	/**
	 * Returns this plugin instance.
	 */
	public static CoderDebugPlugin getInstance() {
		return plugin;
	}

	/**
	 * Works only while the plugin is started. Before start or after stop, getInstance returns null
	 * and this call throws NullPointerException.
	 */
	public static IPreferenceStore getPreferences() {
		return getInstance().getPreferenceStore();
	}
}
