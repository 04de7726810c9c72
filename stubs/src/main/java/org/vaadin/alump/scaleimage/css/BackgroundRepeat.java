/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage.css;

/**
 * Values of the CSS property {@code background-repeat}.
 */
public enum BackgroundRepeat implements BackgroundCssValue {
	/** the image is shown once */
	NO_REPEAT("no-repeat");

	private final String value;

	BackgroundRepeat(String value) {
		this.value = value;
	}

	@Override
	public String getCssProperty() {
		return "background-repeat";
	}

	@Override
	public String getCssValue() {
		return value;
	}
}
