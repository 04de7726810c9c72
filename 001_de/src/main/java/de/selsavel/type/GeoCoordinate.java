package de.selsavel.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * A position given by latitude and longitude in degrees (WGS 84); the values of a
 * {@link PropertyValue#HasGeoCoordinate} signal.
 */
public class GeoCoordinate implements Serializable {

	private static final long serialVersionUID = 4187655304861925094L;

	private double latitude;
	private double longitude;

	public GeoCoordinate() {
	}

	public GeoCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public int hashCode() {
		return Objects.hash(latitude, longitude);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		GeoCoordinate other = (GeoCoordinate) obj;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public String toString() {
		return "GeoCoordinate [" + latitude + ", " + longitude + "]";
	}
}
