/*
 * Read-only view of a ReportEntity. The constructor copies its date, name, filter set and receiver
 * set, and resolves its data source, template and format URLs to enum constants once. The entity
 * itself stays available through getEntity.
 */
package de.selsavel.server.reports;

import de.selsavel.server.data.mass.jpa.entities.ReportEntity;

import java.time.ZonedDateTime;
import java.util.Set;

public class ReportBean {

	private final ReportEntity	report;

	private final ZonedDateTime	date;
	private final String		name;
	private final ReportFormat	format;
	private final ReportTemplate	template;
	private final ReportDataSource	dataSource;
	private final Set<String>		filter;
	private final Set<String>		receiverSet;

	public ReportBean(ReportEntity report) {

		this.report = report;
		this.date = report.getDate();
		this.name = report.getName();
		// An unmatched or null URL gives null rather than an exception, so callers of
		// getDataSource, getTemplate and getFormat must handle null.
		this.dataSource = ReportDataSource.fromUrl(report.getDataSourceUrl()).orElse(null);
		this.filter = report.getFilterSet();
		this.template = ReportTemplate.fromUrl(report.getTemplateUrl()).orElse(null);
		this.format = ReportFormat.fromUrl(report.getReportFormatUrl()).orElse(null);
		this.receiverSet = report.getReceivers();
	}

	public ReportEntity getEntity() {
		return report;
	}

	public ZonedDateTime getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public ReportDataSource getDataSource() {
		return dataSource;
	}

	public Set<String> getFilterSet() {
		return filter;
	}

	public ReportTemplate getTemplate() {
		return template;
	}

	public ReportFormat getFormat() {
		return format;
	}

	public Set<String> getReceiverSet() {
		return receiverSet;
	}
}
