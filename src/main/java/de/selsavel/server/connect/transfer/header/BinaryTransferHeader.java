/*
 * Carries the chunking data of a binary transfer: payload size, chunk index and chunk count. These
 * sit on top of the message and reply ids inherited from MessageTransferHeader. The raw header
 * text is kept alongside but is not serialized.
 */
package de.selsavel.server.connect.transfer.header;

public class BinaryTransferHeader extends MessageTransferHeader {

	private static final long serialVersionUID = 6229576059760332393L;

	/**
	 * size of the payload in bytes
	 */
	private Integer payloadLength;

	/**
	 * Index of the current chunk
	 */
	private Integer chunkIndex;

	private Integer chunkCount;

	/**
	 * Transient, so Java serialization drops it. After deserialization getRaw returns null until
	 * setRaw is called again.
	 */
	private transient String rawHeader;

	public BinaryTransferHeader() {

	}

	public BinaryTransferHeader(Long msgId, Long replyId, Integer payloadLength,
						 Integer chunkIndex, Integer chunkCount, String rawHeader) {
		super(msgId, replyId);
		this.payloadLength = payloadLength;
		this.chunkIndex = chunkIndex;
		this.chunkCount = chunkCount;
		this.rawHeader = rawHeader;
	}

	public Integer getPayloadLength() {
		return payloadLength;
	}

	public Integer getChunkIndex() {
		return chunkIndex;
	}

	public Integer getChunkCount() {
		return chunkCount;
	}

	public String getRaw() {
		return rawHeader;
	}

	public void setRaw(String rawHeader) {
		this.rawHeader = rawHeader;
	}

	/**
	 * Valid only when both inherited ids and all three chunk fields are non-null; for example, a
	 * header with ids set but chunkCount null fails.
	 */
	@Override
	public boolean requiredFieldsSet() {

		return super.requiredFieldsSet() && payloadLength != null
				&& chunkIndex != null && chunkCount != null;
	}

}
