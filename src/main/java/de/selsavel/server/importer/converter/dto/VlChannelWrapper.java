package de.selsavel.server.importer.converter.dto;

import java.util.Objects;

/**
 * One channel of a VLX configuration: its signal processing.
 */
public class VlChannelWrapper {

	private final VlDspEntry dsp;

	/**
	 * Throws on null. VlConfig supplies an empty entry for channels without signal processing.
	 */
	public VlChannelWrapper(VlDspEntry dsp) {
		this.dsp = Objects.requireNonNull(dsp);
	}

	/**
	 * Never null; a channel without signal processing has an unnamed entry without monitoring
	 * entries.
	 */
	public VlDspEntry getDsp() {
		return dsp;
	}
}
