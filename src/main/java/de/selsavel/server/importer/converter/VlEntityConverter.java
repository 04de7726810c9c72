package de.selsavel.server.importer.converter;

import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.importer.converter.dto.AbstractVlMonitoringEntry;
import de.selsavel.server.importer.converter.dto.VlChannelWrapper;
import de.selsavel.server.importer.converter.dto.VlConfig;
import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.type.PropertyUnit;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Maps the positions of a VLX configuration (channel index, monitoring entry index) to the
 * project's entities: the URLs of the channel and characteristic assets, the key of the KPI an
 * entry feeds and the KPI ranges built from its limits.
 * <p>
 * URLs depend on the tool id and the indices only, so a characteristic keeps its asset when the
 * entry at its position changes. A KPI key adds the entry's characteristic name, so an entry that
 * computes something else at the same position feeds another KPI:
 * <ul>
 * <li>channel: {@code <toolId>/channel/<channel>}</li>
 * <li>characteristic: {@code <toolId>/channel/<channel>/characteristic/<entry>}</li>
 * <li>KPI key: {@code <characteristic url>/<entry name>}</li>
 * </ul>
 */
public class VlEntityConverter {

	private final VlConfig vlConfig;

	/**
	 * Converts the wrapper once. Later DTO changes are not seen, apart from the version.
	 */
	public VlEntityConverter(VlConfigWrapper configWrapper) {
		this(VlConfigConverter.convertToObjectBasedConfig(configWrapper));
	}

	public VlEntityConverter(VlConfig vlConfig) {
		this.vlConfig = Objects.requireNonNull(vlConfig);
	}

	public VlConfig getVlConfig() {
		return vlConfig;
	}

	public static String getChannelAssetUrl(String toolId, int channelIndex) {
		// Static, since a channel URL needs no configuration. For example, tool "t1" and channel 2
		// give "t1/channel/2".
		Objects.requireNonNull(toolId);
		return String.format("%s/channel/%d", toolId, channelIndex);
	}

	/**
	 * The URL is built for any indices, also those outside this configuration.
	 */
	public String getCharacteristicAssetUrl(String toolId, int channelIndex, int characteristicIndex) {
		// For example, tool "t1", channel 2 and characteristic 0 give
		// "t1/channel/2/characteristic/0".
		return String.format("%s/characteristic/%d", getChannelAssetUrl(toolId, channelIndex), characteristicIndex);
	}

	/**
	 * Empty when the configuration has no entry at these indices or the entry names no
	 * characteristic; such entries feed no KPI.
	 */
	public Optional<String> getKpiKey(String toolId, int channelIndex, int characteristicIndex) {
		// A null name ends as empty. The name is trimmed, so " rms " gives
		// "t1/channel/2/characteristic/0/rms".
		return getEntry(channelIndex, characteristicIndex)
				.map(AbstractVlMonitoringEntry::getName)
				.map(String::trim)
				.filter(name -> !name.isEmpty())
				.map(name -> getCharacteristicAssetUrl(toolId, channelIndex, characteristicIndex) + "/" + name);
	}

	public Optional<AbstractVlMonitoringEntry<?>> getEntry(int channelIndex, int characteristicIndex) {
		final List<VlChannelWrapper> channels = vlConfig.getChannels();
		// Indices out of range, including negative ones, give empty instead of throwing.
		if (channelIndex < 0 || channelIndex >= channels.size()) {
			return Optional.empty();
		}
		final List<AbstractVlMonitoringEntry<?>> entries = channels.get(channelIndex).getDsp().getMonitoringEntries();
		if (characteristicIndex < 0 || characteristicIndex >= entries.size()) {
			return Optional.empty();
		}
		return Optional.of(entries.get(characteristicIndex));
	}

	/**
	 * The dsp name of the channel, or "Channel &lt;index&gt;" when it has none.
	 */
	public String getChannelName(int channelIndex) {
		// An index outside the configuration still gets a generated name.
		if (channelIndex >= 0 && channelIndex < vlConfig.getChannels().size()) {
			final String name = vlConfig.getChannels().get(channelIndex).getDsp().getName();
			if (name != null && !name.isBlank()) {
				return name;
			}
		}
		return "Channel " + channelIndex;
	}

