/*
 * Stand-in for the ScaleImage add-on (org.vaadin.alump.scaleimage), written from the project's calls.
 */
package org.vaadin.alump.scaleimage.css;

import java.io.Serializable;

/**
 * A CSS background setting of a {@link org.vaadin.alump.scaleimage.ScaleImage}.
 */
public interface BackgroundCssValue extends Serializable {

	/** @return the CSS property, e.g. {@code background-size} */
	String getCssProperty();

	/** @return the CSS value, e.g. {@code contain} */
	String getCssValue();
}
