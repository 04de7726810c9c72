package de.selsavel.server.config;

/**
 * List of selectable app features that can show or hide components in the user interface.
 *
 */
public enum AppFeature {
	/**
	 * Shows menu item for the time based interface where assets can be viewed horizontally,
	 * the charts show the graphs on the time axis, and events are marked.
	 */
	TimeLine,

	/**
	 * Shows charts that present a run up curve view. Requires operating config.
	 */
	RunUpCurve,

	/**
	 * Activate communication against a satellite.
	 */
	ToolServer,

	/**
	 * Activate events that are editable and automatically generated.
	 */
	ConditionEvaluation,

	/**
	 * Enable login and OIDC.
	 */
	OAuth,

	/**
	 * Enables or disables the monitoring module entirely.
	 */
	Monitoring,

	/**
	 * Simulates connections for the tool communication.
	 */
	ToolSimulateConnections,

	/**
	 * The lone semicolon ends the constant list, so new constants can be added above it with a
	 * trailing comma.
	 */
	;

}
