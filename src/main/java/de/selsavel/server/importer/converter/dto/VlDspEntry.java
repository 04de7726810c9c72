package de.selsavel.server.importer.converter.dto;

import java.util.Collections;
import java.util.List;

/**
 * Signal processing of one VLX channel: its name and its monitoring entries in device order.
 */
public class VlDspEntry {

	private final String name;

	private final List<AbstractVlMonitoringEntry<?>> monitoringEntries;

	/**
	 * The list is wrapped, not copied, so the caller must not change it afterwards. An empty list
	 * gives a channel without characteristics.
	 */
	public VlDspEntry(String name, List<AbstractVlMonitoringEntry<?>> monitoringEntries) {
		this.name = name;
		this.monitoringEntries = Collections.unmodifiableList(monitoringEntries);
	}

	/**
	 * May be null when the configuration names no signal processing.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Read-only; the index of an entry is the characteristic index the device uses.
	 */
	public List<AbstractVlMonitoringEntry<?>> getMonitoringEntries() {
		return monitoringEntries;
	}
}
