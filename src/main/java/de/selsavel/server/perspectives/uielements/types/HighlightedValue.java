/*
 * Describes one value to highlight on a chart: an x value, an optional y value, a label and a
 * series name, plus line styling. The styling defaults to a red, short-dotted line one unit wide
 * until it is changed through the setters.
 */
package de.selsavel.server.perspectives.uielements.types;

import com.vaadin.addon.charts.model.DashStyle;
import com.vaadin.addon.charts.model.style.SolidColor;

import de.selsavel.type.Scalars;

public class HighlightedValue {
	private Scalars.NumericQuantity xValue;
	private Number yValue;
	private String label;
	private String series;
	private SolidColor color = SolidColor.RED;
	private DashStyle style = DashStyle.SHORTDOT;
	private Number width = 1;

	/**
	 * The y value is left null, so only the x value is set for this highlight.
	 */
	public HighlightedValue(String series, Scalars.NumericQuantity xValue, String label) {
		this(series, xValue, null, label);
	}

	public HighlightedValue(String series, Scalars.NumericQuantity xValue, Number yValue, String label) {
		this.series = series;
		// A null series becomes an empty string, so getSeries never returns null.
		if (this.series == null) {
			this.series = "";
		}
		this.xValue = xValue;
		this.yValue = yValue;
		this.label = label;
	}

	public String getSeries() {
		return series;
	}

	public String getLabel() {
		return label;
	}

	public Scalars.NumericQuantity getXValue() {
		return xValue;
	}

	public Number getYValue() {
		return yValue;
	}

	public void setColor(SolidColor color) {
		this.color = color;
	}

	public SolidColor getColor() {
		return color;
	}

	public DashStyle getStyle() {
		return style;
	}

	public void setStyle(DashStyle style) {
		this.style = style;
	}

	public Number getWidth() {
		return width;
	}

	public void setWidth(Number width) {
		this.width = width;
	}
}