	/**
	 * The custom name of the entry, else its characteristic name, else "Characteristic
	 * &lt;index&gt;".
	 */
	public String getCharacteristicName(int channelIndex, int characteristicIndex) {
		final Optional<AbstractVlMonitoringEntry<?>> optEntry = getEntry(channelIndex, characteristicIndex);
		// Null and blank names both fall through. For example, custom name " " and name "rms" give
		// "rms".
		return optEntry.map(AbstractVlMonitoringEntry::getCustomName).filter(name -> !name.isBlank())
				.or(() -> optEntry.map(AbstractVlMonitoringEntry::getName).filter(name -> !name.isBlank()))
				.orElse("Characteristic " + characteristicIndex);
	}

	/**
	 * The unit of the entry; empty when there is no entry, it names no unit or an unknown one.
	 */
	public Optional<PropertyUnit> getUnit(int channelIndex, int characteristicIndex) {
		return getEntry(channelIndex, characteristicIndex).flatMap(entry -> parseUnit(entry.getUnit()));
	}

	/**
	 * Reads a unit given by its {@link PropertyUnit} constant name or its formula (e.g. "mm/s"),
	 * ignoring case.
	 */
	public static Optional<PropertyUnit> parseUnit(String unit) {
		if (unit == null || unit.isBlank()) {
			return Optional.empty();
		}
		final String text = unit.trim();
		// The constant name is matched ignoring case, but a formula must match exactly after
		// trimming. The first constant in declaration order wins.
		return Arrays.stream(PropertyUnit.values())
				.filter(u -> u.name().equalsIgnoreCase(text) || text.equals(u.getFormula()))
				.findFirst();
	}

	/**
	 * Builds the three single-value ranges of the entry's limits, not persisted and without asset:
	 * OK below the warning limit, MILD from the warning to the alarm limit, SEVERE from the alarm
	 * limit up. A missing warning limit takes the alarm limit, a missing alarm limit is positive
	 * infinity; without any entry at these indices the ranges are empty. The ranges carry the KPI
	 * key, or the characteristic URL when the entry has no key.
	 */
	public KpiRangesEntity createKpiRangesEntity(String toolId, int channelIndex, int characteristicIndex,
			CustomerProject project) {
		final KpiRangesEntity rangesEntity = new KpiRangesEntity();
		final Optional<AbstractVlMonitoringEntry<?>> optEntry = getEntry(channelIndex, characteristicIndex);
		if (optEntry.isEmpty()) {
			return rangesEntity;
		}
		final AbstractVlMonitoringEntry<?> entry = optEntry.get();
		// Example: warning 4.5 and alarm 7.1 give OK up to 4.5, MILD from 4.5 to 7.1 and SEVERE
		// from 7.1. Without a warning limit, MILD has zero width at 7.1. Without any limit, OK
		// covers every value.
		final double alarm = entry.getAlarmLimit() != null ? entry.getAlarmLimit().doubleValue() : Double.POSITIVE_INFINITY;
		final double warn = entry.getWarningLimit() != null ? entry.getWarningLimit().doubleValue() : alarm;
		// Falling back to the URL gives the ranges of an unnamed entry an id as well.
		final String kpiId = getKpiKey(toolId, channelIndex, characteristicIndex)
				.orElseGet(() -> getCharacteristicAssetUrl(toolId, channelIndex, characteristicIndex));

		// The limits are widened to double, so a Float limit of 0.1f becomes 0.10000000149011612.
		rangesEntity.addRange(new KpiRangeEntity(project, null, kpiId, KpiRange.KpiRangeSeverity.OK)
				.setLowerLimit(Double.NEGATIVE_INFINITY).setUpperLimit(warn));
		rangesEntity.addRange(new KpiRangeEntity(project, null, kpiId, KpiRange.KpiRangeSeverity.MILD)
				.setLowerLimit(warn).setUpperLimit(alarm));
		rangesEntity.addRange(new KpiRangeEntity(project, null, kpiId, KpiRange.KpiRangeSeverity.SEVERE)
				.setLowerLimit(alarm).setUpperLimit(Double.POSITIVE_INFINITY));
		return rangesEntity;
	}
}
