package de.selsavel.server.importer.converter.dto;

import java.util.Objects;

/**
 * One channel of a VLX configuration: its index on the device and its signal processing.
 */
public class VlChannelWrapper {

	private final int index;

	private final VlDspEntry dsp;

	public VlChannelWrapper(int index, VlDspEntry dsp) {
		this.index = index;
		this.dsp = Objects.requireNonNull(dsp);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Never null; a channel without signal processing has an unnamed entry without monitoring
	 * entries.
	 */
	public VlDspEntry getDsp() {
		return dsp;
	}

	@Override
	public String toString() {
		return "VlChannelWrapper [index=" + index + ", dsp=" + dsp + "]";
	}
}
