package de.selsavel.server.data.mass;

/**
 * Binary format of one raw sample as stored in the data blocks and as sent by the tools; kept in
 * the RAWFORMAT parameter of the signal metadata. All formats are big-endian.
 */
public enum RawDataFormat {
	/** 16 bit signed integer. */
	FormatShort(Short.BYTES),
	/** 32 bit signed integer. */
	FormatInt(Integer.BYTES),
	/** 8 bit value. */
	FormatByte(Byte.BYTES),
	/** 64 bit floating point. */
	FormatDouble(Double.BYTES),
	/** 32 bit floating point. */
	FormatFloat(Float.BYTES),
	/** 24 bit signed integer in three bytes. */
	Format24BitSigned(3),
	/** 64 bit signed integer. */
	FormatLong(Long.BYTES);

	private final int byteSize;

	private RawDataFormat(int byteSize) {
		this.byteSize = byteSize;
	}

	/**
	 * @return the number of bytes one sample takes in this format
	 */
	public int getByteSize() {
		// A byte array of n samples holds n times this value, e.g. 100 samples of
		// Format24BitSigned take 300 bytes.
		return byteSize;
	}
}
