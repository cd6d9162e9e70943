/*
 * Shared string keys for the debug plugin. Most are built by appending a suffix to ID_PLUGIN, so
 * ATTR_SERVICE_PATH becomes "io.toro.coder.debug.servicePath", and changing ID_PLUGIN changes
 * every derived key along with it.
 */
package io.toro.coder.debug;

public interface CoderDebugConstants {

	public static final String ID_PLUGIN = "io.toro.coder.debug";

	public static final String ATTR_SERVICE_PATH = ID_PLUGIN + ".servicePath";

	public static final String ATTR_ATTACH_CONTEXT_ID = ID_PLUGIN + ".attachContextId";

	public static final String ID_MARKER_CODER_BREAKPOINT = ID_PLUGIN + ".markers.CoderBreakpoint";

	public static final String ID_BREAKPOINT_DETAIL_PANE = ID_PLUGIN + ".ui.details.ServiceBreakpointDetailPane";

	/**
	 * These level and stream labels are plain values and do not carry the plugin identifier
	 * prefix.
	 */
	public static final String LOG_LEVEL_INFO = "INFO";

	public static final String LOG_LEVEL_ERROR = "ERROR";

	public static final String SYSTEM_ERROR = "SYSTEM_ERR";

	public static final String ATTR_INTEGRATE_INSTANCE_NAME = ID_PLUGIN + ".integrateInstanceName";

	public static final String ID_INTEGRATE_LAUNCH_CONFIG_TYPE = ID_PLUGIN + ".IntegrateLaunchConfigurationType";

	public static final String ID_INTEGRATE_CONSOLE = ID_PLUGIN + ".ui.console.IntegrateConsole";

}
