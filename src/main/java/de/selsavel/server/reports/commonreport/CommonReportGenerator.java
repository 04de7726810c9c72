/*
 * Renders project reports from a template as PDF and HTML, stores the PDF, announces it with a
 * project event and mails the HTML as the body with the PDF attached. Each public entry point
 * builds its own template parameter map and then hands it to the shared private createReport. The
 * standard report fills its table with one asset summary per project asset over a time window
 * ending now. The ad hoc report fills its table with one row per configuration error. Templates
 * and mail settings are taken from the ReportingService once, at construction.
 */
package de.selsavel.server.reports.commonreport;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.connect.event.ConfigurationErrorMessage;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ReportDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.ReportEntity;
import de.selsavel.server.data.mass.jpa.repositories.CustomerProjectRepository;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.events.Events;
import de.selsavel.server.reports.AbstractReportGenerator;
import de.selsavel.server.reports.ReportFormat;
import de.selsavel.server.reports.ReportInterval;
import de.selsavel.server.reports.ReportTemplate;
import de.selsavel.server.reports.ReportingService;
import de.selsavel.server.reports.commonreport.utils.MailConfig;
import de.selsavel.server.reports.events.ReportCreatedMessage;
import de.selsavel.server.tools.mail.MailClient;
import de.selsavel.server.tools.mail.MailContent;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The bean is prototype-scoped, so each injection gets a new instance, and it is only registered
 * when the BIRT PlatformConfig class is on the classpath.
 */
@Service
@Scope("prototype")
@ConditionalOnClass(name = "org.eclipse.birt.core.framework.PlatformConfig")
public class CommonReportGenerator extends AbstractReportGenerator {

	private final Logger logger = LoggerFactory.getLogger(CommonReportGenerator.class);

	private final Locale	locale;
	private final UiTranslator	translator;
	/**
	 * Used for every date shown inside the report (creation date and measurement period), as
	 * day.month.year hour:minute:second.
	 */
	private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	private final ReportTemplate		reportTemplate;
	private final ReportTemplate		adhocReportTemplate;
	private final MailConfig			mailConfig;
	private final ReportingService		reportingService;
	private final CustomerProjectRepository	projectRepository;

	/**
	 * Templates and mail config are read once here and kept for the life of this instance, so
	 * later changes in the ReportingService are not seen by it.
	 */
	@Autowired
	public CommonReportGenerator(ReportingService reportingService, CustomerProjectRepository projectRepository) {
	    this.locale							= Locale.GERMAN;
	    this.translator						= new UiTranslator(locale);
	    this.projectRepository				= projectRepository;
	    this.reportingService				= reportingService;
	    this.reportTemplate					= reportingService.getStandardTemplate();
	    this.adhocReportTemplate			= reportingService.getAdHocTemplate();
	    this.mailConfig							= reportingService.getConfig();
	}

	/**
	 * The asset list and the interval window are resolved before rendering, and the report is
	 * marked as non-adhoc for the mail subject.
	 */
	public void createStandardReport(EntityId<CustomerProject> projectId, String reportName, ReportInterval interval, Set<String> receivers, Set<String> ccReceivers) {
	    List<AssetEntity> assets = reportingService.getAssetList(projectId);
		Map<String, Object> parameterMap = buildParameterMapStandard(projectId, assets, reportName, interval, receivers, ccReceivers);
		createReport(projectId, reportTemplate, reportName, parameterMap, receivers, ccReceivers, false);
	}

	public void createAdhocReport(EntityId<CustomerProject> projectId, String reportName, Set<ConfigurationErrorMessage> errors, Set<String> receivers, Set<String> ccReceivers) {
		// The "Adhoc-Report: " prefix only reaches the name printed inside the document; the
		// stored report name stays plain, and the mail subject adds its own prefix.
		Map<String, Object> parameterMap = buildParameterMapAdhoc(projectId, "Adhoc-Report: " + reportName, errors, receivers, ccReceivers);
		createReport(projectId, adhocReportTemplate, reportName, parameterMap, receivers, ccReceivers, true);
	}

