/*
 * Holds a label, a color and a 2D data collection for a mask, in protected fields that subclasses
 * may set directly.
 */
package de.selsavel.server.logic.masksandmarkers;

import de.selsavel.server.data.types.DataCollection2D;

import java.awt.Color;

public class Mask {

	protected DataCollection2D<?, ?> data;
	protected String label;
	protected Color color;

	/**
	 * Leaves all three fields null until a subclass assigns them.
	 */
	public Mask() {

	}

	public Mask(String label, Color color, DataCollection2D<?, ?> data) {
		this.label = label;
		this.color = color;
		this.data = data;
	}

	public DataCollection2D<?, ?> getData() {
		return data;
	}

	public String getLabel() {
		return label;
	}

	public Color getColor() {
		return color;
	}

}
