/*
 * Stores one generated report for a project: its date, name, template, data source and format
 * URLs, the filter strings used, the receiver and copy receiver sets, and the report bytes. The
 * bytes are wrapped in a single BinaryValueEntity tagged "data/report", which is cascaded with the
 * report and read back by getData.
 */
package de.selsavel.server.data.mass.jpa.entities;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class ReportEntity extends AbstractEntity {
	@ManyToOne
	private CustomerProject project;
	private ZonedDateTime date;
	private String name, templateUrl, dataSourceUrl;

	@ElementCollection(fetch = FetchType.LAZY)
	private Set<String> filterSet;

	private String reportFormatUrl;
	@ElementCollection
	private Set<String> receivers, ccReceivers;
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<BinaryValueEntity> reportData;

	public ReportEntity() {
	}

	public ReportEntity(CustomerProject project, ZonedDateTime date, String reportName, String templateUrl,
	                    String dataSourceUrl, Set<String> filterSet,
	                    String reportFormatUrl, Set<String> receivers, Set<String> ccReceivers, byte[] data) {
		// Only the project is checked for null; every other argument, the sets included, is stored
		// as given.
		Objects.requireNonNull(project);
		this.project = project;
		this.date = date;
		name = reportName;
		this.templateUrl = templateUrl;
		this.dataSourceUrl = dataSourceUrl;
		this.filterSet = filterSet;
		this.reportFormatUrl = reportFormatUrl;
		this.receivers = receivers;
		this.ccReceivers = ccReceivers;
		// The list built here is an immutable one-element list, so getData finds the report bytes
		// at index 0.
		reportData = Collections.singletonList(new BinaryValueEntity(data, "data/report"));
	}

	public ZonedDateTime getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public String getDataSourceUrl() {
		return dataSourceUrl;
	}

	public Set<String> getFilterSet() {
		return filterSet;
	}

	public String getReportFormatUrl() {
		return reportFormatUrl;
	}

	public Set<String> getReceivers() {
		return receivers;
	}

	public Set<String> getCcReceivers() {
		return ccReceivers;
	}

	/**
	 * Reads the block values of the first attached binary entity; with no entity attached, as
	 * after the no-argument constructor before loading, the call fails.
	 */
	public byte[] getData() {
		return reportData.get(0).getBlockValues();
	}

	public String getTemplateUrl() {
		return templateUrl;
	}
}
