/*
 * Holds one channel's import settings as mutable fields and turns them into signal metadata.
 * toSignalMetaData builds a SignalMetaData from the name, description, sensor property, the
 * location's URL, the sample rate and the start date. toSignalMetaDataEntity calls it and wraps
 * the result in a SignalMetaDataEntity together with a recording, a channel number and the
 * property id. Scaling, rotation speed, tolerance, the ignored flag and the trigger fields do not
 * enter either conversion, but copy and equals cover all thirteen fields.
 */
package de.selsavel.server.data.dataimport.parametersets;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.type.ChannelTrigger;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.Property;

import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ChannelParameterSet {
	private String name;
	private String description;

	/**
	 * Sensor Property. Must not be null
	 */
	private Property property;
	private LinearScalingParameters scaling;

	/**
	 * Description where the channel is producing the data
	 */
	private AssetEntity measurementLocation;
	private Double sampleRate;
	private Double rotationSpeed;
	private Double rotationSpeedTolerance;
	/**
	 * Defaults to false, so a freshly built set counts as not ignored.
	 */
	private boolean ignored = false;

	/**
	 * A new set starts with a Manually trigger; setChannelTrigger can replace it, including with
	 * null.
	 */
	private ChannelTrigger channelTrigger = ChannelTrigger.Manually;
	private String triggerCause;
	private Double triggerOffset;

	/**
	 * When this is null, the conversion still yields a timestamp, because Joda's DateTime
	 * constructor takes a null instant as the current time.
	 */
	private Date startDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Property getProperty() {
		return property;
	}

	public void setProperty(Property property) {
		this.property = property;
	}

	public LinearScalingParameters getScaling() {
		return scaling;
	}

	public void setScaling(LinearScalingParameters scaling) {
		this.scaling = scaling;
	}

	public AssetEntity getMeasurementLocation() {
		return measurementLocation;
	}

	public void setMeasurementLocation(AssetEntity measurementLocation) {
		this.measurementLocation = measurementLocation;
	}

	public Double getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(Double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public Double getRotationSpeed() {
		return rotationSpeed;
	}

	public void setRotationSpeed(Double rotationSpeed) {
		this.rotationSpeed = rotationSpeed;
	}

	public Double getRotationSpeedTolerance() {
		return rotationSpeedTolerance;
	}

	public void setRotationSpeedTolerance(Double rotationSpeedTolerance) {
		this.rotationSpeedTolerance = rotationSpeedTolerance;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public ChannelTrigger getChannelTrigger() {
		return channelTrigger;
	}

	public void setChannelTrigger(ChannelTrigger channelTrigger) {
		this.channelTrigger = channelTrigger;
	}

	public String getTriggerCause() {
		return triggerCause;
	}

	public void setTriggerCause(String triggerCause) {
		this.triggerCause = triggerCause;
	}

	public Double getTriggerOffset() {
		return triggerOffset;
	}

	public void setTriggerOffset(Double triggerOffset) {
		this.triggerOffset = triggerOffset;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Converts the channel parameters to a SignalMetaData object
	 * 
	 * @param defaultSamplingRate
	 *            The default sampling rate that will be used if no sample rate is
	 *            set
	 * @return A SignalMetaData object
	 */
	public SignalMetaData toSignalMetaData(Double defaultSamplingRate) {
		SignalMetaData metaData = new SignalMetaData();
		metaData.setChannelName(name);
		metaData.setChannelDescription(description);

		metaData.setSensorProperty(property);
		// measurementLocation must be set before converting, or this call throws a
		// NullPointerException.
		metaData.setChannelUrl(measurementLocation.getUrl());

		// A rate set on the channel takes priority over the caller's default. For example,
		// sampleRate null with default 1000.0 gives 1000.0, and both null give NaN rather than a
		// null rate.
		if (sampleRate != null) {
			metaData.setSampleRate(sampleRate);
		} else {
			metaData.setSampleRate(Objects.requireNonNullElse(defaultSamplingRate, Double.NaN));
		}

		// withZone keeps the same instant and only switches the zone, so the local Date is stored
		// as UTC.
		metaData.setDateTimeUTC(new DateTime(startDate).withZone(DateTimeZone.UTC));
		// Every converted signal is tagged with the double raw format, whatever the other settings
		// are.
		metaData.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatDouble);
		return metaData;
	}

	/**
	 * Converts the channel parameters to a SignalMetaDataEntity Object
	 * 
	 * @param recordingMetaDataEntity
	 *            The recording session that contains this signal
	 * @param defaultSampleRate
	 *            The default sample rate that should be used if this channel has no
	 *            set sample rate
	 * @param channelNumber
	 *            The channelnumber in the recording session
	 * @return A SignalMetaDataEntity Object
	 */
	public SignalMetaDataEntity toSignalMetaDataEntity(RecordingMetaDataEntity recordingMetaDataEntity,
			Double defaultSampleRate, int channelNumber) {
		// Builds the plain metadata first, so the sample-rate fallback and the location rule of
		// toSignalMetaData apply here too.
		SignalMetaData signalMetaData = toSignalMetaData(defaultSampleRate);
		SignalMetaDataEntity signalMetaDataEntity = new SignalMetaDataEntity(recordingMetaDataEntity, signalMetaData);
		signalMetaDataEntity.setChannelNumber(channelNumber);
		// Sets the sensor property id on the entity itself; property must not be null at this
		// point, or this line throws.
		signalMetaDataEntity.setSensorProperty(property.getId());
		return signalMetaDataEntity;
	}

	/**
	 * Returns a field-by-field copy. Property, scaling, location and trigger objects are shared
	 * with the original, so changes to them are visible in both sets.
	 */
	public ChannelParameterSet copy() {
		ChannelParameterSet copy = new ChannelParameterSet();
		copy.name = name;
		copy.description = description;
		copy.property = property;
		copy.scaling = scaling;
		copy.measurementLocation = measurementLocation;
		copy.sampleRate = sampleRate;
		copy.rotationSpeed = rotationSpeed;
		copy.rotationSpeedTolerance = rotationSpeedTolerance;
		copy.ignored = ignored;
		copy.channelTrigger = channelTrigger;
		copy.triggerCause = triggerCause;
		copy.triggerOffset = triggerOffset;
		// Date is mutable, so it is cloned; otherwise setTime on one set's date would also change
		// the copy.
		copy.startDate = startDate == null ? null : (Date) startDate.clone();
		return copy;
	}

	/**
	 * Two sets are equal when all thirteen fields match under null-safe Objects.equals. The
	 * instanceof check also accepts subclasses, and the boolean ignored is boxed for the
	 * comparison.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof ChannelParameterSet)) {
			return false;
		}

		ChannelParameterSet channelParameterSet = (ChannelParameterSet) object;

		return Objects.equals(name, channelParameterSet.name)
				&& Objects.equals(description, channelParameterSet.description)
				&& Objects.equals(property, channelParameterSet.property)
				&& Objects.equals(scaling, channelParameterSet.scaling)
				&& Objects.equals(measurementLocation, channelParameterSet.measurementLocation)
				&& Objects.equals(sampleRate, channelParameterSet.sampleRate)
				&& Objects.equals(rotationSpeed, channelParameterSet.rotationSpeed)
				&& Objects.equals(rotationSpeedTolerance, channelParameterSet.rotationSpeedTolerance)
				&& Objects.equals(ignored, channelParameterSet.ignored)
				&& Objects.equals(channelTrigger, channelParameterSet.channelTrigger)
				&& Objects.equals(triggerCause, channelParameterSet.triggerCause)
				&& Objects.equals(triggerOffset, channelParameterSet.triggerOffset)
				&& Objects.equals(startDate, channelParameterSet.startDate);

	}
}
