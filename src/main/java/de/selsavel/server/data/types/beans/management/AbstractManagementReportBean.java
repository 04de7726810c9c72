/*
 * Base for management report rows: each holds an asset, a system label and an integer priority,
 * plus an optional UI layout of action controls that is attached after construction, and sorts
 * with higher priorities first.
 */
package de.selsavel.server.data.types.beans.management;

import com.vaadin.ui.Layout;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

public abstract class AbstractManagementReportBean implements Comparable<AbstractManagementReportBean>{

	private AssetEntity asset;
	/**
	 * Stays null until setActionControls is called.
	 */
	private Layout actionControls = null;
	private String system;
	private int priority;

	public AbstractManagementReportBean(AssetEntity asset, int priority, String system) {
		this.asset = asset;
		this.priority = priority;
		this.system = system;
	}
	
	/**
	 * The other bean's priority is passed first to reverse natural order: with this at 2 and o at
	 * 5, compare(5, 2) returns 1, so this bean sorts after o.
	 */
	@Override
	public int compareTo(AbstractManagementReportBean o) {
		return Double.compare(o.priority, this.priority); //die größte Zahl bedeutet hohe Priorität und soll somit am Anfang stehen
	}

	public Layout getActionControls() {
		return actionControls;
	}

	public void setActionControls(Layout actionControls) {
		this.actionControls = actionControls;
	}

	public AssetEntity getAsset() {
		return asset;
	}

	public String getSystem() {
		return system;
	}
	
	public int getPriority() {
		return priority;
	}
}
