package de.selsavel.server.reports;

import com.google.gson.JsonSyntaxException;

import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.DateTools;

/**
 * Settings for a scheduled report. sendingTime is held in UTC: setSendingTime converts from client
 * time, and getSendingTimeClientZone converts back.
 */
public class ReportSettingsBean {
	private String reportName;
	private LocalDate startDate;
	private LocalDate endDate;
	private ReportInterval interval;
	private Set<DayOfWeek> selectedDays;
	private MonthlyInterval selectedMonthlyInterval;
	private LocalTime sendingTime;
	private static String senderMail;
	private Set<String> receiverSet = new HashSet<>();
	private Set<String> ccSet = new HashSet<>();
	private static Logger logger = LoggerFactory.getLogger(ReportSettingsBean.class);

	static {
		// Read once per class load and shared by every instance. A missing file, empty content or
		// invalid JSON leaves "". Valid JSON without the sender_mail_address key leaves null
		// instead.
		String cfgPath = "mailconfig.json";
		String confString = null;
		try {
			confString = FileTools.loadConfigString(cfgPath);
		} catch (IOException e) {
			logger.info("no mail config found: {}", cfgPath);
		}

		if (confString != null && !confString.isEmpty()) {
			MailConfig mailConfig = null;
			try {
				mailConfig = FileTools.gson().fromJson(confString, MailConfig.class);
			} catch (JsonSyntaxException ex) {
				logger.warn("invalid mail config string", ex);
			}

			if (mailConfig != null) {
				senderMail = mailConfig.sender_mail_address;
			}else{
				senderMail = "";
			}
		}else{
			senderMail = "";
		}
	}

	/**
	 * Gson target; the field name must equal the JSON key.
	 */
	private class MailConfig {

		private String sender_mail_address = null;
	}

	public ReportSettingsBean() {

	}

	/**
	 * Constructor with given Cc set
	 * @param reportName	name of report
	 * @param startDate		first day of report
	 * @param endDate		last day of report
	 * @param intervalUrl	URL of intervall
	 * @param selectedDays	selected days fo interval
	 * @param selectedMonthlyIntervalUrl	monthly intervall first or mid ot month
	 * @param sendingTime	time to send the report
	 * @param receiverSet	set for to-receiveres of report
	 * @param ccSet		set for cc-receivers of report
	 */
	public ReportSettingsBean(String reportName, LocalDate startDate, LocalDate endDate, String intervalUrl, Set<DayOfWeek> selectedDays, String selectedMonthlyIntervalUrl, LocalTime sendingTime, Set<String> receiverSet,
			Set<String> ccSet) {
		// Field defaults are replaced below by the arguments, so receiverSet and ccSet may end up
		// null.
		this();
		this.reportName = reportName;
		this.startDate = startDate;
		this.endDate = endDate;
		// An unknown or null interval URL becomes DAILY, and an unknown monthly URL becomes FIRST.
		interval = ReportInterval.fromUrl(intervalUrl).orElse(ReportInterval.DAILY);
		this.selectedDays = selectedDays;
		selectedMonthlyInterval = MonthlyInterval.fromUrl(selectedMonthlyIntervalUrl).orElse(MonthlyInterval.FIRST);
		// Stored without conversion, so callers pass a UTC time here. setSendingTime, by contrast,
		// expects client time.
		this.sendingTime = sendingTime;
		this.receiverSet = receiverSet;
		this.ccSet = ccSet;
	}

	/**
	 * Constructor without given Cc set
	 * @param reportName	name of report
	 * @param startDate		first day of report
	 * @param endDate		last day of report
	 * @param intervalUrl	URL of intervall
	 * @param selectedDays	selected days fo interval
	 * @param selectedMonthlyIntervalUrl	monthly intervall first or mid ot month
	 * @param sendingTime	time to send the report
	 * @param receiverSet	set for to-receiveres of report
	 */
	public ReportSettingsBean(String reportName, LocalDate startDate, LocalDate endDate, String intervalUrl, Set<DayOfWeek> selectedDays, String selectedMonthlyIntervalUrl, LocalTime sendingTime, Set<String> receiverSet) {
		this();
		this.reportName = reportName;
		this.startDate = startDate;
		this.endDate = endDate;
		interval = ReportInterval.fromUrl(intervalUrl).orElse(ReportInterval.DAILY);
		this.selectedDays = selectedDays;
		selectedMonthlyInterval = MonthlyInterval.fromUrl(selectedMonthlyIntervalUrl).orElse(MonthlyInterval.FIRST);
		this.sendingTime = sendingTime;
		this.receiverSet = receiverSet;
		// This constructor leaves ccSet null rather than empty, so getCcSet callers must handle
		// null.
		ccSet = null;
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

	public ReportInterval getInterval() {
		return interval;
	}

	public void setInterval(ReportInterval interval) {
		this.interval = interval;
	}

	public Set<DayOfWeek> getSelectedDays() {
		return selectedDays;
	}

	public void setSelectedDays(Set<DayOfWeek> selectedDays) {
		this.selectedDays = selectedDays;
	}

	public MonthlyInterval getSelectedMonthlyInterval() {
		return selectedMonthlyInterval;
	}

	public void setSelectedMonthlyInterval(MonthlyInterval selectedMonthlyInterval) {
		this.selectedMonthlyInterval = selectedMonthlyInterval;
	}

	/**
	 * When no time is set, falls back to the current time in the client zone.
	 */
	public LocalTime getSendingTimeClientZone() {
		return sendingTime != null ? DateTools.utcLocalTimeToClientTime(sendingTime) : LocalTime.now(DateTools.getClientTimeZone());
	}

	/**
	 * Returns the stored UTC value. When unset, falls back to the current time in the JVM default
	 * zone.
	 */
	public LocalTime getSendingTime() {
		return sendingTime != null ? sendingTime : LocalTime.now();
	}

	/**
	 * The argument is read as client-zone time and stored as UTC.
	 */
	public void setSendingTime(LocalTime time) {
		this.sendingTime = DateTools.clientTimeToUtcLocalTime(time);
	}

	public String getSenderMail() {
		return senderMail;
	}

	public void setSenderMail(String senderMail) {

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

	@Override
	public String toString() {
		return "ReportSettingsBean{" + "reportName='" + reportName + '\'' + ", startDate=" + startDate + ", endDate=" + endDate + ", interval=" + interval + ", selectedDays=" + selectedDays + ", selectedMonthlyInterval=" + selectedMonthlyInterval + ", sendingTime=" + sendingTime + ", senderMail='" + senderMail + '\'' + ", receiverSet=" + receiverSet + ", ccReceiverSet=" + ccSet + '}';
	}

}