	/**
	 * Order is render both formats, check the PDF, persist it, publish the event, then check the
	 * HTML and send the mail. A missing HTML output therefore still leaves a stored PDF and a
	 * published event, but no mail is sent. An unknown project id throws IllegalArgumentException
	 * before anything is rendered.
	 */
	private void createReport(EntityId<CustomerProject> projectId, ReportTemplate reportType, String reportName,
	        Map<String, Object> parameterMap, Set<String> receivers, Set<String> ccReceivers, boolean isAdhoc) {
	    Objects.requireNonNull(projectId);
	    var project = projectRepository.findById(projectId.getId())
	            .orElseThrow(IllegalArgumentException::new);
		// Declared outside the try so the finally block can close it; it stays null when rendering
		// or the checks fail, and closing is then skipped.
		ReportDAO reportDao = null;
		try {
			ReportEntity createdPDFReport = null;
			long startTime = System.currentTimeMillis();
			//report generation
			Map<ReportFormat, byte[]> reports = createReport(reportType, Set.of(ReportFormat.PDF, ReportFormat.HTML), parameterMap);
			if(!reports.containsKey(ReportFormat.PDF)) {
				throw new IllegalStateException("PDF report was not created!");
			}
			byte[] pdfData = reports.get(ReportFormat.PDF);
			// A missing map entry and an empty byte array are both treated as a failed render.
			if(pdfData == null || pdfData.length == 0) {
				throw new IllegalStateException("PDF report was not created!");
			}
			//Save in database
			reportDao = new ReportDAO(project.getRealm());
			createdPDFReport = reportDao.persistReport(project, reportName, reportType.getUrl(), null, null, ReportFormat.PDF.getUrl(), receivers, ccReceivers, pdfData);
			// The ReportCreatedMessage is only published when persisting returned an entity.
			if(!Objects.isNull(createdPDFReport)) {
				Events.getInstance().publishProjectEvent(project.getId(), new ReportCreatedMessage(createdPDFReport.getId()));
			}
			//Create e-mail content
			if(!reports.containsKey(ReportFormat.HTML)) {
				throw new IllegalStateException("HTML report was not created!");
			}
			byte[] htmlData = reports.get(ReportFormat.HTML);
			if(htmlData == null || htmlData.length == 0) {
				throw new IllegalStateException("HTML report was not created!");
			}
			// The HTML bytes are decoded with the platform default charset.
			String htmlText = new String(htmlData);
			String subject = String.format("%s: %s", isAdhoc ? "Adhoc-Report" : "Report", reportName);
			OffsetDateTime now = OffsetDateTime.now();
			// This pattern is separate from dtf and gives a sortable year-first timestamp for the
			// attachment file name.
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss");
			String creationDateTime = fmt.format(now);
			MailContent content = new MailContent(subject, htmlText, pdfData, "Report_" + creationDateTime + ".pdf");
			sendMail(content, receivers, ccReceivers);
			String.format("%.2f", (System.currentTimeMillis() - startTime)/1000.0);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if(reportDao != null) {
				reportDao.close();
			}
		}
	}

	/**
	 * A new MailClient is built from the stored config on every call. Recipients are joined with
	 * ", ", and a null or empty cc set becomes an empty string. A MessagingException is only
	 * logged, so report creation does not fail when mailing fails.
	 */
	public void sendMail(MailContent content, Set<String> receivers, Set<String> ccReceivers) {
		MailClient mailClient = new MailClient(mailConfig.getSender_server_address(), mailConfig.getSender_server_port(), mailConfig.getSender_mail_address(), mailConfig.getSender_mail_name(), mailConfig.getSender_mail_pass());
		String receiversAsSingleString = String.join(", ", receivers);
		String ccReceiversAsSingleString;
		if(ccReceivers == null || ccReceivers.isEmpty()) {
			ccReceiversAsSingleString = "";
		} else {
			ccReceiversAsSingleString = String.join(", ", ccReceivers);
		}
		try {
			mailClient.sendSingleMail(receiversAsSingleString, ccReceiversAsSingleString, content);
		} catch (MessagingException e) {
			logger.error("Could not send report!", e);
		}
	}

	/*
	 * Build parameter map
	 */

