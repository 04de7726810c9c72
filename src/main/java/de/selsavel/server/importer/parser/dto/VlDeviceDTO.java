package de.selsavel.server.importer.parser.dto;

/**
 * Device part of a VLX configuration: serial number and number of hardware channels.
 */
public class VlDeviceDTO {

	private String serialNumber;

	/**
	 * A primitive, so a missing key leaves 0 rather than null.
	 */
	private int channelCount;

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getChannelCount() {
		return channelCount;
	}
}
