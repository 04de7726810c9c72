package de.selsavel.server.uielements.widgets;

import java.io.Serializable;

/**
 * One stop of a colour gradient sent to the browser in the shared state of the colour gradient
 * and spectrogram components: a position from 0 (lowest value) to 1 (highest value) and the CSS
 * colour at that position.
 */
public class ColorNode implements Serializable {

	private static final long serialVersionUID = -2619386330716702470L;

	/**
	 * Expected to lie between 0 and 1, but nothing here checks the range.
	 */
	private double position;

	private String color;

	/**
	 * For state serialization.
	 */
	public ColorNode() {
	}

	/**
	 * Stores both values unchecked; a null colour is accepted.
	 */
	public ColorNode(double position, String color) {
		this.position = position;
		this.color = color;
	}

	public double getPosition() {
		return position;
	}

	public void setPosition(double position) {
		this.position = position;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
