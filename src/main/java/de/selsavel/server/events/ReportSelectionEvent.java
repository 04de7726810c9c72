/*
 * Event-bus message carrying a report entity that may be null.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.ReportEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

import java.util.Optional;

public class ReportSelectionEvent extends SelsavelServerMessage {
	private final ReportEntity report;

	public ReportSelectionEvent(ReportEntity report) {
		this.report = report;
	}

	/**
	 * Wraps the stored reference on each call, so a null report becomes Optional.empty().
	 */
	public Optional<ReportEntity> getReport() {
		return Optional.ofNullable(report);
	}
}
