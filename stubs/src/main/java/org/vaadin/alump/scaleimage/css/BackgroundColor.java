/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage.css;

/**
 * A value of the CSS property {@code background-color}, e.g. {@code new BackgroundColor("WHITE")}.
 */
public class BackgroundColor implements BackgroundCssValue {

	private final String color;

	public BackgroundColor(String color) {
		this.color = color;
	}

	@Override
	public String getCssProperty() {
		return "background-color";
	}

	@Override
	public String getCssValue() {
		return color;
	}
}
