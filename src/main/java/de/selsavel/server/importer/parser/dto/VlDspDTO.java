package de.selsavel.server.importer.parser.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Signal processing of one VLX channel: a name and the monitoring entries (characteristic values)
 * the device computes for it, in the order the device indexes them.
 */
public class VlDspDTO {

	private String name;

	/**
	 * Gson keeps null elements of the array, so entry j stays at position j and callers must check
	 * each element for null.
	 */
	private List<VlMonitoringEntryDTO> monitoringEntries = new ArrayList<>();

	public String getName() {
		return name;
	}

	/**
	 * Never null; null elements of the JSON array stay in place so positions are kept.
	 */
	public List<VlMonitoringEntryDTO> getMonitoringEntries() {
		return monitoringEntries != null ? monitoringEntries : new ArrayList<>();
	}
}
