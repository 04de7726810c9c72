/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage.css;

/**
 * Values of the CSS property {@code background-size}.
 */
public enum BackgroundSize implements BackgroundCssValue {
	/** the whole image is shown, as large as fits */
	CONTAIN("contain");

	private final String value;

	BackgroundSize(String value) {
		this.value = value;
	}

	@Override
	public String getCssProperty() {
		return "background-size";
	}

	@Override
	public String getCssValue() {
		return value;
	}
}
