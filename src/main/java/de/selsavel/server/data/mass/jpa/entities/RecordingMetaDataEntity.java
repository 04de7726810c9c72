package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.server.tools.Common;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An multi-channel recording is a group of sensor values from one asset recorded at the same time with the same timestamp.
 * The meta data description is given by a {@link RecordingMetaDataEntity}.
 * <p>
 * The meta data is organized in asset-specific channels for the single sensor values called {@link SignalMetaDataEntity}.
 * If the entry is available, it is connected to the time series raw data of the corresponding signal for this meta data.
 */
@Entity
@Table(indexes = @Index(columnList = "recordingDate, project_id, asset_id"))
public class RecordingMetaDataEntity extends AbstractWithGalleriesEntity {
	/**
	 * All constructors and setters that take a zone-aware time reject anything but UTC with this
	 * message.
	 */
	private static final String UTC_WARNING = "always pass in UTC!";
	/*
	 * fields
	 */
	private String name;
	private String description;
	private Timestamp recordingDate;

	@ManyToOne
	private CustomerProject project;

	@OneToMany(mappedBy = "recordingMeta")
	@OrderBy("channelNumber ASC")
	private List<SignalMetaDataEntity> channelMetas;

	@ManyToOne
	private AssetEntity asset;

	/**
	 * empty constructor
	 */
	public RecordingMetaDataEntity() {
	}

	/**
	 * Unlike the other constructors this accepts any offset; the instant is kept and the offset
	 * dropped.
	 */
	public RecordingMetaDataEntity(OffsetDateTime dt, AssetEntity asset) {
		this.recordingDate = new Timestamp(dt.toInstant().toEpochMilli());
		this.asset = asset;
	}

	/**
	 * Instantiates a new recording meta data entity from the given basic data.
	 *
	 * @param dt    Datetime of this recording event. Must be UTC.
	 * @param asset Asset descriptor entity from the database.
	 * @deprecated the {@link OffsetDateTime} constructor is preferred
	 */
	@Deprecated
	public RecordingMetaDataEntity(DateTime dt, AssetEntity asset) {
		// A zone that is not the UTC object is rejected even when its offset is zero at that
		// instant.
		if (!dt.getZone().equals(DateTimeZone.UTC)) {
			throw new IllegalArgumentException(UTC_WARNING);
		}

		this.recordingDate = new Timestamp(dt.getMillis());
		this.asset = asset;
	}

	/**
	 * Instantiates a new recording meta data entity from the given basic data
	 *
	 * @param dt                      Datetime of this recording event. Must be UTC.
	 * @param asset                   Asset descriptor entity from the database.
	 * @param signalMetaDataEntity    the first channel meta data of this recording
	 */
	public RecordingMetaDataEntity(OffsetDateTime dt, AssetEntity asset,
								   SignalMetaDataEntity signalMetaDataEntity) {
		// The offset must be exactly UTC; +01:00 for the same instant is still rejected.
		if (!dt.getOffset().equals(ZoneOffset.UTC)) {
			throw new IllegalArgumentException(UTC_WARNING);
		}

		this.recordingDate = new Timestamp(dt.toInstant().toEpochMilli());
		this.asset = asset;

		// Only this constructor creates the channel list; after the other constructors,
		// addChannelMeta creates it on first use.
		this.channelMetas = new LinkedList<>();
		this.channelMetas.add(signalMetaDataEntity);
	}

	public String getName() {
		return name;
	}

	public Timestamp getRecordingDate() {
		return recordingDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChannelMetas(List<SignalMetaDataEntity> channelMetas) {
		this.channelMetas = channelMetas;
	}

	/**
	 * returns an RecordingMetaDataEntity created from given RecordingMetaData
	 *
	 * @param recMeta the recording meta data, the date is taken from its first channel
	 * @param asset   an valid AssetEntity
	 * @return the new recording meta data entity
	 */
	public static RecordingMetaDataEntity from(RecordingMetaData recMeta, AssetEntity asset) {
		Objects.requireNonNull(asset);
		// The date is taken from the first channel, so an empty channel list throws; the result is
		// converted to UTC to pass the constructor check.
		var dateTime = new DateTime(recMeta.getChannels().get(0).getDateKey()).withZone(DateTimeZone.UTC);
		var rmd = new RecordingMetaDataEntity(dateTime, asset);
		rmd.setDescription(recMeta.getDescription());
		rmd.setName(recMeta.getName());

		//TODO: why are signals not considered here?

		return rmd;
	}

	public List<SignalMetaDataEntity> getChannelMetas() {
		return channelMetas;
	}

	/**
	 * @param i the index of the requested channel
	 * @return the corresponding channel
	 */
	public SignalMetaDataEntity getChannelMeta(int i) {
		// Throws for an index outside 0..size-1, or if the list is null.
		return channelMetas.get(i);
	}

	public void addChannelMeta(SignalMetaDataEntity metaData) {
		if (channelMetas == null) {
			channelMetas = new LinkedList<>();
		}
		channelMetas.add(metaData);
	}

	public CustomerProject getProject() {
		return project;
	}

	/*
	 * Default methods
	 */

	@Override
	public String toString() {
		return "RecordingMetaDataEntity [name=" + name + ", recordingDate=" + recordingDate + ", description="
				+ description + "]";
	}

	public AssetEntity getAsset() {
		return asset;
	}

	public void setAsset(AssetEntity asset) {
		this.asset = asset;
	}

	public void setProject(CustomerProject project) {
		this.project = project;
	}

	/**
	 * returns the date time with Zone UTC ( Zulu ) of this recording
	 *
	 * @return the recording date in UTC
	 */
	public ZonedDateTime getRecordingDateTime() {
		return Common.timestampAsZonedUtc(recordingDate);
	}

	/**
	 * sets the date time of this recording
	 *
	 * @param dateTime the new recording date time
	 */
	public void setRecordingDateTime(DateTime dateTime) {
		// No UTC check here; only the instant, held in milliseconds, is stored.
		Objects.requireNonNull(dateTime);

		recordingDate = new Timestamp(dateTime.getMillis());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Also depends on the superclass; channelMetas being a list makes the comparison sensitive
		// to order and to lazy loading.
		if (!super.equals(o)) return false;
		RecordingMetaDataEntity that = (RecordingMetaDataEntity) o;
		return Objects.equals(name, that.name) &&
				Objects.equals(description, that.description) &&
				Objects.equals(recordingDate, that.recordingDate) &&
				Objects.equals(project, that.project) &&
				Objects.equals(channelMetas, that.channelMetas) &&
				Objects.equals(asset, that.asset);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), name, description, recordingDate, project, channelMetas, asset);
	}
}
