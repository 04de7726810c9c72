/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;
import java.util.Locale;

/**
 * A plain color, held as its CSS form (a name, {@code #rrggbb} or {@code rgba(r, g, b, a)}).
 */
public class SolidColor implements Serializable {

	public static final SolidColor AQUA = new SolidColor("#00FFFF");
	public static final SolidColor BLACK = new SolidColor("#000000");
	public static final SolidColor DARKGRAY = new SolidColor("#A9A9A9");
	public static final SolidColor GRAY = new SolidColor("#808080");
	public static final SolidColor LIGHTGRAY = new SolidColor("#D3D3D3");
	public static final SolidColor ORANGE = new SolidColor("#FFA500");
	public static final SolidColor ORANGERED = new SolidColor("#FF4500");
	public static final SolidColor RED = new SolidColor("#FF0000");
	public static final SolidColor WHITE = new SolidColor("#FFFFFF");

	private final String color;

	/**
	 * @param color any CSS color, e.g. {@code "#424245"} or {@code "red"}
	 */
	public SolidColor(String color) {
		this.color = color;
	}

	public SolidColor(int red, int green, int blue) {
		this(String.format(Locale.ROOT, "#%02X%02X%02X", red & 0xFF, green & 0xFF, blue & 0xFF));
	}

	/**
	 * @param opacity 0 (transparent) to 1 (opaque)
	 */
	public SolidColor(int red, int green, int blue, double opacity) {
		this("rgba(" + red + ", " + green + ", " + blue + ", " + opacity + ")");
	}

	/**
	 * @return the CSS form, as written in the chart JSON
	 */
	@Override
	public String toString() {
		return color;
	}
}
