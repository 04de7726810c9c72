package de.selsavel.server.importer.validation;

import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.importer.converter.dto.AbstractVlMonitoringEntry;
import de.selsavel.server.importer.converter.dto.VlChannelWrapper;
import de.selsavel.server.importer.converter.dto.VlConfig;
import de.selsavel.server.importer.converter.dto.VlDevice;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a VLX configuration before it is applied to a tool.
 * <p>
 * Errors: no configuration or no device, a blank serial number, a channel count below one or below
 * the number of configured channels, more than 128 channels or entries per channel (the device
 * reports both indices in one signed byte), limits that are not finite numbers and a warning limit
 * above the alarm limit. Warnings: no channels, channels without dsp name,
 * entries without characteristic name (they feed no KPI) or custom name, and units not known.
 */
public final class VlxConfigValidationService {

	private static final Logger logger = LoggerFactory.getLogger(VlxConfigValidationService.class);

	/**
	 * Highest channel and entry index the value reply can carry.
	 */
	public static final int MAX_WIRE_INDEX = Byte.MAX_VALUE;

	private VlxConfigValidationService() {
	}

	/**
	 * @param config      the configuration, may be null (an error)
	 * @param logFindings when true, each error and warning is logged
	 */
	public static VlxConfigValidationSummary validateConfig(VlConfig config, boolean logFindings) {
		// Findings are collected rather than thrown, so one run reports every problem.
		final List<String> errors = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();

		if (config == null) {
			errors.add("no configuration");
		} else {
			validateDevice(config, errors);
			// Channels are checked even after a device error, so their findings are reported too.
			final List<VlChannelWrapper> channels = config.getChannels();
			if (channels.isEmpty()) {
				warnings.add("no channels configured");
			}
			// Example: 129 channels is an error and 128 passes, since indices 0 to 127 fit in the
			// byte.
			if (channels.size() > MAX_WIRE_INDEX + 1) {
				errors.add(String.format("%d channels, at most %d can be addressed", channels.size(), MAX_WIRE_INDEX + 1));
			}
			for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
				validateChannel(channelIndex, channels.get(channelIndex), errors, warnings);
			}
		}

		// Only errors go into the summary; warnings are at most logged and are then dropped.
		final VlxConfigValidationSummary summary = new VlxConfigValidationSummary(errors);
		if (logFindings) {
			errors.forEach(error -> logger.warn("VLX configuration error: {}", error));
			warnings.forEach(warning -> logger.info("VLX configuration warning: {}", warning));
		}
		return summary;
	}

	private static void validateDevice(VlConfig config, List<String> errors) {
		final VlDevice device = config.getDevice();
		if (device == null) {
			errors.add("no device");
			return;
		}
		if (device.getSerialNumber() == null || device.getSerialNumber().isBlank()) {
			errors.add("device has no serial number");
		}
		// The configured-channel comparison runs only for a positive count, so a count of 0 yields
		// one error, not two.
		if (device.getChannelCount() < 1) {
			errors.add(String.format("device channel count %d is below one", device.getChannelCount()));
		} else if (config.getChannels().size() > device.getChannelCount()) {
			errors.add(String.format("%d channels configured but the device has %d",
					config.getChannels().size(), device.getChannelCount()));
		}
	}

	private static void validateChannel(int channelIndex, VlChannelWrapper channel, List<String> errors,
			List<String> warnings) {
		final String name = channel.getDsp().getName();
		if (name == null || name.isBlank()) {
			warnings.add(String.format("channel %d has no dsp name", channelIndex));
		}
		final List<AbstractVlMonitoringEntry<?>> entries = channel.getDsp().getMonitoringEntries();
		if (entries.size() > MAX_WIRE_INDEX + 1) {
			errors.add(String.format("channel %d has %d monitoring entries, at most %d can be addressed",
					channelIndex, entries.size(), MAX_WIRE_INDEX + 1));
		}
		for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
			// The position text, such as "channel 2 entry 5", prefixes every finding for the
			// entry.
			validateEntry(String.format("channel %d entry %d", channelIndex, entryIndex), entries.get(entryIndex),
					errors, warnings);
		}
	}

	private static void validateEntry(String position, AbstractVlMonitoringEntry<?> entry, List<String> errors,
			List<String> warnings) {
		if (entry.getName() == null || entry.getName().isBlank()) {
			warnings.add(position + " names no characteristic, no values are requested for it");
		}
		if (entry.getCustomName() == null || entry.getCustomName().isBlank()) {
			warnings.add(position + " has no custom name");
		}
		// A null unit draws no warning; only a unit that is given but not parsed by
		// VlEntityConverter.parseUnit does.
		if (entry.getUnit() != null && VlEntityConverter.parseUnit(entry.getUnit()).isEmpty()) {
			warnings.add(position + " has the unknown unit " + entry.getUnit());
		}
		// Limits are read as Number and compared as double, whatever the boxed type.
		final Number warning = entry.getWarningLimit();
		final Number alarm = entry.getAlarmLimit();
		if (warning != null && !Double.isFinite(warning.doubleValue())) {
			errors.add(position + " warning limit is not a finite number");
		}
		if (alarm != null && !Double.isFinite(alarm.doubleValue())) {
			errors.add(position + " alarm limit is not a finite number");
		}
		// This also runs when a limit is not finite: a NaN compares false and adds no ordering
		// error, while an infinite warning limit above a finite alarm adds one. Equal limits pass.
		if (warning != null && alarm != null && warning.doubleValue() > alarm.doubleValue()) {
			errors.add(String.format("%s warning limit %s is above the alarm limit %s", position, warning, alarm));
		}
	}
}
