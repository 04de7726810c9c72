package de.selsavel.server.data.mass;

/**
 * Kind of monitoring a KPI stands for; its name builds the KPI's display text key
 * {@code kpi.<name>.name}.
 */
public enum MonitoringType {
	/** No particular kind of monitoring. */
	NONE
}
