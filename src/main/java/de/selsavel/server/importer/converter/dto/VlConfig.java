package de.selsavel.server.importer.converter.dto;

import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.importer.parser.dto.VlChannelDTO;
import de.selsavel.server.importer.parser.dto.VlConfigDTO;
import de.selsavel.server.importer.parser.dto.VlDeviceDTO;
import de.selsavel.server.importer.parser.dto.VlDspDTO;
import de.selsavel.server.importer.parser.dto.VlMonitoringEntryDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Object form of a VLX configuration: the device and its channels, each with its signal processing
 * and monitoring entries. Channels and entries keep the positions they have in the JSON, because
 * the device addresses them by index.
 */
public class VlConfig {

	private final VlDevice device;

	private final List<VlChannelWrapper> channels;

	/**
	 * Transient, so Gson and DeepDiff both skip it; only the device and the channels take part.
	 */
	private final transient VlConfigWrapper configWrapper;

	private VlConfig(VlDevice device, List<VlChannelWrapper> channels, VlConfigWrapper configWrapper) {
		this.device = device;
		// The list is wrapped, not copied. from passes a fresh list that nothing else refers to.
		this.channels = Collections.unmodifiableList(channels);
		this.configWrapper = configWrapper;
	}

	/**
	 * Builds the object form of the given DTO; the wrapper is kept as the source of the
	 * configuration's version.
	 */
	public static VlConfig from(VlConfigDTO dto, VlConfigWrapper configWrapper) {
		Objects.requireNonNull(dto);
		final VlDeviceDTO deviceDTO = dto.getDevice();
		// A missing device part gives null, not an empty device.
		final VlDevice device = deviceDTO != null
				? new VlDevice(deviceDTO.getSerialNumber(), deviceDTO.getChannelCount())
				: null;

		final List<VlChannelWrapper> channels = new ArrayList<>();
		final List<VlChannelDTO> channelDTOs = dto.getChannels();
		for (int channelIndex = 0; channelIndex < channelDTOs.size(); channelIndex++) {
			final VlChannelDTO channelDTO = channelDTOs.get(channelIndex);
			// A null channel element keeps its index as a channel with empty signal processing, so
			// later indices still match the device.
			final VlDspDTO dspDTO = channelDTO != null ? channelDTO.getDsp() : null;
			channels.add(new VlChannelWrapper(toDspEntry(dspDTO)));
		}
		return new VlConfig(device, channels, configWrapper);
	}

	private static VlDspEntry toDspEntry(VlDspDTO dspDTO) {
		if (dspDTO == null) {
			return new VlDspEntry(null, Collections.emptyList());
		}
		final List<AbstractVlMonitoringEntry<?>> entries = new ArrayList<>();
		for (VlMonitoringEntryDTO entryDTO : dspDTO.getMonitoringEntries()) {
			// A null element keeps its position as an entry without any field.
			entries.add(entryDTO != null
					? new VlCharacteristicMonitoringEntry(entryDTO.getName(), entryDTO.getCustomName(),
							entryDTO.getUnit(), entryDTO.getWarningLimit(), entryDTO.getAlarmLimit())
					: new VlCharacteristicMonitoringEntry(null, null, null, null, null));
		}
		return new VlDspEntry(dspDTO.getName(), entries);
	}

	/**
	 * May be null when the configuration has no device part.
	 */
	public VlDevice getDevice() {
		return device;
	}

	/**
	 * Read-only; the index of a channel is the sensor index the device uses.
	 */
	public List<VlChannelWrapper> getChannels() {
		return channels;
	}

	/**
	 * The version currently set on the source wrapper; null when none is known.
	 */
	public String getVersionString() {
		// Read live from the wrapper, so a version set on the DTO after conversion is seen.
		return configWrapper != null ? configWrapper.getConfig().getVersionString() : null;
	}
}
