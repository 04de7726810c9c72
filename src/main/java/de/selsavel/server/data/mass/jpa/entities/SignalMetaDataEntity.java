/*
 * Persists the metadata of one signal channel and rebuilds a SignalMetaData message from a stored
 * row. The two-argument constructor copies the message fields through updateMeta, links the owning
 * recording, and looks up the measurement location asset by channel URL in the realm of the
 * recording's asset. The static getMetaData reverses this: it turns the stored property key back
 * into a property and the JSON parameter text back into a SignalPropertyMap. Parameters are stored
 * as a JSON object keyed by MetaParameter names, and each value is parsed with that parameter's
 * own class.
 */
package de.selsavel.server.data.mass.jpa.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.connect.messages.SignalPropertyMap;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.type.PropertyValue;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Signal meta data of an ingested signal (channel)
 */
@Entity
@Table(name = "SIGNAL_META_DATA", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"channelnumber", "recordingMeta_id" }) }, indexes = {
				@Index(columnList = "measurementLocation_id, recordingMeta_id"), })
public class SignalMetaDataEntity extends AbstractEntity {

	// One Gson per thread, used by updateMeta to write propertyParameters and by getMetaData to
	// read it back.
	private static final ThreadLocal<Gson> gson = ThreadLocal.withInitial(() -> new GsonBuilder().create());
	private double sampleRate;
	// Holds the property id rather than the property; getMetaData and getSensorPropertyValue
	// resolve it again through PropertyValue.byKey.
	private String sensorProperty;
	@ManyToOne
	private AssetEntity measurementLocation;
	@Column(length = 6)
	private Timestamp dateKey;
	private int channelNumber;
	private String channelName;
	private String channelDescription;

	// Parameters in JSON format
	@Lob
	private String propertyParameters;

	// Only merge and refresh cascade to the recording, so a new recording must be persisted by its
	// own means.
	@ManyToOne(cascade = { CascadeType.MERGE, CascadeType.REFRESH })
	private RecordingMetaDataEntity recordingMeta;

	public SignalMetaDataEntity() {
	}

	// Overwrites every scalar field from the message, and dateKey becomes the UTC date time in
	// epoch milliseconds. propertyParameters is replaced only when the message carries parameters,
	// so a null parameter map keeps the earlier JSON.
	public void updateMeta(SignalMetaData propertyMeta) {
		sampleRate = propertyMeta.getSampleRate();
		sensorProperty = propertyMeta.getSensorProperty().getId();
		dateKey = new Timestamp(propertyMeta.getDateTimeUTC().getMillis());
		channelDescription = propertyMeta.getChannelDescription();
		channelName = propertyMeta.getChannelName();
		channelNumber = propertyMeta.getChannelNumber();
		if (propertyMeta.getPropertyParameters() != null) {
			propertyParameters = gson.get().toJson(propertyMeta.getPropertyParameters());
		}
	}

	public SignalMetaDataEntity(RecordingMetaDataEntity rmd, SignalMetaData propertyMeta) {
		// The realm for the location lookup comes from the recording's asset, so a recording
		// without an asset is rejected before anything is copied.
		Objects.requireNonNull(rmd.getAsset());
		updateMeta(propertyMeta);
		this.recordingMeta = rmd;
		// If no asset matches the channel URL, the location stays null, and getMetaData later
		// passes a null URL.
		measurementLocation = DAOs
				.with(ConfigurationDAO.class, rmd.getAsset().getRealm(), dao -> dao
						.getAsset(propertyMeta.getChannelUrl()))
				.orElse(null);
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public String getSensorProperty() {
		return sensorProperty;
	}

	// Rebuilds the message from the stored fields; the location URL is null when no location asset
	// is linked.
	public static SignalMetaData getMetaData(SignalMetaDataEntity metaData) {
		SignalMetaData smd = new SignalMetaData(PropertyValue.byKey(metaData.sensorProperty).getProperty(),
				Optional.ofNullable(metaData.getMeasurementLocation())
						.map(AssetEntity::getUrl)
						.orElse(null),
				metaData.getDateKey(), metaData.sampleRate)
				.setChannelDescription(metaData.getChannelDescription())
				.setChannelName(metaData.getChannelName())
				.setChannelNumber(metaData.getChannelNumber());
		SignalPropertyMap mapProperties = new SignalPropertyMap();
		// Without stored JSON, the message keeps whatever parameters its constructor set. A map,
		// possibly empty, is attached only when JSON is present.
		if (metaData.getPropertyParameters() != null) {
			JsonElement root = gson.get().fromJson(metaData.getPropertyParameters(), JsonElement.class);
			// A stored JSON array or primitive gives an empty parameter map.
			if (root.isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
					// valueOf throws IllegalArgumentException for any stored key that is not a
					// MetaParameter name, so one unknown key fails the whole read.
					SignalMetaData.MetaParameter param = SignalMetaData.MetaParameter.valueOf(entry.getKey());
					mapProperties.put(param, gson.get().fromJson(entry.getValue(), param.getParameterClass()));

				}
			}
			smd.setPropertyParameters(mapProperties);
		}
		return smd;
	}

	public Timestamp getDateKey() {
		return dateKey;
	}

	public void setDateKey(Timestamp dateKey) {
		this.dateKey = dateKey;
	}

	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSensorProperty(String sensorProperty) {
		this.sensorProperty = sensorProperty;
	}

	public int getChannelNumber() {
		return channelNumber;
	}

	public String getChannelDescription() {
		return channelDescription;
	}

	// Falls back to a numbered label, for example a null name with number 3 gives "channel #3". An
	// empty name with number 0 is returned as the empty string, and any non-empty name is returned
	// unchanged.
	public String formatChannelName() {
		String name = channelName;
		if (channelName == null || (channelName.isEmpty() && channelNumber > 0)) {
			name = "channel #" + channelNumber;
		}
		return name;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelDescription(String channelDescription) {
		this.channelDescription = channelDescription;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public RecordingMetaDataEntity getRecordingMeta() {
		return recordingMeta;
	}

	public PropertyValue getSensorPropertyValue() {
		return PropertyValue.byKey(sensorProperty);
	}

	public void setRecordingMeta(RecordingMetaDataEntity recordingMeta) {
		this.recordingMeta = recordingMeta;
	}

	public void setChannelNumber(int channelNumber) {
		this.channelNumber = channelNumber;
	}

	@Override
	public String toString() {
		return "SignalMetaDataEntity [sampleRate=" + sampleRate + ", sensorProperty=" + sensorProperty
				+ ", channelNumber=" + channelNumber + ", channelName=" + channelName + "]";
	}

	public void setPropertyParameters(String propertyParameters) {
		this.propertyParameters = propertyParameters;
	}

	public String getPropertyParameters() {
		return propertyParameters;
	}

	public AssetEntity getMeasurementLocation() {
		return measurementLocation;
	}

	public void setMeasurementLocation(AssetEntity location) {
		this.measurementLocation = location;

	}
}
