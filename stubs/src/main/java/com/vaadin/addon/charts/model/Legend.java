/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

/**
 * The legend listing the series of a chart.
 */
public class Legend extends AbstractConfigurationObject {

	private Boolean enabled;
	private LayoutDirection layout;
	private HorizontalAlign align;
	private VerticalAlign verticalAlign;
	private Boolean floating;
	private Number borderWidth;
	private Number x;
	private Number y;
	private Number margin;
	private Boolean useHTML;
	private String labelFormatter;
	private LegendTitle title;
	private Style itemStyle;
	private Style itemHoverStyle;
	private Style itemHiddenStyle;
	private Number symbolHeight;
	private Number symbolWidth;
	private Number symbolRadius;
	private Number symbolPadding;

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setLayout(LayoutDirection layout) {
		this.layout = layout;
	}

	public void setAlign(HorizontalAlign align) {
		this.align = align;
	}

	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public void setFloating(Boolean floating) {
		this.floating = floating;
	}

	public void setBorderWidth(Number borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setX(Number x) {
		this.x = x;
	}

	public void setY(Number y) {
		this.y = y;
	}

	public void setMargin(Number margin) {
		this.margin = margin;
	}

	public void setUseHTML(Boolean useHTML) {
		this.useHTML = useHTML;
	}

	public void setLabelFormatter(String labelFormatter) {
		this.labelFormatter = labelFormatter;
	}

	public void setTitle(LegendTitle title) {
		this.title = title;
	}

	/**
	 * @return the itemStyle, created on first use
	 */
	public Style getItemStyle() {
		if (itemStyle == null) {
			itemStyle = new Style();
		}
		return itemStyle;
	}

	public void setItemStyle(Style itemStyle) {
		this.itemStyle = itemStyle;
	}

	/**
	 * @return the itemHoverStyle, created on first use
	 */
	public Style getItemHoverStyle() {
		if (itemHoverStyle == null) {
			itemHoverStyle = new Style();
		}
		return itemHoverStyle;
	}

	public void setItemHoverStyle(Style itemHoverStyle) {
		this.itemHoverStyle = itemHoverStyle;
	}

	/**
	 * @return the itemHiddenStyle, created on first use
	 */
	public Style getItemHiddenStyle() {
		if (itemHiddenStyle == null) {
			itemHiddenStyle = new Style();
		}
		return itemHiddenStyle;
	}

	public void setItemHiddenStyle(Style itemHiddenStyle) {
		this.itemHiddenStyle = itemHiddenStyle;
	}

	public void setSymbolHeight(Number symbolHeight) {
		this.symbolHeight = symbolHeight;
	}

	public void setSymbolWidth(Number symbolWidth) {
		this.symbolWidth = symbolWidth;
	}

	public void setSymbolRadius(Number symbolRadius) {
		this.symbolRadius = symbolRadius;
	}

	public void setSymbolPadding(Number symbolPadding) {
		this.symbolPadding = symbolPadding;
	}
}
