/*
 * Holds the schedule for periodic report creation in a project: the configuration set to use, a
 * start and end date, an interval URL, chosen weekdays, a monthly interval URL, a sending time and
 * the receiver and copy receiver sets. The sending time is kept as a LocalDateTime on one fixed
 * day; the constructor and setSendingTime attach that day, and getSendingTime strips it again, so
 * only the time of day carries meaning.
 */
package de.selsavel.server.data.mass.jpa.entities;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * contains additional config settings for a report in addition to a {@link ConfigurationSet}
 * to organize a periodical report creation for a given project.
 */
@Entity
public class ReportSettingsEntity extends AbstractEntity {
	@OneToOne
	private CustomerProject project;

	/**
	 * Persist, refresh and merge cascade to the configuration set but remove does not, and being
	 * many-to-one, one set may be shared by several settings.
	 */
	@ManyToOne(cascade = {
			CascadeType.PERSIST,
			CascadeType.REFRESH,
			CascadeType.MERGE
	})
	private ConfigurationSet configSet;

	private String reportName;
	private LocalDate startDate, endDate;
	private String intervalUrl;

	@ElementCollection
	private Set<DayOfWeek> selectedDays;

	private String selectedMonthlyIntervalUrl;
	/**
	 * Only the time-of-day part of this value is meaningful; read it through getSendingTime.
	 */
	private LocalDateTime sendingTime;
	@ElementCollection
	private Set<String> receiverSet, ccSet;

	public ReportSettingsEntity() {
	}

	public ReportSettingsEntity(CustomerProject project, ConfigurationSet configSet, String reportName,
	                            LocalDate startDate, LocalDate endDate, String intervalUrl, Set<DayOfWeek> selectedDays,
	                            String selectedMonthlyIntervalUrl, LocalTime sendingTime, Set<String> receiverSet, Set<String> ccSet) {
		// No argument is checked for null here; the sets are stored as given.
		this.project = project;
		this.configSet = configSet;
		this.reportName = reportName;
		this.startDate = startDate;
		this.endDate = endDate;
		this.intervalUrl = intervalUrl;
		this.selectedDays = selectedDays;
		this.selectedMonthlyIntervalUrl = selectedMonthlyIntervalUrl;
		// Joins the given time to a constant day; a null sendingTime makes LocalDateTime.of throw
		// a NullPointerException.
		this.sendingTime = LocalDateTime.of(LocalDate.of(2021, 5, 1), sendingTime);
		this.receiverSet = receiverSet;
		this.ccSet = ccSet;
	}

	public CustomerProject getProject() {
		return project;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public String getIntervalUrl() {
		return intervalUrl;
	}

	public void setIntervalUrl(String intervalUrl) {
		this.intervalUrl = intervalUrl;
	}

	public Set<DayOfWeek> getSelectedDays() {
		return selectedDays;
	}

	public void setSelectedDays(Set<DayOfWeek> selectedDays) {
		this.selectedDays = selectedDays;
	}

	public String getSelectedMonthlyIntervalUrl() {
		return selectedMonthlyIntervalUrl;
	}

	public void setSelectedMonthlyIntervalUrl(String selectedMonthlyIntervalUrl) {
		this.selectedMonthlyIntervalUrl = selectedMonthlyIntervalUrl;
	}

	/**
	 * Rebuilds the time from hour, minute, second and nano of the stored value, so a stored
	 * 07:30:15 on the fixed day returns 07:30:15; without a stored value this throws.
	 */
	public LocalTime getSendingTime() {
		return LocalTime.of(sendingTime.getHour(), sendingTime.getMinute(), sendingTime.getSecond(),
				sendingTime.getNano());
	}

	public void setSendingTime(LocalTime sendingTime) {
		// Uses the same constant day as the constructor, so values set either way are stored alike
		// and differ only in their time.
		this.sendingTime = LocalDateTime.of(LocalDate.of(2021, 5, 1), sendingTime);
	}

	public Set<String> getReceiverSet() {
		return receiverSet;
	}

	public void setReceiverSet(Set<String> receiverSet) {
		this.receiverSet = receiverSet;
	}

	public Set<String> getCcSet() {
		return ccSet;
	}

	public void setCcSet(Set<String> ccSet) {
		this.ccSet = ccSet;
	}
}
