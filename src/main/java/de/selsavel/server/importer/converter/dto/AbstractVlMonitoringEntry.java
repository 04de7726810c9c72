package de.selsavel.server.importer.converter.dto;

/**
 * A monitoring entry of a VLX channel: one characteristic value the device computes, with the
 * warning and alarm limits the device checks it against.
 *
 * @param <T> number type of the limits
 */
public abstract class AbstractVlMonitoringEntry<T extends Number> {

	/**
	 * Immutable once built; subclasses only fix the number type of the limits.
	 */
	private final String name;

	private final String customName;

	private final String unit;

	private final T warningLimit;

	private final T alarmLimit;

	/**
	 * Every argument may be null. An entry built from a null JSON element has all fields null.
	 */
	protected AbstractVlMonitoringEntry(String name, String customName, String unit, T warningLimit, T alarmLimit) {
		this.name = name;
		this.customName = customName;
		this.unit = unit;
		this.warningLimit = warningLimit;
		this.alarmLimit = alarmLimit;
	}

	/**
	 * What is computed, e.g. "rms"; null or blank when the entry names no characteristic.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The label the user gave the entry on the device; may be null.
	 */
	public String getCustomName() {
		return customName;
	}

	/**
	 * The unit as written in the configuration (a {@code PropertyUnit} name or formula); may be null.
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * May be null when no warning limit is configured.
	 */
	public T getWarningLimit() {
		return warningLimit;
	}

	/**
	 * May be null when no alarm limit is configured.
	 */
	public T getAlarmLimit() {
		return alarmLimit;
	}
}
