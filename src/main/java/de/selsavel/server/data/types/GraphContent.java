/*
 * Holds what is needed to draw one graph: the inherited range and color, plus x axis properties,
 * data, unit, titles, tooltip, a boolean flag and an axis number. The constructors replace null
 * strings with "". isSameRange extends the superclass range check by also requiring an equal unit
 * and an equal flag. The axis number starts undetermined and is assigned afterward through
 * setAxisNum.
 */
package de.selsavel.server.data.types;

import com.vaadin.addon.charts.model.SeriesTooltip;

import java.io.Serializable;

/**
 * Data container of all graph parameters needed to draw the graph in the chart.
 */
public class GraphContent extends GraphParameters {

	private static final long serialVersionUID = 3310981096665221227L;

	private XAxisProperties xAxixsProp;

	private DataCollection2D<? extends Serializable, ? extends Number> data;

	private String unit;

	private String xAxisTitle;

	private String chartName;

	/**
	 * This is not set by any constructor and stays null until setTooltip is called.
	 */
	private SeriesTooltip tooltip;

	private boolean bool;

	// number of the axis, valid numbers are >= 0, -1 means the axis number is
	// not yet determined
	int axisNum = -1;

	public GraphContent(int color, boolean bool, String xAxisTitle, String unit, String chartName,
			XAxisProperties xAxixsProp, DataCollection2D<? extends Serializable, ? extends Number> data) {
		// Passes NaN for both the minimum and the maximum graph range.
		this(color, bool, xAxisTitle, unit, chartName, xAxixsProp, data, Double.NaN, Double.NaN);
	}

	public GraphContent(int color, boolean bool, String xAxisTitle, String unit, String chartName,
			XAxisProperties xAxixsProp, DataCollection2D<? extends Serializable, ? extends Number> data,
			double minGraphRange, double maxGraphRange) {
		super(minGraphRange, maxGraphRange, color);
		this.xAxixsProp = xAxixsProp;
		this.bool = bool;
		this.data = data;
		// Replacing null with "" lets isSameRange call unit.equals without a null check.
		if (unit == null)
			this.unit = "";
		else
			this.unit = unit;
		if (xAxisTitle == null)
			this.xAxisTitle = "";
		else
			this.xAxisTitle = xAxisTitle;
		if (chartName == null)
			this.chartName = "";
		else
			this.chartName = chartName;
	}

	public String getChartName() {
		return chartName;
	}

	public XAxisProperties getxAxixsProp() {
		return xAxixsProp;
	}

	public DataCollection2D<? extends Serializable, ? extends Number> getData() {
		return data;
	}

	public String getUnit() {
		return unit;
	}

	public String getxAxisTitle() {
		return xAxisTitle;
	}

	public boolean isBool() {
		return bool;
	}

	public int getAxisNum() {
		return axisNum;
	}

	public void setAxisNum(int axisNum) {
		// No check is made, so any int is stored, including values below -1.
		this.axisNum = axisNum;
	}

	@Override
	public boolean isSameRange(GraphParameters other) {
		boolean sameSuper = super.isSameRange(other);
		if (sameSuper && other instanceof GraphContent) {
			GraphContent otherGC = (GraphContent) other;
			// Example: if the superclass ranges match, units "bar" and "bar" with equal flags give
			// true. A unit given as null (stored as "") against "bar" gives false.
			return this.unit.equals(otherGC.unit) && this.bool == otherGC.bool;
		} else {
			// This also returns false when the ranges match but the other object is only a plain
			// GraphParameters.
			return false;
		}
	}

	public SeriesTooltip getTooltip() {
		return tooltip;
	}

	public void setTooltip(SeriesTooltip tooltip) {
		this.tooltip = tooltip;
	}

}
