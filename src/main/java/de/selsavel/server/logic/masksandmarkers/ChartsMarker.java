/*
 * Mutable description of one chart marker: a name, its position on the chart's x axis as a numeric
 * quantity of time or frequency, and a marker type. Any field can be replaced through its setter
 * after construction, and none of them is checked for null.
 */
package de.selsavel.server.logic.masksandmarkers;

import de.selsavel.type.Scalars;

public class ChartsMarker {

	private String markerName;
	private Scalars.NumericQuantity timeOrFrequency; // x value
	private MarkerType markerType;

	public ChartsMarker(String markerName, Scalars.NumericQuantity timeOrFrequency, MarkerType markerType) {
		this.markerName = markerName;
		this.timeOrFrequency = timeOrFrequency;
		this.markerType = markerType;
	}

	public Scalars.NumericQuantity getTimeOrFrequency() {
		return timeOrFrequency;
	}

	public void setTimeOrFrequency(Scalars.NumericQuantity timeOrFrequency) {
		this.timeOrFrequency = timeOrFrequency;
	}

	public String getMarkerName() {
		return markerName;
	}

	public void setMarkerName(String markerName) {
		this.markerName = markerName;
	}

	public MarkerType getMarkerType() {
		return markerType;
	}

	public void setMarkerType(MarkerType markerType) {
		this.markerType = markerType;
	}

	/**
	 * Renders all three fields, relying on the toString of the quantity and the marker type.
	 */
	@Override
	public String toString() {
		return "ChartsMarker [markerName=" + markerName + ", timeOrFrequency=" + timeOrFrequency + ", markerType="
				+ markerType + "]";
	}

}
