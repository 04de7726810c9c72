/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage.css;

/**
 * Values of the CSS property {@code background-position-x}.
 */
public enum BackgroundPositionX implements BackgroundCssValue {
	/** horizontally centred */
	CENTER("center");

	private final String value;

	BackgroundPositionX(String value) {
		this.value = value;
	}

	@Override
	public String getCssProperty() {
		return "background-position-x";
	}

	@Override
	public String getCssValue() {
		return value;
	}
}
