package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.data.mass.jpa.BlockPersistListener;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A raw data block contains an excerpt of the raw data as time-index/value pairs.
 */
@Entity
@EntityListeners(BlockPersistListener.class)
@Table(name = "SENSOR_DATA_BLOCK", uniqueConstraints = @UniqueConstraint(columnNames = {"rawEntity_id", "blockNumber"}),
		indexes = @Index(name = "rawblock", columnList = "rawEntity_id,blockNumber")
)
@NamedQueries({
		// get a datablock from its raw data sequence and its block number
		@NamedQuery(name = "blockByNumber",
				query = "SELECT b FROM RawDataBlockEntity b WHERE b.rawEntity=:raw AND b.blockNumber=:blockNumber")
})
public class RawDataBlockEntity extends AbstractEntity {
	// block number indicating the position of the block
	// in a sequence of raw data blocks
	@Column(nullable = false)
	int blockNumber;
	// actual index data of the block
	@Lob
	byte[] blockIndexes;
	// actual values data of the block
	@Lob
	byte[] blockValues;
	// start index of the block
	long blockStartIndex;
	// Only logged by getBlockStartIndex when a later block has no explicit index data.
	private static final Logger logger = LoggerFactory.getLogger(RawDataBlockEntity.class);
	// Lazy so that loading a block does not pull in its parent sequence; the column is the first
	// half of the unique pair with blockNumber.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(nullable = false)
	private RawDataEntity rawEntity;
	// number of samples in this block
	private int sampleCountInBlock = -1;

	// No-argument constructor for JPA; sampleCountInBlock stays -1 until set.
	public RawDataBlockEntity() {
	}

	/**
	 * public constructor including block indexes containing exact time points when the samples in the value
	 * array were taken from the real system.
	 *
	 * @param raw          raw entity
	 * @param sampleCount  number of samples in this block
	 * @param blockIndexes data in binary format of the indexes for the block
	 * @param vals         data in binary value format for the raw data block
	 * @param startIndex   start index for the block
	 * @param number       serial number of the block
	 */
	public RawDataBlockEntity(RawDataEntity raw, int sampleCount, byte[] blockIndexes, byte[] vals, long startIndex, int number) {
		// Arrays are stored as given, so later changes by the caller show up in the entity.
		this.rawEntity = raw;
		this.blockIndexes = blockIndexes;
		this.blockValues = vals;
		this.blockStartIndex = startIndex;
		this.blockNumber = number;
		this.sampleCountInBlock = sampleCount;
	}

	public byte[] getBlockIndexes() {
		return blockIndexes;
	}

	public byte[] getBlockValues() {
		return blockValues;
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	/**
	 * returns the time offset when the first sample of this
	 * raw data block was taken
	 *
	 * @return start index of the block
	 */
	public long getBlockStartIndex() {
		// warning if only index + offset available (explicit indexing in block is missing)
		if (blockNumber > 0 && blockIndexes == null) {
			// Only a warning; the stored start index is still returned unchanged.
			logger.warn("Accessing the block start index for implicit indexing and blocks other than the first one " +
					"may lead to round errors!");
		}
		// For block 0, or any block carrying explicit indexes, this value is returned without a
		// warning.
		return blockStartIndex;
	}

	public RawDataEntity getRawEntity() {
		return rawEntity;
	}

	public void setBlockIndexes(byte[] blockIndexes) {
		this.blockIndexes = blockIndexes;
	}

	public void setRawEntity(RawDataEntity rawEntity) {
		this.rawEntity = rawEntity;
	}

	public int getSampleCountInBlock() {
		return sampleCountInBlock;
	}

	public void setBlockValues(byte[] blockValues) {
		this.blockValues = blockValues;
	}

	public void setSampleCountInBlock(int sampleCountInBlock) {
		this.sampleCountInBlock = sampleCountInBlock;
	}
}
