package de.selsavel.connect.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import websocketclient.ConimonBinaryObject;

/**
 * A block of raw samples of one channel of a recording, sent by a tool as binary message: the JSON
 * header (read with Gson into this object) gives recording, channel, first sample, sample count,
 * payload size in bytes and whether it is the last block; the payload follows.
 */
public class SelsavelRecordingChunk implements ConimonBinaryObject, Serializable {

	private static final long serialVersionUID = 1734208829015624357L;

	/**
	 * The field names are the JSON header keys Gson reads; getHeaders uses the same names.
	 */
	private String localRecKey;
	private int channelNr;
	private int startSample;
	private int sampleCount;
	private int size;
	private boolean lastChunk;
	private byte[] data;

	/**
	 * @return local id of the recording on the tool
	 */
	public String getLocalRecKey() {
		return localRecKey;
	}

	public int getChannelNr() {
		return channelNr;
	}

	/**
	 * @return index of the first sample of this block within the channel
	 */
	public int getStartSample() {
		return startSample;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * @return payload size in bytes as announced by the header
	 */
	public int getSize() {
		return size;
	}

	public boolean isLastChunk() {
		return lastChunk;
	}

	/**
	 * @return the payload, null before it was read
	 */
	public byte[] getData() {
		return data;
	}

	@Override
	public Map<String, Object> getHeaders() {
		// A new map on each call; changing it does not change this chunk.
		Map<String, Object> headers = new HashMap<>();
		headers.put("localRecKey", localRecKey);
		headers.put("channelNr", channelNr);
		headers.put("startSample", startSample);
		headers.put("sampleCount", sampleCount);
		headers.put("size", size);
		headers.put("lastChunk", lastChunk);
		return headers;
	}

	/**
	 * Reads exactly {@link #getSize()} payload bytes.
	 */
	@Override
	public void payloadFromStream(DataInputStream dis) throws IOException {
		// A negative size from the header is rejected here instead of failing as
		// NegativeArraySizeException below.
		if (size < 0) {
			throw new IOException("invalid payload size: " + size);
		}
		data = new byte[size];
		// Blocks until size bytes are read; a size of 0 reads nothing. If the stream ends first,
		// readFully throws EOFException and data keeps the allocated array.
		dis.readFully(data);
	}
}
