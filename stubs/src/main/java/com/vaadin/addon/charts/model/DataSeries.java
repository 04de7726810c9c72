/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A series made of data items in order.
 */
public class DataSeries extends AbstractSeries {

	private List<DataSeriesItem> data = new ArrayList<>();

	public DataSeries() {
	}

	public DataSeries(String name) {
		super(name);
	}

	/**
	 * @return the items, unmodifiable
	 */
	public List<DataSeriesItem> getData() {
		return Collections.unmodifiableList(data);
	}

	/**
	 * Replaces the items with those of the list.
	 */
	public void setData(List<DataSeriesItem> data) {
		this.data = new ArrayList<>(data);
	}

	/**
	 * Replaces the items with one item per y value, at x = 0, 1, 2, ...
	 */
	public void setData(Number... values) {
		List<DataSeriesItem> items = new ArrayList<>(values.length);
		for (int i = 0; i < values.length; i++) {
			items.add(new DataSeriesItem(i, values[i]));
		}
		this.data = items;
	}

	/**
	 * This only appends the item, while the Vaadin class also informs a chart already drawn with
	 * this series of the added point.
	 */
	public void add(DataSeriesItem item) {
		data.add(item);
	}

	/**
	 * @throws IndexOutOfBoundsException if there is no item at the index
	 */
	public DataSeriesItem get(int index) {
		return data.get(index);
	}

	/**
	 * @return the first item with the given name, or null
	 */
	public DataSeriesItem get(String name) {
		for (DataSeriesItem item : data) {
			if (Objects.equals(item.getName(), name)) {
				return item;
			}
		}
		return null;
	}

	public int size() {
		return data.size();
	}

	public void clear() {
		data.clear();
	}
}
