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

	private static final long serialVersionUID = 1L;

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

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public LayoutDirection getLayout() {
		return layout;
	}

	public void setLayout(LayoutDirection layout) {
		this.layout = layout;
	}

	public HorizontalAlign getAlign() {
		return align;
	}

	public void setAlign(HorizontalAlign align) {
		this.align = align;
	}

	public VerticalAlign getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public Boolean getFloating() {
		return floating;
	}

	public void setFloating(Boolean floating) {
		this.floating = floating;
	}

	public Number getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(Number borderWidth) {
		this.borderWidth = borderWidth;
	}

	public Number getX() {
		return x;
	}

	public void setX(Number x) {
		this.x = x;
	}

	public Number getY() {
		return y;
	}

	public void setY(Number y) {
		this.y = y;
	}

	public Number getMargin() {
		return margin;
	}

	public void setMargin(Number margin) {
		this.margin = margin;
	}

	public Boolean getUseHTML() {
		return useHTML;
	}

	public void setUseHTML(Boolean useHTML) {
		this.useHTML = useHTML;
	}

	public String getLabelFormatter() {
		return labelFormatter;
	}

	public void setLabelFormatter(String labelFormatter) {
		this.labelFormatter = labelFormatter;
	}

	public LegendTitle getTitle() {
		return title;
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

	public Number getSymbolHeight() {
		return symbolHeight;
	}

	public void setSymbolHeight(Number symbolHeight) {
		this.symbolHeight = symbolHeight;
	}

	public Number getSymbolWidth() {
		return symbolWidth;
	}

	public void setSymbolWidth(Number symbolWidth) {
		this.symbolWidth = symbolWidth;
	}

	public Number getSymbolRadius() {
		return symbolRadius;
	}

	public void setSymbolRadius(Number symbolRadius) {
		this.symbolRadius = symbolRadius;
	}

	public Number getSymbolPadding() {
		return symbolPadding;
	}

	public void setSymbolPadding(Number symbolPadding) {
		this.symbolPadding = symbolPadding;
	}
}
