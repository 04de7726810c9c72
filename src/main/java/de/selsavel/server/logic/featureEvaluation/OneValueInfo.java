package de.selsavel.server.logic.featureEvaluation;

import java.io.Serializable;

/**
 * A single value on one axis of a diagram, such as a limit or a point in time, drawn as a plot
 * line across the chart.
 */
public class OneValueInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -4470121573305211416L;

	/**
	 * The axis a value lies on.
	 */
	public enum Axis {
		/** x axis */
		Abscissa,
		/** y axis */
		Ordinate
	}

	private final Axis axis;

	/**
	 * Read on the axis given by axis; a value of 5 on Ordinate is a horizontal line at y = 5.
	 */
	private final double value;

	/**
	 * Whether the line may be moved by the user; every caller passes false and nothing reads it
	 * yet.
	 */
	private final boolean movable;

	public OneValueInfo(Axis axis, double value, boolean movable) {
		this.axis = axis;
		this.value = value;
		this.movable = movable;
	}

	public Axis getAxis() {
		return axis;
	}

	public double getValue() {
		return value;
	}
}
