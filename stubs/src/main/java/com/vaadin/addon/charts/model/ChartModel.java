/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * General options of a chart: default series type, zooming, panning, margins, animation.
 */
public class ChartModel extends AbstractConfigurationObject {

	private ChartType type;
	private ZoomType zoomType;
	private Boolean animation;
	private Boolean panning;
	private String panKey;
	private Number marginTop;
	private Number marginBottom;
	private Number spacingLeft;
	private SolidColor plotBackgroundColor;

	public void setType(ChartType type) {
		this.type = type;
	}

	public void setZoomType(ZoomType zoomType) {
		this.zoomType = zoomType;
	}

	public void setAnimation(Boolean animation) {
		this.animation = animation;
	}

	public void setPanning(Boolean panning) {
		this.panning = panning;
	}

	public void setPanKey(String panKey) {
		this.panKey = panKey;
	}

	public void setMarginTop(Number marginTop) {
		this.marginTop = marginTop;
	}

	public void setMarginBottom(Number marginBottom) {
		this.marginBottom = marginBottom;
	}

	public void setSpacingLeft(Number spacingLeft) {
		this.spacingLeft = spacingLeft;
	}

	public void setPlotBackgroundColor(SolidColor plotBackgroundColor) {
		this.plotBackgroundColor = plotBackgroundColor;
	}
}
