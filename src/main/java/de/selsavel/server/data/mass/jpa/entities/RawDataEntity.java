package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.connect.messages.SignalMetaData;

import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * An raw data entity is part of a signal data hierarchy that organizes the storage
 * and access of sensor data.
 * It is a top-level block of sensor data that contains sensor data in a whole block or
 * splits it into smaller raw data blocks whereas the block size is applied.
 * if a single raw data is huge, block sizes can be used to separate the data so it can be written to the database
 * or read from the database in portions.
 * <p>
 * Further, the raw data entity contains meta data to describe its content.
 * <p>
 * <b>Please note:</b> This entity is normally created by the database with all data directly related.
 * It is possible to create raw entities with the appropriate setters
 */

@Entity
@Table(name = "SENSOR_DATA", indexes = @Index(columnList = "metaData_id"))
public class RawDataEntity extends AbstractEntity {
	/**
	 * Kept as given by the setter or copied from another entity; never derived from the blocks
	 * here.
	 */
	private int size;

	/**
	 * Persisting a raw entity also persists a new meta data entity, but removals do not cascade.
	 */
	@OneToOne(cascade = CascadeType.PERSIST)
	private SignalMetaDataEntity metaData;

	private int blockSize;

	/**
	 * Blocks cascade fully and orphans are deleted, so removing a block from this list deletes its
	 * row; ordering by blockNumber keeps list position equal to block sequence.
	 */
	@OneToMany(
			fetch = FetchType.LAZY,
			mappedBy = "rawEntity",
			cascade = CascadeType.ALL,
			orphanRemoval = true)
	@OrderBy(value = "blockNumber ASC")
	private List<RawDataBlockEntity> data;


	/**
	 * empty constructor
	 */
	public RawDataEntity() {
	}

	/**
	 * creates a raw data entity with the size, meta data and block size of the given
	 * raw data entity and the given data blocks
	 *
	 * @param res          raw data entity to take size, meta data and block size from
	 * @param resultList   list of data blocks
	 */
	public RawDataEntity(RawDataEntity res, List<RawDataBlockEntity> resultList) {
		// Copies size, meta data and block size from res; the blocks come only from resultList,
		// which is used as is.
		this.size = res.size;
		this.metaData = res.metaData;
		this.blockSize = res.blockSize;
		this.data = resultList;
	}

	/**
	 * The recording must have an asset, else a NullPointerException is thrown; the recording
	 * itself is not stored here.
	 */
	public void setMetaData(RecordingMetaDataEntity rmd, SignalMetaDataEntity signalMeta) {
		Objects.requireNonNull(rmd.getAsset());
		this.metaData = signalMeta;
	}

	/**
	 * Builds a new meta data entity, which is persisted along with this one through the PERSIST
	 * cascade.
	 */
	public SignalMetaDataEntity setMetaData(RecordingMetaDataEntity rmd, SignalMetaData signalMeta) {
		Objects.requireNonNull(rmd.getAsset());
		this.metaData = new SignalMetaDataEntity(rmd, signalMeta);
		return this.metaData;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setData(List<RawDataBlockEntity> data) {
		this.data = data;
	}

	public List<RawDataBlockEntity> getData() {
		return data;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public SignalMetaDataEntity getMetaData() {
		return metaData;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Unlike the two-argument forms, this checks the meta data itself for null.
	 */
	public void setMetaData(SignalMetaDataEntity smde) {
		Objects.requireNonNull(smde);
		this.metaData = smde;
	}
}
