/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Base of series: name, id, visibility, the index of its y axis and its plot options.
 */
public abstract class AbstractSeries extends AbstractConfigurationObject implements Series {

	private String name;
	private String id;
	private Boolean visible;
	private Number yAxis;
	private AbstractPlotOptions plotOptions;

	protected AbstractSeries() {
	}

	protected AbstractSeries(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return false only if the series was set invisible
	 */
	public boolean isVisible() {
		return visible == null || visible;
	}

	/**
	 * @param visible whether the series is shown; null for the default (shown)
	 */
	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	/**
	 * @param yAxis the index of the y axis the series is drawn against
	 */
	public void setyAxis(Number yAxis) {
		this.yAxis = yAxis;
	}

	@Override
	public AbstractPlotOptions getPlotOptions() {
		return plotOptions;
	}

	public void setPlotOptions(AbstractPlotOptions plotOptions) {
		this.plotOptions = plotOptions;
	}
}
