package de.selsavel.server.importer.converter.dto;

/**
 * The VLX device a configuration belongs to: serial number and number of hardware channels.
 */
public class VlDevice {

	private final String serialNumber;

	private final int channelCount;

	/**
	 * Values are stored as given; channelCount is never compared with the number of channels.
	 */
	public VlDevice(String serialNumber, int channelCount) {
		this.serialNumber = serialNumber;
		this.channelCount = channelCount;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getChannelCount() {
		return channelCount;
	}
}
