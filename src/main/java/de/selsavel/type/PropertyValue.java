package de.selsavel.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Known sensor properties and asset relations. Each constant carries a {@link Property} whose id is
 * the constant's name; sampled signals have a time domain in nanoseconds.
 * <p>
 * Constants are stored by name (database columns, JSON), so renaming one breaks stored data.
 */
public enum PropertyValue {

	/**
	 * Vibration acceleration in m/s².
	 */
	VibrationAcceleration(PropertyDimension.Acceleration, PropertyUnit.MeterPerSquareSecond),
	/**
	 * Vibration acceleration in m/s² delivered by a tool as raw doubles.
	 */
	VibrationAccelerationDouble(PropertyDimension.Acceleration, PropertyUnit.MeterPerSquareSecond),
	/**
	 * Vibration acceleration in m/s² delivered by a Beckhoff device as raw shorts.
	 */
	VibrationAccelerationBeckhoff(PropertyDimension.Acceleration, PropertyUnit.MeterPerSquareSecond),
	/**
	 * Raw sensor voltage of a vibration sensor; a {@link VibrationScale} turns it into acceleration.
	 */
	VibrationRawVoltage(PropertyDimension.Voltage, PropertyUnit.Volt),
	/**
	 * One sample per byte, 1 while the rotation impulse is active.
	 */
	BinaryRotationImpulse(PropertyDimension.State, PropertyUnit.TwoLevel),
	/**
	 * Rotation impulses packed as one bit per sample.
	 */
	PackedBinaryRotationImpulse(PropertyDimension.State, PropertyUnit.TwoLevel),
	/**
	 * Analog rotation impulse signal; positive values mark an impulse.
	 */
	RotationImpulse(PropertyDimension.Voltage, PropertyUnit.Volt),
	/**
	 * RotFreq has no unit of its own, so the range unit is Hertz from Frequency.
	 */
	RotationFrequency(PropertyDimension.RotFreq, PropertyUnit.Hertz),
	AngularMomentum(PropertyDimension.None, PropertyUnit.None),
	Switch(PropertyDimension.State, PropertyUnit.TwoLevel),
	Force(PropertyDimension.Force, PropertyUnit.Newton),
	SoundPressure(PropertyDimension.Pressure, PropertyUnit.Pascal),
	Temperature(PropertyDimension.Temperature, PropertyUnit.DegreeCelsius),
	/**
	 * Signal of {@link GeoCoordinate} values.
	 */
	HasGeoCoordinate(PropertyDimension.None, PropertyUnit.None),
	/**
	 * Column of time stamps in a file import.
	 */
	Timestamp(PropertyDimension.Time, PropertyUnit.NanoSecond),
	/**
	 * Asset parameter naming the maintainer.
	 */
	HasMaintainer(null, null),
	/**
	 * Asset parameter giving the mounting angle of a sensor.
	 */
	FixationAngle(PropertyDimension.Angle, PropertyUnit.Degree),

	// relations between assets (subject relation object)
	PartOf(null, null),
	LocatedAt(null, null),
	ArchivedAt(null, null),
	ChannelOf(null, null),
	ChannelForMeasurementLocation(null, null),
	DataSourceForMeasurementLocation(null, null),
	SortingHeadItem(null, null),
	SortingAssetItem(null, null);

	private static final Map<String, PropertyValue> BY_KEY = new HashMap<>();

	static {
		// Runs after every constant is built, since the constants come first in static
		// initialization order.
		for (PropertyValue value : values()) {
			// Ids are the constant names, which are unique, so no entry is overwritten and
			// byKey(name()) returns the constant.
			BY_KEY.put(value.property.getId(), value);
		}
	}

	private final Property property;

	/**
	 * Signals get a time domain in nanoseconds; constants without a range get no domain either.
	 */
	PropertyValue(PropertyDimension rangeDimension, PropertyUnit rangeUnit) {
		if (rangeDimension == null) {
			// Relations and HasMaintainer get a property that is all null apart from the id.
			this.property = new Property(name(), null, null, null, null);
		} else {
			// For Timestamp this gives nanoseconds in both domain and range.
			this.property = new Property(name(), PropertyDimension.Time, PropertyUnit.NanoSecond, rangeDimension,
					rangeUnit);
		}
	}

	/**
	 * @return a new copy of this constant's property, free to be changed by the caller
	 */
	public Property getProperty() {
		// Copies, so a caller changing the result never alters the constant's shared property.
		return new Property(property);
	}

	/**
	 * @param key a property id as returned by {@link Property#getId()}
	 * @return the matching constant, or null for null or an unknown key
	 */
	public static PropertyValue byKey(String key) {
		if (key == null) {
			return null;
		}
		// Unlike valueOf, an unknown key returns null instead of throwing
		// IllegalArgumentException.
		return BY_KEY.get(key);
	}
}
