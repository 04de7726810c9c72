/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The axes of one direction of a chart, in index order (series refer to an axis by its index).
 * Written to JSON as an array.
 *
 * @param <T> the axis type
 */
public class AxisList<T extends Axis> extends AbstractConfigurationObject {

	private final List<T> axes = new ArrayList<>();

	/**
	 * @return the axes, unmodifiable
	 */
	public List<T> getAxes() {
		return Collections.unmodifiableList(axes);
	}

	public void addAxis(T axis) {
		axes.add(axis);
	}

	/**
	 * @throws IndexOutOfBoundsException if there is no axis at the index
	 */
	public T getAxis(int index) {
		return axes.get(index);
	}

	public int getNumberOfAxes() {
		return axes.size();
	}

	public void removeAllAxes() {
		axes.clear();
	}
}
