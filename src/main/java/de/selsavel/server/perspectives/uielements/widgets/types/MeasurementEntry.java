/*
 * Holds one dated, named measurement with a payload of any type; entries sort by date alone, so
 * same-date entries compare as equal whatever their names or payloads.
 */
package de.selsavel.server.perspectives.uielements.widgets.types;

import java.util.Date;

public class MeasurementEntry<T> implements Comparable<MeasurementEntry<T>> {

	private Date date;
	private String name;
	private T payload;

	public MeasurementEntry(Date date, String name, T payload) {
		super();
		this.date = date;
		this.name = name;
		this.payload = payload;
	}

	public Date getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public T getPayload() {
		return payload;
	}

	@Override
	public int compareTo(MeasurementEntry<T> o) {
		// Only the dates are compared, so a null date on either entry throws a
		// NullPointerException.
		return date.compareTo(o.date);
	}

}
