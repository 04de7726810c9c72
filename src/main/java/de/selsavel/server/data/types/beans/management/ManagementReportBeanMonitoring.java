/*
 * Monitoring row of the management report: adds the last measurement time and a map of KPI names
 * to severities to the base asset, priority and system.
 */
package de.selsavel.server.data.types.beans.management;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator.KPISeverity;

import java.util.Date;
import java.util.Map;

public class ManagementReportBeanMonitoring extends AbstractManagementReportBean {

	private Date lastMeasured;
	/**
	 * Kept by reference, so later changes to the caller's map show through getKpis.
	 */
	private Map<String, KPISeverity> kpis; 

	public ManagementReportBeanMonitoring(AssetEntity asset, int priority, String system, Date lastMeasured, Map<String, KPISeverity> kpis) {
		super(asset, priority, system);
		this.lastMeasured = lastMeasured;
		this.kpis = kpis;
	}

	public Date getLastMeasured() {
		return lastMeasured;
	}

	public Map<String, KPISeverity> getKpis() {
		return kpis;
	}
}
