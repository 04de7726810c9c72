package de.selsavel.server.importer.parser.dto;

/**
 * One channel (sensor input) of a VLX configuration; its signal processing is in {@code dsp}.
 */
public class VlChannelDTO {

	/**
	 * Stays null when the JSON has no dsp object.
	 */
	private VlDspDTO dsp;

	/**
	 * May be null when the channel has no signal processing configured.
	 */
	public VlDspDTO getDsp() {
		return dsp;
	}
}
