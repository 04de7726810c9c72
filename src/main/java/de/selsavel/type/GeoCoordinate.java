package de.selsavel.type;

import java.io.Serializable;

/**
 * A position given by latitude and longitude in degrees (WGS 84); the values of a
 * {@link PropertyValue#HasGeoCoordinate} signal.
 */
public class GeoCoordinate implements Serializable {

	private static final long serialVersionUID = 4187655304861925094L;

	/**
	 * No constructor sets these, so a new instance holds 0.0 and 0.0.
	 */
	private double latitude;
	private double longitude;

	public GeoCoordinate() {
	}
}
