/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of chart axes: scale, range, title, labels, grid, plot lines and plot bands.
 */
public abstract class Axis extends AbstractConfigurationObject {

	private AxisType type;
	private Number min;
	private Number max;
	private Labels labels;
	private Number gridLineWidth;
	private SolidColor gridLineColor;
	private SolidColor alternateGridColor;
	private Number lineWidth;
	private SolidColor lineColor;
	private Boolean opposite;
	private Boolean visible;
	private Boolean startOnTick;
	private Boolean endOnTick;
	private Boolean showFirstLabel;
	private Boolean showLastLabel;
	private Number tickAmount;
	private Number tickInterval;
	private String[] categories;
	private AxisTitle title;
	private List<PlotLine> plotLines;
	private List<PlotBand> plotBands;

	public void setType(AxisType type) {
		this.type = type;
	}

	public Number getMin() {
		return min;
	}

	public void setMin(Number min) {
		this.min = min;
	}

	public Number getMax() {
		return max;
	}

	public void setMax(Number max) {
		this.max = max;
	}

	/**
	 * @return the labels, created on first use
	 */
	public Labels getLabels() {
		if (labels == null) {
			labels = new Labels();
		}
		return labels;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}

	public void setGridLineWidth(Number gridLineWidth) {
		this.gridLineWidth = gridLineWidth;
	}

	public void setGridLineColor(SolidColor gridLineColor) {
		this.gridLineColor = gridLineColor;
	}

	public void setAlternateGridColor(SolidColor alternateGridColor) {
		this.alternateGridColor = alternateGridColor;
	}

	public void setLineWidth(Number lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineColor(SolidColor lineColor) {
		this.lineColor = lineColor;
	}

	public void setOpposite(Boolean opposite) {
		this.opposite = opposite;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public void setStartOnTick(Boolean startOnTick) {
		this.startOnTick = startOnTick;
	}

	public void setEndOnTick(Boolean endOnTick) {
		this.endOnTick = endOnTick;
	}

	public void setShowFirstLabel(Boolean showFirstLabel) {
		this.showFirstLabel = showFirstLabel;
	}

	public void setShowLastLabel(Boolean showLastLabel) {
		this.showLastLabel = showLastLabel;
	}

	public void setTickAmount(Number tickAmount) {
		this.tickAmount = tickAmount;
	}

	public void setTickInterval(Number tickInterval) {
		this.tickInterval = tickInterval;
	}

	public void setCategories(String... categories) {
		this.categories = categories;
	}

	/**
	 * Sets the title text, keeping the title's style.
	 */
	public void setTitle(String text) {
		getTitle().setText(text);
	}

	/**
	 * @return the title, created on first use
	 */
	public AxisTitle getTitle() {
		if (title == null) {
			title = new AxisTitle();
		}
		return title;
	}

	public void setTitle(AxisTitle title) {
		this.title = title;
	}

	/**
	 * Sets the shown range; null for an end that follows the data.
	 */
	public void setExtremes(Number min, Number max) {
		// Only stores the range; Vaadin Charts also updates a drawn chart at once, while here it
		// shows with the next drawChart.
		this.min = min;
		this.max = max;
	}

	/**
	 * @return a copy of the plot lines, empty if there are none
	 */
	public PlotLine[] getPlotLines() {
		return plotLines == null ? new PlotLine[0] : plotLines.toArray(new PlotLine[0]);
	}

	public void setPlotLines(PlotLine... plotLines) {
		this.plotLines = new ArrayList<>(Arrays.asList(plotLines));
	}

	public void addPlotLine(PlotLine plotLine) {
		if (plotLines == null) {
			plotLines = new ArrayList<>();
		}
		plotLines.add(plotLine);
	}

	public void removePlotLine(PlotLine plotLine) {
		if (plotLines != null) {
			plotLines.remove(plotLine);
		}
	}

	public void setPlotBands(PlotBand... plotBands) {
		this.plotBands = new ArrayList<>(Arrays.asList(plotBands));
	}
}
