/*
 * Diagnosis row of the management report: adds component, subcomponent, defect, suggested measure,
 * contact person, email and latest maintenance date to the asset, priority and system kept by the
 * base class, which also decides sort order by priority.
 */
package de.selsavel.server.data.types.beans.management;

import com.vaadin.ui.Layout;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.Date;

public class ManagementReportBeanDiagnosis extends AbstractManagementReportBean {

	private Layout actionControls = null;
	private String component;
	private String subComponent;
	private String defect;
	private String suggestedMeasure;
	private String contactPerson;
	private String email;
	/**
	 * The Date is stored and returned as the same object, so a caller that changes it also changes
	 * this bean.
	 */
	private Date latestMaintenance;

	/**
	 * The latestMaintenance argument sits between defect and suggestedMeasure in the parameter
	 * list, so callers must pass the arguments in exactly this order; asset, priority and system
	 * go to the base class.
	 */
	public ManagementReportBeanDiagnosis(AssetEntity asset, int priority, String system, String component, String subComponent, String defect, Date latestMaintenance, String suggestedMeasure, String contactPerson, String email) {
		super(asset, priority, system);
		this.component = component;
		this.subComponent = subComponent;
		this.defect = defect;
		this.latestMaintenance = latestMaintenance;
		this.suggestedMeasure = suggestedMeasure;
		this.contactPerson = contactPerson;
		this.email = email;
	}

	public String getComponent() {
		return component;
	}

	public String getSubComponent() {
		return subComponent;
	}

	public String getDefect() {
		return defect;
	}

	public Date getLatestMaintenance() {
		return latestMaintenance;
	}

	public String getSuggestedMeasure() {
		return suggestedMeasure;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public String getEmail() {
		return email;
	}
}