	private Map<String, Object> buildParameterMapStandard(EntityId<CustomerProject> projectId, List<AssetEntity> assets, String reportName, ReportInterval interval, Set<String> receivers, Set<String> ccReceivers) {
		Map<String, Object> parameterMap = new HashMap<>();
		OffsetDateTime now = OffsetDateTime.now();
		// Both the interval start and the period end come from the same now, so the measurement
		// period text and each asset summary cover the same window.
		OffsetDateTime intervalStart = calculateIntervalStart(interval, now);
		//General Information
		parameterMap.putAll(buildGeneralInformationParameterMap(projectId, reportName, now, receivers, ccReceivers));
		//Specific content
		parameterMap.put("interval", interval.getName(translator));
		parameterMap.put("measurementperiod", dtf.format(intervalStart) + " - " + dtf.format(now));
		// One summary per asset, built by the ReportingService for the window, in the order of the
		// asset list.
		parameterMap.put("table", assets.stream()
				.map(ae -> reportingService.buildDTOfromAsset(projectId, EntityId.of(ae), intervalStart, now))
				.collect(Collectors.toList()));
		return parameterMap;
	}

	private Map<String, Object> buildParameterMapAdhoc(EntityId<CustomerProject> projectId, String reportName, Set<ConfigurationErrorMessage> errors, Set<String> receivers, Set<String> ccReceivers) {
		// Ad hoc maps carry only the general keys plus the table, with no interval or
		// measurementperiod entries.
		Map<String, Object> parameterMap = new HashMap<>(buildGeneralInformationParameterMap(projectId, reportName, OffsetDateTime.now(), receivers, ccReceivers));
		// The rows follow the iteration order of the error set.
		parameterMap.put("table", errors.stream()
				.map(err -> buildDTOfromError(projectId, err))
				.collect(Collectors.toList()));
		return parameterMap;
	}

	/**
	 * Unlike createReport, an unknown project does not throw here; its name falls back to "n/a".
	 */
	private Map<String, Object> buildGeneralInformationParameterMap(EntityId<CustomerProject> projectId, String reportName, OffsetDateTime creationDateTime, Set<String> receivers, Set<String> ccReceivers) {
		Map<String, Object> parameterMap = new HashMap<>();
	    Objects.requireNonNull(projectId);
	    String projectName = projectRepository.findById(projectId.getId())
	            .map(CustomerProject::getName)
	            .orElse("n/a");
		parameterMap.put("locale", locale);
		parameterMap.put("reportName", reportName);
		parameterMap.put("project", projectName);
		parameterMap.put("creationDate", dtf.format(creationDateTime));
		parameterMap.put("sender", mailConfig.getSender_mail_address());
		// The receivers set must not be null, because String.join throws on a null collection.
		parameterMap.put("recipients", String.join(", ", receivers));
		// The ccRecipients key is always present and holds null when there are no cc addresses.
		if(ccReceivers != null && !ccReceivers.isEmpty()) {
			parameterMap.put("ccRecipients", String.join(", ", ccReceivers));
		} else {
			parameterMap.put("ccRecipients", null);
		}
		return parameterMap;
	}

	/**
	 * Each error triggers its own project lookup and opens its own realm AttributeDAO, which the
	 * finally block closes even when the tool lookup throws.
	 */
	private CommonReportErrorAggregate buildDTOfromError(EntityId<CustomerProject> projectId, ConfigurationErrorMessage error) {
	    Objects.requireNonNull(projectId);
	    var project = projectRepository.findById(projectId.getId())
	            .orElseThrow(IllegalArgumentException::new);
		String errorMessage = error.getError().getMessage();
		// Error timestamps use a year-first pattern, unlike the dtf format used elsewhere in the
		// report.
		String date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(error.getDate());
		String toolId = error.getToolId();
		AttributeDAO attributeDao = new AttributeDAO(project.getRealm());
		try {
			VLXConnectorService vlxConnectorService = EntityServiceFactory.create(VLXConnectorService.class, (AbstractRealmDAO) attributeDao);
			String vlxName = vlxConnectorService.getToolDisplayString(toolId, project);
			return new CommonReportErrorAggregate(vlxName, date, errorMessage);
		} finally {
			attributeDao.close();
		}
	}

	/**
	 * Goes back one unit of the interval from the end; for example, DAILY with an end of 10:00
	 * gives 10:00 on the previous day. MONTHLY uses minusMonths, which clamps the day-of-month to
	 * the last valid day of the shorter month.
	 */
	private OffsetDateTime calculateIntervalStart(ReportInterval interval, OffsetDateTime intervalEnd) {
		switch (interval) {
		case HOURLY:
			return intervalEnd.minusHours(1);
		case DAILY:
			return intervalEnd.minusDays(1);
		case WEEKLY:
			return intervalEnd.minusWeeks(1);
		case MONTHLY:
			return intervalEnd.minusMonths(1);
		default:
			return null;
		}
	}
}
