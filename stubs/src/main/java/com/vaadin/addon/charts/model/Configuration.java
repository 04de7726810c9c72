/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole configuration of a chart: general options, titles, legend, tooltip, navigator, axes,
 * plot options and series. Parts are created on first access.
 */
public class Configuration extends AbstractConfigurationObject {

	private ChartModel chart = new ChartModel();
	private Title title;
	private Subtitle subtitle;
	private Credits credits;
	private Legend legend;
	private Tooltip tooltip;
	private Navigator navigator;
	private Scrollbar scrollbar;
	private ColorAxis colorAxis;
	private AxisList<XAxis> xAxis = new AxisList<>();
	private AxisList<YAxis> yAxis = new AxisList<>();
	private Map<String, AbstractPlotOptions> plotOptions = new LinkedHashMap<>();
	private List<Series> series = new ArrayList<>();

	public ChartModel getChart() {
		return chart;
	}

	public Title getTitle() {
		if (title == null) {
			title = new Title();
		}
		return title;
	}

	public void setTitle(String text) {
		getTitle().setText(text);
	}

	public Subtitle getSubTitle() {
		if (subtitle == null) {
			subtitle = new Subtitle();
		}
		return subtitle;
	}

	public Credits getCredits() {
		if (credits == null) {
			credits = new Credits();
		}
		return credits;
	}

	public Legend getLegend() {
		if (legend == null) {
			legend = new Legend();
		}
		return legend;
	}

	public Tooltip getTooltip() {
		if (tooltip == null) {
			tooltip = new Tooltip();
		}
		return tooltip;
	}

	public void setTooltip(Tooltip tooltip) {
		this.tooltip = tooltip;
	}

	public Navigator getNavigator() {
		if (navigator == null) {
			navigator = new Navigator();
		}
		return navigator;
	}

	public void setScrollbar(Scrollbar scrollbar) {
		this.scrollbar = scrollbar;
	}

	public ColorAxis getColorAxis() {
		if (colorAxis == null) {
			colorAxis = new ColorAxis();
		}
		return colorAxis;
	}

	/**
	 * @return the first x axis, created if there is none
	 */
	public XAxis getxAxis() {
		if (xAxis.getNumberOfAxes() == 0) {
			xAxis.addAxis(new XAxis());
		}
		return xAxis.getAxis(0);
	}

	/**
	 * @throws IndexOutOfBoundsException if there is no x axis at the index
	 */
	public XAxis getxAxis(int index) {
		if (index == 0) {
			return getxAxis();
		}
		return xAxis.getAxis(index);
	}

	/**
	 * @return the first y axis, created if there is none
	 */
	public YAxis getyAxis() {
		if (yAxis.getNumberOfAxes() == 0) {
			yAxis.addAxis(new YAxis());
		}
		return yAxis.getAxis(0);
	}

	/**
	 * @throws IndexOutOfBoundsException if there is no y axis at the index
	 */
	public YAxis getyAxis(int index) {
		if (index == 0) {
			return getyAxis();
		}
		return yAxis.getAxis(index);
	}

	public AxisList<YAxis> getyAxes() {
		return yAxis;
	}

	/**
	 * Appends a y axis; its index is the number of y axes before it.
	 */
	public void addyAxis(YAxis axis) {
		yAxis.addAxis(axis);
	}

	public void removeyAxes() {
		yAxis.removeAllAxes();
	}

	/**
	 * Replaces the plot options that apply to all series of their type, keyed by the type name
	 * ("series" for options of any type).
	 */
	public void setPlotOptions(AbstractPlotOptions... plotOptions) {
		this.plotOptions = new LinkedHashMap<>();
		for (AbstractPlotOptions options : plotOptions) {
			this.plotOptions.put(options.getType() == null ? "series" : options.getType(), options);
		}
	}

	/**
	 * @return the series, unmodifiable
	 */
	public List<Series> getSeries() {
		return Collections.unmodifiableList(series);
	}

	/**
	 * Replaces the series with a copy of the given list.
	 */
	public void setSeries(List<Series> series) {
		this.series = new ArrayList<>(series);
	}

	public void setSeries(Series... series) {
		setSeries(Arrays.asList(series));
	}

	public void addSeries(Series series) {
		this.series.add(series);
	}

	/**
	 * Zooms out: the x axes show their whole data range again.
	 *
	 * @param redraw whether the client redraws at once (a drawing shows the state anyway)
	 * @param animate whether the client animates the change (the text drawing has no animation)
	 */
	public void resetZoom(boolean redraw, boolean animate) {
		// This clears each x axis's stored min and max, including any set in code; Vaadin Charts
		// instead sends the reset to the drawn chart.
		for (XAxis axis : xAxis.getAxes()) {
			axis.setExtremes(null, null);
		}
	}
}
