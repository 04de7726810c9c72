/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin;

import com.vaadin.server.Sizeable.Unit;

import java.io.Serializable;

/**
 * A width and a height with their units, applied at once by the fluent layouts' {@code withSize}.
 */
public class MSize implements Serializable {

	/** 100 % wide and high */
	public static final MSize FULL_SIZE = new MSize(100, Unit.PERCENTAGE, 100, Unit.PERCENTAGE);

	private final float width;
	private final Unit widthUnit;
	private final float height;
	private final Unit heightUnit;

	public MSize(float width, Unit widthUnit, float height, Unit heightUnit) {
		this.width = width;
		this.widthUnit = widthUnit;
		this.height = height;
		this.heightUnit = heightUnit;
	}

	public float getWidth() {
		return width;
	}

	public Unit getWidthUnit() {
		return widthUnit;
	}

	public float getHeight() {
		return height;
	}

	public Unit getHeightUnit() {
		return heightUnit;
	}
}
