/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * Base of the options of a series type; the type name goes to the JSON as "type" (null: any type).
 */
public abstract class AbstractPlotOptions extends AbstractConfigurationObject {

	private String type;
	private SolidColor color;
	private Boolean animation;
	private Boolean shadow;
	private Boolean visible;
	private Boolean showInLegend;
	private SeriesTooltip tooltip;
	private DataLabels dataLabels;

	/**
	 * @param type the series type name, or null for options of any type
	 */
	protected AbstractPlotOptions(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setColor(SolidColor color) {
		this.color = color;
	}

	public void setAnimation(Boolean animation) {
		this.animation = animation;
	}

	public void setShadow(Boolean shadow) {
		this.shadow = shadow;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void setShowInLegend(Boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	/**
	 * @return the tooltip, created on first use
	 */
	public SeriesTooltip getTooltip() {
		if (tooltip == null) {
			tooltip = new SeriesTooltip();
		}
		return tooltip;
	}

	public void setTooltip(SeriesTooltip tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * @return the dataLabels, created on first use
	 */
	public DataLabels getDataLabels() {
		if (dataLabels == null) {
			dataLabels = new DataLabels();
		}
		return dataLabels;
	}

	public void setDataLabels(DataLabels dataLabels) {
		this.dataLabels = dataLabels;
	}
}
