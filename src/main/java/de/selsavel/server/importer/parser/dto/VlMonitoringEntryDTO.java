package de.selsavel.server.importer.parser.dto;

/**
 * One monitoring entry of a VLX channel: which characteristic value is computed ({@code name},
 * e.g. "rms"), the label the user gave it, its unit (a {@code PropertyUnit} name or formula) and
 * the warning and alarm limits; every field may be absent.
 */
public class VlMonitoringEntryDTO {

	private String name;

	private String customName;

	private String unit;

	/**
	 * Boxed so an absent limit is null, not 0. Values are held at float precision, so 7.1 is not
	 * exactly 7.1.
	 */
	private Float warningLimit;

	private Float alarmLimit;

	public String getName() {
		return name;
	}

	public String getCustomName() {
		return customName;
	}

	public String getUnit() {
		return unit;
	}

	public Float getWarningLimit() {
		return warningLimit;
	}

	public Float getAlarmLimit() {
		return alarmLimit;
	}
}
