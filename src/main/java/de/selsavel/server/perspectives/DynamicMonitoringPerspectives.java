/*
 * Lists three monitoring perspective identifiers as a deprecated enum with no behaviour.
 */
package de.selsavel.server.perspectives;

@Deprecated
public enum DynamicMonitoringPerspectives{
	
	OrganizeRecords
	, ShowMeasurementRawData
	, MonitoringContainerContent
	
}
