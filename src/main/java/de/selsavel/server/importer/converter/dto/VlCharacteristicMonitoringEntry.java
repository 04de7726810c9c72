package de.selsavel.server.importer.converter.dto;

/**
 * Monitoring entry whose limits are single-precision values, the precision in which the device
 * reports its characteristic values.
 */
public class VlCharacteristicMonitoringEntry extends AbstractVlMonitoringEntry<Float> {

	/**
	 * VlEntityConverter widens these Float limits to double when it builds KPI ranges.
	 */
	public VlCharacteristicMonitoringEntry(String name, String customName, String unit, Float warningLimit,
			Float alarmLimit) {
		super(name, customName, unit, warningLimit, alarmLimit);
	}
}
