/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage.css;

/**
 * Values of the CSS property {@code background-position-y}.
 */
public enum BackgroundPositionY implements BackgroundCssValue {
	/** vertically centred */
	CENTER("center");

	private final String value;

	BackgroundPositionY(String value) {
		this.value = value;
	}

	@Override
	public String getCssProperty() {
		return "background-position-y";
	}

	@Override
	public String getCssValue() {
		return value;
	}
}
