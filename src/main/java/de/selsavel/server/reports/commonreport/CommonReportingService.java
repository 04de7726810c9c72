package de.selsavel.server.reports.commonreport;

import com.google.gson.JsonSyntaxException;

import config.AppConfig;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.IDSAggregateKpiDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.mass.jpa.repositories.CustomerProjectRepository;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.reports.ReportAssetAggregate;
import de.selsavel.server.reports.ReportTemplate;
import de.selsavel.server.reports.ReportingService;
import de.selsavel.server.reports.commonreport.utils.MailConfig;
import de.selsavel.server.reports.services.ReportUtilitiesService;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The reporting service of the common reports: which design the standard and the ad-hoc report
 * use, the mail settings, and one table row per monitored asset of a project.
 * <p>
 * Templates: app.properties (or a system property) {@value #STANDARD_TEMPLATE_KEY} and
 * {@value #ADHOC_TEMPLATE_KEY}, each a {@link ReportTemplate} url or constant name; without them
 * IDS and IDS_ADHOC, the designs of the IDS (VLX) tools whose aggregates fill the rows.
 * <p>
 * Mail: {@value #MAIL_CONFIG} from the working folder or the classpath, keys sender_mail_address,
 * sender_mail_pass, sender_mail_name, sender_server_address, sender_server_port (as
 * {@link de.selsavel.server.reports.ReportSettingsBean} reads the sender address).
 * <p>
 * Rows: every asset with a KPI assignment in the project configuration, ordered by id; each row
 * holds the newest assignment's IDS aggregate over the report interval.
 */
@Service
public class CommonReportingService implements ReportingService {

	public static final String STANDARD_TEMPLATE_KEY = "report.template.standard";
	public static final String ADHOC_TEMPLATE_KEY = "report.template.adhoc";
	public static final String MAIL_CONFIG = "mailconfig.json";

	private static final Logger logger = LoggerFactory.getLogger(CommonReportingService.class);
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	private final CustomerProjectRepository projectRepository;

	@Autowired
	public CommonReportingService(CustomerProjectRepository projectRepository) {
		this.projectRepository = projectRepository;
	}

	@Override
	public ReportTemplate getStandardTemplate() {
		return configuredTemplate(STANDARD_TEMPLATE_KEY, ReportTemplate.IDS);
	}

	@Override
	public ReportTemplate getAdHocTemplate() {
		return configuredTemplate(ADHOC_TEMPLATE_KEY, ReportTemplate.IDS_ADHOC);
	}

	/**
	 * Precedence: a blank or missing value gives the fallback, then a url match wins, then a
	 * case-insensitive constant name, so "ids_adhoc" picks IDS_ADHOC.
	 */
	private static ReportTemplate configuredTemplate(String key, ReportTemplate fallback) {
		String value = AppConfig.get().get(key);
		if (value == null || value.isBlank()) {
			return fallback;
		}
		String trimmed = value.trim();
		Optional<ReportTemplate> template = ReportTemplate.fromUrl(trimmed)
				.or(() -> Stream.of(ReportTemplate.values()).filter(t -> t.name().equalsIgnoreCase(trimmed)).findAny());
		if (template.isEmpty()) {
			// The warning shows the untrimmed value as configured.
			logger.warn("unknown report template '{}' under {}, using {}", value, key, fallback);
		}
		return template.orElse(fallback);
	}

	/**
	 * Reads {@value #MAIL_CONFIG} on every call. Without a readable file the sender is
	 * selsavel@localhost on localhost:2525, so mail never leaves the machine by default.
	 */
	@Override
	public MailConfig getConfig() {
		MailSettings settings = null;
		try {
			settings = FileTools.gson().fromJson(FileTools.loadConfigString(MAIL_CONFIG), MailSettings.class);
		} catch (IOException e) {
			logger.warn("no mail config found: {}", MAIL_CONFIG);
		} catch (JsonSyntaxException e) {
			logger.warn("invalid mail config {}", MAIL_CONFIG, e);
		}
		// Gson returns null for empty input, and a read or parse error also leaves settings null;
		// both cases fall back to all defaults.
		if (settings == null) {
			settings = new MailSettings();
		}
		// Each field falls back on its own, and blank strings count as missing, so a file holding
		// only a password keeps the default host and port.
		return new MailConfig(
				orDefault(settings.sender_mail_address, "selsavel@localhost"),
				orDefault(settings.sender_mail_pass, "selsavel"),
				orDefault(settings.sender_mail_name, "Selsavel"),
				orDefault(settings.sender_server_address, "localhost"),
				settings.sender_server_port != null ? settings.sender_server_port : 2525);
	}

	private static String orDefault(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}

	/** Gson target; the field names are the JSON keys. */
	private static final class MailSettings {
		private String sender_mail_address;
		private String sender_mail_pass;
		private String sender_mail_name;
		private String sender_server_address;
		private Integer sender_server_port;
	}

	@Override
	public List<AssetEntity> getAssetList(EntityId<CustomerProject> projectId) {
		CustomerProject project = getProject(projectId);
		ConfigurationSet configSet = project.getProjectConfiguration();
		// A project without a configuration set yields no rows, and the standard report table is
		// then empty.
		if (configSet == null) {
			return List.of();
		}
		// DISTINCT keeps an asset with several assignments to one row; ordering by id happens in
		// memory because the query has no ORDER BY.
		return DAOs.with(KpiDAO.class, project.getRealm(), dao -> dao.getEm()
				.createQuery("SELECT DISTINCT a.asset FROM KpiToAssetAssignmentEntity a WHERE a.configSet=:configSet", AssetEntity.class)
				.setParameter("configSet", configSet)
				.getResultList().stream()
				.sorted(Comparator.comparing(AssetEntity::getId))
				.collect(Collectors.toList()));
	}

	/**
	 * A {@link CommonReportAssetAggregate}: location, state (from the maximum against the latest
	 * ranges), mean and maximum, end of the newest value and the time above the error limit, all
	 * over the interval; values are empty when the asset has no data there.
	 */
	@Override
	public ReportAssetAggregate buildDTOfromAsset(EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId, OffsetDateTime from, OffsetDateTime to) {
		CustomerProject project = getProject(projectId);
		ConfigurationSet configSet = project.getProjectConfiguration();
		return DAOs.with(KpiDAO.class, project.getRealm(), dao -> {
			AssetEntity asset = dao.getById(AssetEntity.class, assetId.getId());
			ReportUtilitiesService utilities = EntityServiceFactory.create(ReportUtilitiesService.class, dao);
			String location = location(utilities, project, asset);
			Optional<KpiToAssetAssignmentEntity> assignment = newestAssignment(dao, configSet, asset);
			// An aggregate of any type other than IDS counts as no data for the interval.
			Optional<IDSAggregateKpiValueSet> aggregate = assignment.flatMap(a -> aggregate(project, configSet, a, from, to));
			if (aggregate.isEmpty()) {
				return new CommonReportAssetAggregate(location, PriorityClass.NA, "", "", "", "");
			}
			IDSAggregateKpiValueSet values = aggregate.get();
			// The state is judged on the interval maximum, not the mean.
			PriorityClass state = severity(utilities, assignment.get(), values.getMaxValue());
			return new CommonReportAssetAggregate(location, state,
					ReportingService.calcTextForDoubles(ReportingService.checkNaNandInfinityDoubles(values.getMeanValue())),
					ReportingService.calcTextForDoubles(ReportingService.checkNaNandInfinityDoubles(values.getMaxValue())),
					values.getEndDateTime() != null ? DATE_FORMAT.format(values.getEndDateTime()) : "",
					formatDuration(values.getDurationError()));
		});
	}

	/**
	 * The state of the asset's newest value (its maximum against the latest ranges); NA without a
	 * value or ranges.
	 */
	@Override
	public PriorityClass calculateAssetSeverity(EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId) {
		CustomerProject project = getProject(projectId);
		ConfigurationSet configSet = project.getProjectConfiguration();
		return DAOs.with(KpiDAO.class, project.getRealm(), dao -> {
			AssetEntity asset = dao.getById(AssetEntity.class, assetId.getId());
			Optional<KpiToAssetAssignmentEntity> assignment = newestAssignment(dao, configSet, asset);
			if (assignment.isEmpty()) {
				return PriorityClass.NA;
			}
			// A second DAO of the same realm is opened inside the first one for the newest value.
			Optional<AbstractAggregateKpiValueSet> newest = DAOs.with(IDSAggregateKpiDAO.class, project.getRealm(),
					aggDao -> aggDao.getNewestValue(assignment.get(), configSet));
			return newest.filter(IDSAggregateKpiValueSet.class::isInstance)
					.map(v -> severity(EntityServiceFactory.create(ReportUtilitiesService.class, dao), assignment.get(),
							((IDSAggregateKpiValueSet) v).getMaxValue()))
					.orElse(PriorityClass.NA);
		});
	}

	private CustomerProject getProject(EntityId<CustomerProject> projectId) {
		Objects.requireNonNull(projectId);
		return projectRepository.findById(projectId.getId())
				.orElseThrow(() -> new IllegalArgumentException("unknown project " + projectId));
	}

	private static Optional<KpiToAssetAssignmentEntity> newestAssignment(KpiDAO dao, ConfigurationSet configSet, AssetEntity asset) {
		if (configSet == null || asset == null) {
			return Optional.empty();
		}
		// The stream is closed by try-with-resources once the first element is taken.
		try (Stream<KpiToAssetAssignmentEntity> assignments = dao.getKpiAssignments(configSet, asset)) {
			return assignments.findFirst();
		}
	}

	private static Optional<IDSAggregateKpiValueSet> aggregate(CustomerProject project, ConfigurationSet configSet,
			KpiToAssetAssignmentEntity assignment, OffsetDateTime from, OffsetDateTime to) {
		// A null from or to is passed on as an empty Optional.
		return DAOs.with(IDSAggregateKpiDAO.class, project.getRealm(), aggDao ->
				aggDao.getAggregatedValueForInterval(assignment, configSet, Optional.ofNullable(from), Optional.ofNullable(to)))
				.filter(IDSAggregateKpiValueSet.class::isInstance)
				.map(IDSAggregateKpiValueSet.class::cast);
	}

	private static PriorityClass severity(ReportUtilitiesService utilities, KpiToAssetAssignmentEntity assignment, double value) {
		Optional<KpiRangesEntity> ranges = assignment.getLatestRanges();
		// A NaN value gives NA rather than a severity class.
		if (ranges.isEmpty() || Double.isNaN(value)) {
			return PriorityClass.NA;
		}
		return utilities.calculateSeverityPriorityClass(value, ranges.get());
	}

	/** The asset's path below its measurement location, or its name where there is none. */
	private static String location(ReportUtilitiesService utilities, CustomerProject project, AssetEntity asset) {
		if (asset == null) {
			return "";
		}
		String location = "";
		try {
			location = utilities.getAssetLocation(asset, project);
		} catch (RuntimeException e) {
			logger.info("no location for asset {}", asset, e);
		}
		return location == null || location.isEmpty() ? asset.getDefaultName() : location;
	}

	/** Milliseconds as h:mm:ss, e.g. 5,430,000 gives 1:30:30. */
	private static String formatDuration(long millis) {
		Duration d = Duration.ofMillis(millis);
		// Hours are not wrapped at 24: 90,000,000 ms gives 25:00:00.
		return String.format("%d:%02d:%02d", d.toHours(), d.toMinutesPart(), d.toSecondsPart());
	}
}
