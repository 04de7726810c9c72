/*
 * Setting names whose toString() values serve as keys in a KPI's display settings map.
 */
package de.selsavel.server.assetmanagement.importer.xml.catalogimporter.dto.kpi;

public enum KpiDisplayConfigurationType {
	DisplayRangeMin,
	DisplayRangeMax,
	Precision;
}
