package de.selsavel.connect.messages;

import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.VibrationScale;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Meta data of one signal (channel) of a recording: sensor property with its parameters, sample
 * rate, start time, channel name, number and URL of the measured asset.
 * <p>
 * The setters return this. An instance can be made read-only ({@link #setWriteable(boolean)});
 * setters then throw {@link IllegalStateException}. {@link #clone()} gives a read-only snapshot,
 * {@link #copy()} a copy with the same write state.
 */
public class SignalMetaData implements Serializable {

	private static final long serialVersionUID = -7338302599318484522L;

	/**
	 * Parameters of a sensor property, with the type of their values.
	 */
	public enum MetaParameter {
		/**
		 * Binary format of the stored raw samples.
		 */
		RAWFORMAT(RawDataFormat.class),
		/**
		 * Scaling of the sensor values into another property, e.g. a raw voltage into
		 * acceleration.
		 */
		SCALE(VibrationScale.class),
		/**
		 * Linear mapping from the stored raw values to physical values.
		 */
		LINEARSCALING(LinearScalingParameters.class),
		/**
		 * Number of rotation impulses per turn of a rotation impulse signal.
		 */
		IMPULSESPERTURN(Integer.class);

		private final Class<?> parameterClass;

		MetaParameter(Class<?> parameterClass) {
			this.parameterClass = parameterClass;
		}

		/**
		 * @return the type of the parameter's values, used to read them back from JSON
		 */
		public Class<?> getParameterClass() {
			return parameterClass;
		}
	}

	private Property sensorProperty;
	private String channelUrl;
	private String systemId;
	private String channelName;
	private String channelDescription;
	private int channelNumber;
	private double sampleRate;
	/**
	 * Start of the signal in epoch milliseconds; null if not set.
	 */
	private Long dateTimeUTC;
	private SignalPropertyMap propertyParameters;
	/**
	 * True by default, so setters work until setWriteable(false) or clone(). Java serialization
	 * writes it too, so a read-only instance stays read-only after deserialization.
	 */
	private boolean writeable = true;

	/**
	 * An empty, writeable meta data object.
	 */
	public SignalMetaData() {
	}

	/**
	 * @param sensorProperty property of the sensor values; copied
	 * @param channelUrl     URL of the measured asset (measurement location), may be null
	 * @param date           start of the signal, may be null
	 * @param sampleRate     samples per second
	 */
	public SignalMetaData(Property sensorProperty, String channelUrl, Date date, double sampleRate) {
		this.sensorProperty = sensorProperty == null ? null : new Property(sensorProperty);
		this.channelUrl = channelUrl;
		// Only the epoch milliseconds are kept, so later changes to the Date object do not reach
		// this one.
		this.dateTimeUTC = date == null ? null : date.getTime();
		this.sampleRate = sampleRate;
	}

	public SignalMetaData(PropertyValue sensorProperty, String channelUrl, Date date, double sampleRate) {
		this(sensorProperty == null ? null : sensorProperty.getProperty(), channelUrl, date, sampleRate);
	}

	/**
	 * The write state comes from the argument, not from other: copy() passes the current state,
	 * clone() passes false.
	 */
	private SignalMetaData(SignalMetaData other, boolean writeable) {
		this.sensorProperty = other.sensorProperty == null ? null : new Property(other.sensorProperty);
		this.channelUrl = other.channelUrl;
		this.systemId = other.systemId;
		this.channelName = other.channelName;
		this.channelDescription = other.channelDescription;
		this.channelNumber = other.channelNumber;
		this.sampleRate = other.sampleRate;
		this.dateTimeUTC = other.dateTimeUTC;
		// A new map, so puts on the copy leave the original untouched; the parameter values
		// themselves are shared.
		this.propertyParameters = other.propertyParameters == null ? null
				: new SignalPropertyMap(other.propertyParameters);
		this.writeable = writeable;
	}

	private void checkWriteable() {
		if (!writeable) {
			throw new IllegalStateException("signal meta data is read-only: " + this);
		}
	}

	/**
	 * @return a deep copy with the same write state
	 */
	public SignalMetaData copy() {
		return new SignalMetaData(this, writeable);
	}

	/**
	 * @return a deep copy that is read-only
	 */
	@Override
	public SignalMetaData clone() {
		return new SignalMetaData(this, false);
	}

	public boolean isWriteable() {
		return writeable;
	}

	public SignalMetaData setWriteable(boolean writeable) {
		// Does not check the write state, so a read-only clone can be made writeable again.
		this.writeable = writeable;
		return this;
	}

	/**
	 * @return a copy of the sensor property, or null
	 */
	public Property getSensorProperty() {
		return getSensorProperty(true);
	}

	/**
	 * @param clone whether to return a copy; false hands out the property of this object for
	 *              changing it in place
	 * @return the sensor property, or null
	 */
	public Property getSensorProperty(boolean clone) {
		// With clone false, changes to the returned property bypass the write check, also on
		// read-only instances.
		if (clone && sensorProperty != null) {
			return new Property(sensorProperty);
		}
		return sensorProperty;
	}

	/**
	 * @return the known property value of the sensor property, or null for none or a free property
	 */
	public PropertyValue getSensorPropertyValue() {
		return sensorProperty == null ? null : PropertyValue.byKey(sensorProperty.getId());
	}

	/**
	 * @param sensorProperty the new property; copied
	 */
	public SignalMetaData setSensorProperty(Property sensorProperty) {
		checkWriteable();
		this.sensorProperty = sensorProperty == null ? null : new Property(sensorProperty);
		return this;
	}

	public SignalMetaData setSensorProperty(PropertyValue sensorProperty) {
		return setSensorProperty(sensorProperty == null ? null : sensorProperty.getProperty());
	}

	/**
	 * @return URL of the asset (measurement location) this channel measures
	 */
	public String getChannelUrl() {
		return channelUrl;
	}

	public SignalMetaData setChannelUrl(String channelUrl) {
		checkWriteable();
		this.channelUrl = channelUrl;
		return this;
	}

	/**
	 * @return the URL of the measured asset; the same as {@link #getChannelUrl()}
	 */
	public String getAssetUrl() {
		return channelUrl;
	}

	/**
	 * @return the id the measuring system gives this channel, or null
	 */
	public String getSystemId() {
		// There is no setter; copy() and clone() carry the value over.
		return systemId;
	}

	public String getChannelName() {
		return channelName;
	}

	public SignalMetaData setChannelName(String channelName) {
		checkWriteable();
		this.channelName = channelName;
		return this;
	}

	public String getChannelDescription() {
		return channelDescription;
	}

	public SignalMetaData setChannelDescription(String channelDescription) {
		checkWriteable();
		this.channelDescription = channelDescription;
		return this;
	}

	/**
	 * @return the channel number, starting at 1
	 */
	public int getChannelNumber() {
		return channelNumber;
	}

	public SignalMetaData setChannelNumber(int channelNumber) {
		checkWriteable();
		this.channelNumber = channelNumber;
		return this;
	}

	/**
	 * @return samples per second
	 */
	public double getSampleRate() {
		return sampleRate;
	}

	public SignalMetaData setSampleRate(double sampleRate) {
		checkWriteable();
		this.sampleRate = sampleRate;
		return this;
	}

	/**
	 * @return the start of the signal in UTC, or null if not set
	 */
	public DateTime getDateTimeUTC() {
		// A new DateTime in the UTC zone on each call; the stored millis stay unchanged.
		return dateTimeUTC == null ? null : new DateTime(dateTimeUTC.longValue(), DateTimeZone.UTC);
	}

	/**
	 * Sets the start of the signal; only the instant is kept.
	 */
	public SignalMetaData setDateTimeUTC(DateTime dateTime) {
		checkWriteable();
		// Only the instant is kept: 12:00 at +02:00 is stored and returned as 10:00 UTC.
		this.dateTimeUTC = dateTime == null ? null : dateTime.getMillis();
		return this;
	}

	/**
	 * @return the start of the signal, or null if not set
	 */
	public Date getDateKey() {
		return dateTimeUTC == null ? null : new Date(dateTimeUTC.longValue());
	}

	public SignalMetaData setDateKey(Date date) {
		checkWriteable();
		// Writes the same field as setDateTimeUTC; the last call wins.
		this.dateTimeUTC = date == null ? null : date.getTime();
		return this;
	}

	/**
	 * @return the property parameters, or null if none were ever set
	 */
	public SignalPropertyMap getPropertyParameters() {
		// Returns the map itself. Changing it bypasses the write check, also on read-only
		// instances.
		return propertyParameters;
	}

	public SignalMetaData setPropertyParameters(SignalPropertyMap propertyParameters) {
		checkWriteable();
		// Stores the given map, not a copy, so later changes by the caller show up here.
		this.propertyParameters = propertyParameters;
		return this;
	}

	/**
	 * Sets (or replaces) one property parameter.
	 *
	 * @param value a value of the parameter's type ({@link MetaParameter#getParameterClass()})
	 */
	public SignalMetaData addPropertyParameters(MetaParameter parameter, Object value) {
		// The write check comes first, so a read-only instance throws IllegalStateException even
		// for a null parameter.
		checkWriteable();
		Objects.requireNonNull(parameter);
		if (propertyParameters == null) {
			// Created on the first parameter, so getPropertyParameters stays null until then.
			propertyParameters = new SignalPropertyMap();
		}
		// The value type is not checked against getParameterClass. A value of another type is
		// stored but read back as empty.
		propertyParameters.put(parameter, value);
		return this;
	}

	/**
	 * @param parameter the parameter to read
	 * @param clazz     the type expected; an interface such as a scaling function type may be given
	 * @return the parameter value if it is set and an instance of clazz, otherwise empty
	 */
	public <T> Optional<T> getPropertyParameter(MetaParameter parameter, Class<T> clazz) {
		if (propertyParameters == null) {
			return Optional.empty();
		}
		// A missing or null value, or one that is not an instance of clazz, gives empty instead of
		// a ClassCastException.
		return Optional.ofNullable(propertyParameters.get(parameter)).filter(clazz::isInstance).map(clazz::cast);
	}
}
