/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of line series.
 */
public class PlotOptionsLine extends PointOptions {

	private StepType step;
	private DashStyle dashStyle;
	private Boolean allowPointSelect;
	private Boolean connectEnds;
	private Boolean enableMouseTracking;

	public PlotOptionsLine() {
		super("line");
	}

	public void setStep(StepType step) {
		this.step = step;
	}

	public DashStyle getDashStyle() {
		return dashStyle;
	}

	public void setDashStyle(DashStyle dashStyle) {
		this.dashStyle = dashStyle;
	}

	public void setAllowPointSelect(Boolean allowPointSelect) {
		this.allowPointSelect = allowPointSelect;
	}

	public void setConnectEnds(Boolean connectEnds) {
		this.connectEnds = connectEnds;
	}

	public void setEnableMouseTracking(Boolean enableMouseTracking) {
		this.enableMouseTracking = enableMouseTracking;
	}
}
