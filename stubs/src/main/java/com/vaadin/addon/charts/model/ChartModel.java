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

	private static final long serialVersionUID = 1L;

	private ChartType type;
	private ZoomType zoomType;
	private Boolean animation;
	private Boolean panning;
	private String panKey;
	private Number marginTop;
	private Number marginBottom;
	private Number spacingLeft;
	private SolidColor plotBackgroundColor;

	public ChartType getType() {
		return type;
	}

	public void setType(ChartType type) {
		this.type = type;
	}

	public ZoomType getZoomType() {
		return zoomType;
	}

	public void setZoomType(ZoomType zoomType) {
		this.zoomType = zoomType;
	}

	public Boolean getAnimation() {
		return animation;
	}

	public void setAnimation(Boolean animation) {
		this.animation = animation;
	}

	public Boolean getPanning() {
		return panning;
	}

	public void setPanning(Boolean panning) {
		this.panning = panning;
	}

	public String getPanKey() {
		return panKey;
	}

	public void setPanKey(String panKey) {
		this.panKey = panKey;
	}

	public Number getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(Number marginTop) {
		this.marginTop = marginTop;
	}

	public Number getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(Number marginBottom) {
		this.marginBottom = marginBottom;
	}

	public Number getSpacingLeft() {
		return spacingLeft;
	}

	public void setSpacingLeft(Number spacingLeft) {
		this.spacingLeft = spacingLeft;
	}

	public SolidColor getPlotBackgroundColor() {
		return plotBackgroundColor;
	}

	public void setPlotBackgroundColor(SolidColor plotBackgroundColor) {
		this.plotBackgroundColor = plotBackgroundColor;
	}
}
