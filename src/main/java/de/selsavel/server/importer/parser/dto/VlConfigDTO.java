package de.selsavel.server.importer.parser.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson image of a VLX device configuration, the JSON text the device sends for {@code config} and
 * the server stores as {@code ToolAttribute.JSON_CONFIGURATION}:
 *
 * <pre>
 * {
 *   "version": "2024-05-01T10:00:00Z",
 *   "device": { "serialNumber": "SN1", "channelCount": 4 },
 *   "channels": [
 *     { "dsp": { "name": "Motor DE",
 *                "monitoringEntries": [
 *                  { "name": "rms", "customName": "Velocity RMS", "unit": "MilliMeterPerSecond",
 *                    "warningLimit": 4.5, "alarmLimit": 7.1 } ] } }
 *   ]
 * }
 * </pre>
 *
 * Channels and monitoring entries are addressed by their position: channel {@code i}, entry
 * {@code j} is what the device reports as {@code sensor i, cv j}. The version is the one the device
 * names in the header of its {@code config} reply; it is written into this object after parsing.
 */
public class VlConfigDTO {

	/**
	 * The JSON key is "version" while the field is versionString; parsing fills it with the JSON
	 * value, and it is set again afterwards.
	 */
	@SerializedName("version")
	private String versionString;

	private VlDeviceDTO device;

	/**
	 * The initializer covers a missing key; an explicit JSON null still sets the field to null,
	 * which getChannels() handles.
	 */
	private List<VlChannelDTO> channels = new ArrayList<>();

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	/**
	 * May be null when the JSON has no device part.
	 */
	public VlDeviceDTO getDevice() {
		return device;
	}

	/**
	 * Never null; empty when the JSON lists no channels.
	 */
	public List<VlChannelDTO> getChannels() {
		// The fallback list is new on each call, so anything added to it is lost.
		return channels != null ? channels : new ArrayList<>();
	}
}
