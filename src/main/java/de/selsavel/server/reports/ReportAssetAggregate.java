/*
 * Immutable pair of a location and a PriorityClass state, the type returned by
 * ReportingService.buildDTOfromAsset.
 */
package de.selsavel.server.reports;

import de.selsavel.server.types.PriorityClass;

public class ReportAssetAggregate {

	private final String			location;
	private final PriorityClass		state;

	public ReportAssetAggregate(String location, PriorityClass state) {

		this.location = location;
		this.state = state;
	}

	public String getLocation() {
		return location;
	}

	public PriorityClass getState() {
		return state;
	}
}
