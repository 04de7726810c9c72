package de.selsavel.server.reports.commonreport;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.connect.event.CharacteristicsMessage;
import de.selsavel.server.connect.event.ConfigurationErrorMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.ReportDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.ReportSettingsEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.services.CustomerProjectService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.ToolAddedToProjectEvent;
import de.selsavel.server.events.ToolRemovedFromProjectEvent;
import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.reports.MonthlyInterval;
import de.selsavel.server.reports.ReportInterval;
import de.selsavel.server.reports.services.ReportUtilitiesService;
import de.selsavel.server.types.PriorityClass;

import java.io.Closeable;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is intended to trigger the generation of CommonReports.
 * <p>
 * It is important to use the {@link #close()} method to avoid
 * continuous execution in the background.
 * <p>
 */
@Component("commonReportController")
@Scope("prototype")
public class CommonReportController implements Closeable {

  /**
   * Instances are prototypes, so every controller owns its own executor, subscriptions and adhoc
   * counters.
   */
  private final Logger logger = LoggerFactory.getLogger(CommonReportController.class);
  private final ScheduledExecutorService scheduledExecutorService;
  /**
   * At most one pending standard report per project; scheduling again cancels the previous future
   * first.
   */
  private final Map<CustomerProject, ScheduledFuture<?>> scheduledReports = new HashMap<>();

  private final SubscriptionSet subscriptions = new SubscriptionSet();

  private final Map<CustomerProject, Set<ConfigurationErrorMessage>> configurationErrorsToSend = new HashMap<>();
  /**
   * Remembers the last priority class for each characteristic, so an adhoc report fires only when
   * it gets worse, never on the first value.
   */
  private final Map<AssetEntity, PriorityClass> latestPriorityClass = new HashMap<>();

  /**
   * Delay in milliseconds that collects configuration errors into one adhoc report. It is never
   * below 5000 unless the test setter changes it.
   */
  private long timeToWaitForSendingAdhocReports;
  private final long MIN_TIME_TO_WAIT_FOR_SENDING_ADHOC_REPORTS = 5000;

  private final int maxAmountOfAdhocReportsPerHour;
  /**
   * With the default Integer.MAX_VALUE there is in practice no hourly limit.
   */
  private final int DEFAULT_MAX_AMOUNT_OF_ADHOC_REPORTS_PER_HOUR = Integer.MAX_VALUE;
  private int currentAmountOfAdhocReportsInHour;
  private OffsetDateTime firstAdhocReportTimeStamp;
  private boolean isTimerScheduled = false;
  private volatile Timer adhocTimer;
  /**
   * Guards configurationErrorsToSend and the timer flag against the event threads.
   */
  private final ReentrantLock lock = new ReentrantLock();

  private final CommonReportGenerator reportGenerator;

  /**
   * Constructs a {@link CommonReportController}.
   *
   * @param generator the generator which creates the CommonReports.
   */
  @Autowired
  public CommonReportController(CommonReportGenerator generator) {
    this.reportGenerator = generator;
    this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    long tempWaitTime = MIN_TIME_TO_WAIT_FOR_SENDING_ADHOC_REPORTS;

    // Optional override via system property.
    if (System.getProperty("waitForConfErrorsMillis") != null) {
      try {
        tempWaitTime = Long.parseLong(System.getProperty("waitForConfErrorsMillis"));
        if (tempWaitTime < MIN_TIME_TO_WAIT_FOR_SENDING_ADHOC_REPORTS) {
          throw new NumberFormatException(String.format("waitForConfErrorsMillis can't be smaller than %s!",
              MIN_TIME_TO_WAIT_FOR_SENDING_ADHOC_REPORTS));
        }
      } catch (NumberFormatException e) {
        tempWaitTime = MIN_TIME_TO_WAIT_FOR_SENDING_ADHOC_REPORTS;
        logger.warn(e.getMessage());
      }
    }
    this.timeToWaitForSendingAdhocReports = tempWaitTime;

    int tempMaxAmount = DEFAULT_MAX_AMOUNT_OF_ADHOC_REPORTS_PER_HOUR;
    // A value of 0 is accepted and blocks all adhoc reports. A negative or unparsable value falls
    // back to unlimited.
    if (System.getProperty("maxAmountOfAdhocReportsPerHour") != null) {
      try {
        tempMaxAmount = Integer.parseInt(System.getProperty("maxAmountOfAdhocReportsPerHour"));
        if (tempMaxAmount < 0) {
          throw new NumberFormatException("maxAmountOfAdhocReportsPerHour can't be smaller than 0!");
        }
      } catch (NumberFormatException e) {
        tempMaxAmount = DEFAULT_MAX_AMOUNT_OF_ADHOC_REPORTS_PER_HOUR;
        logger.warn(e.getMessage());
      }
    }
    this.maxAmountOfAdhocReportsPerHour = tempMaxAmount;
    this.currentAmountOfAdhocReportsInHour = 0;

    // Subscribe to the events which trigger adhoc reports.
    addAllSubscriptions();
  }

  /**
   * Schedules the creation of a standard report for all projects with a project configuration.
   */
  public void scheduleReportsForAllProjects() {
    // Only projects that have a project configuration get a standard report.
    DAOs.with(CustomerProjectDAO.class, null, dao -> {
      CustomerProjectService service = EntityServiceFactory.create(CustomerProjectService.class, dao);
      return service.streamAllProjects();
    }).filter(project -> project.getProjectConfiguration() != null)
      .forEach(this::scheduleReportForProject);
  }

  /**
   * Schedules the creation of a standard report for the given project.
   *
   * @param project to generate the report for.
   */
  public void scheduleReportForProject(CustomerProject project) {
    ReportCreationTask task = new ReportCreationTask(project);
    // Initialise with the next time the task should be started.
    Optional<LocalDateTime> nextExecution = calculateNextCreationTimeForProjectReport(project);
    // Without settings nothing is scheduled, and an existing future for the project is kept.
    if (nextExecution.isPresent()) {
      synchronized (scheduledReports) {
        // Remove existing report if there is one.
        if (scheduledReports.containsKey(project) && scheduledReports.get(project) != null) {
          scheduledReports.get(project).cancel(false);
          scheduledReports.remove(project);
        }
        // The delay is taken from the system clock, not getClock(), while the target time comes from
        // getClock().
        ScheduledFuture<?> reportTask = scheduledExecutorService.schedule(task,
            LocalDateTime.now().until(nextExecution.get(), ChronoUnit.MILLIS), TimeUnit.MILLISECONDS);

        scheduledReports.put(project, reportTask);
      }
    }
  }

  /**
   * Adds the characteristic value listeners for the tools of all projects.
   */
  protected void addEventListenersForAllProjects() {
    // All projects are included here, even those without a configuration, unlike
    // scheduleReportsForAllProjects.
    DAOs.with(CustomerProjectDAO.class, null, dao -> {
      CustomerProjectService service = EntityServiceFactory.create(CustomerProjectService.class, dao);
      return service.streamAllProjects();
    }).forEach(this::addEventListenerForProject);
  }

  /**
   * Adds all tool IDs of the project to a Event Listener.
   *
   * @param project for which all tool IDs should be listened to.
   */
  protected void addEventListenerForProject(CustomerProject project) {
    // Retrieve the DAO to get all connected tools.
    try (DataAcquisitionAssetDAO dao = new DataAcquisitionAssetDAO(project.getRealm())) {
      // Subscribe for every tool a CharacteristicMessage, with reference to the corresponding project.
      dao.getAllDataAcquisitionAssetEntities()
        .map(AssetEntity::getUrl)
        .forEach(toolId -> subscriptions.add(
          ToolCommunication.subscribeEvent(
            toolId,
            ToolCommunication.CommunicationTopic.CHARACTERISTIC_VALUES,
            (message, meta) -> onNewCharacteristicValue(project, toolId, (CharacteristicsMessage) message)
          )
        ));
    }
  }

  /**
   * Adds following Subscriptions:
   * <li>Subscription to all tools
   * <li>Subscription to ConfigurationErrorMessages
   * <li>Subscription to ToolAddedToProjectEvents
   * <li>Subscription to ToolRemovedFromProjectEvents
   */
  public void addAllSubscriptions() {
    // Listener for triggers of adhoc reports.
    String topic = ConfigurationErrorMessage.generateEventTopic();
    // Configuration errors from anywhere feed the same adhoc batch as worsened severities.
    UUID configErrorEvent = Events.getInstance().subscribeGenericEvent(
      topic, ConfigurationErrorMessage.class, (message, meta) -> createAdhocReport(message)
    );
    SubscriptionSet.Subscription sub =
        new SubscriptionSet.Subscription(topic, configErrorEvent);
    subscriptions.add(sub);

    // Add listener to all existing projects.
    addEventListenersForAllProjects();

    // Add listener for the tool (dis)connection events.
    UUID toolAddedEvent = Events.getInstance().subscribeGenericEvent(
        ToolAddedToProjectEvent.generateEventTopic(), ToolAddedToProjectEvent.class,
        (message, meta) -> reAddSubscriptions());
    UUID toolRemovedEvent = Events.getInstance().subscribeGenericEvent(
        ToolRemovedFromProjectEvent.generateEventTopic(), ToolRemovedFromProjectEvent.class,
        (message, meta) -> reAddSubscriptions());

    SubscriptionSet.Subscription toolAddedToProjectSub =
        new SubscriptionSet.Subscription(ToolAddedToProjectEvent.generateEventTopic(), toolAddedEvent);
    SubscriptionSet.Subscription toolRemovedFromProjectSub =
        new SubscriptionSet.Subscription(ToolRemovedFromProjectEvent.generateEventTopic(), toolRemovedEvent);
    subscriptions.add(toolAddedToProjectSub);
    subscriptions.add(toolRemovedFromProjectSub);
  }

  /**
   * Any tool change drops every subscription and rebuilds them, so the per-tool listeners match
   * the current project membership.
   */
  private void reAddSubscriptions() {
    subscriptions.unsubscribeAll();
    addAllSubscriptions();
  }

  /**
   * This method is called when the given tool of an existing {@link CustomerProject} has received a new
   * characteristic value.
   *
   * @param project the {@link CustomerProject} the tool is associated with
   * @param toolId the tool which has received the characteristic message
   * @param message the {@link CharacteristicsMessage} which holds the values
   */
  protected void onNewCharacteristicValue(CustomerProject project, String toolId, CharacteristicsMessage message) {
    // Only the first value of the message is evaluated. An empty value list throws here.
    int channelIndex = message.getValues().get(0).getChannelId();
    int characteristicIndex = message.getValues().get(0).getKpiId();

    try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
      VLXConnectorService connectorService = EntityServiceFactory.create(VLXConnectorService.class, dao);
      ReportUtilitiesService reportUtilitiesService =
          EntityServiceFactory.create(ReportUtilitiesService.class, dao);

      Optional<VlEntityConverter> optConfigConverter = connectorService.getVlEntityConverter(toolId);
      if (optConfigConverter.isPresent()) {
        VlEntityConverter configConverter = optConfigConverter.get();
        Optional<AssetEntity> optCharacteristicAsset =
            connectorService.getCharacteristicByConfig(toolId, channelIndex, characteristicIndex, configConverter);

        if (optCharacteristicAsset.isPresent()) {
          AssetEntity characteristicAsset = optCharacteristicAsset.get();
          // We assume that the maximal value is what we need.
          float maxValueNew = message.getValues().get(0).getMaxValue();

          KpiRangesEntity ranges = configConverter.createKpiRangesEntity(toolId, channelIndex,
              characteristicIndex, project);
          PriorityClass newPriority =
              reportUtilitiesService.calculateSeverityPriorityClass(maxValueNew, ranges);

          // Check whether the new severity status is worse than the old one.
          if (latestPriorityClass.containsKey(characteristicAsset)
              && (newPriority.getPrioThreshhold()
              > latestPriorityClass.get(characteristicAsset).getPrioThreshhold())) {
            // Generate error message and start ad hoc report generation.
            UiTranslator translator = new UiTranslator(Locale.GERMAN);
            String assetPath = reportUtilitiesService.getAssetLocation(characteristicAsset, project);
            String priorityString = translator.text(reportUtilitiesService.getPriorityClassTranslationId(newPriority));
            String reportMessage = translator.text("report.adhoc.status.worse.message",
                assetPath, priorityString);

            logger.info("Severity status of asset {} got worse! Trigger ad hoc report.", assetPath);

            // Queue the error message for the ad hoc report.
            createAdhocReport(
                new ConfigurationErrorMessage(new Exception(reportMessage), project, toolId)
            );
          }

          // Update the calculated priority class of the characteristic.
          latestPriorityClass.put(characteristicAsset, newPriority);
        } else {
          logger.info("Couldn't find AssetEntity of characteristic with channel/characteristic index "
              + "{}/{} on tool {}!", channelIndex, characteristicIndex, toolId);
        }
      } else {
        logger.info("Couldn't retrieve config converter for {}!", toolId);
      }
    }
  }

  /**
   * Adds configuration errors which need to be sent for the ad hoc report.
   *
   * @param message the {@link ConfigurationErrorMessage} from which the text is extracted.
   */
  protected void createAdhocReport(ConfigurationErrorMessage message) {
    logger.info("An adhoc report generation event was caught.");

    Optional<CustomerProject> optProject = message.getProject();

    // Messages without a project are dropped, because the report settings are looked up per
    // project.
    if (optProject.isEmpty()) {
      logger.error("Project is undefined for creating an adhoc report!");
      return;
    }
    CustomerProject project = optProject.get();
    // Lock the block below which uses shared variables for the adhoc report generation.
    lock.lock();
    try {
      // Save message to send if message doesn't already exists.
      configurationErrorsToSend.putIfAbsent(project, new HashSet<>());
      Set<ConfigurationErrorMessage> errors = configurationErrorsToSend.get(project);

      if (errors.stream().noneMatch(errorMessage -> errorMessage.equals(message))) {
        configurationErrorsToSend.get(project).add(message);
        // When the timer for sending the reports is not scheduled yet, it will be scheduled.
        if (!isTimerScheduled) {
          isTimerScheduled = true;
          logger.info("Adhoc report scheduled.");
          // Schedule timer for sending all error messages decided by the configured time.
          adhocTimer = new Timer();
          adhocTimer.schedule(
              new TimerTask() {
                @Override
                public void run() {
                  scheduleAdhocReport();
                }
              }, timeToWaitForSendingAdhocReports);
        }
      }
    } finally {
      // Unlock after the shared variables were accessed.
      lock.unlock();
    }
  }

  /**
   * This method checks whether the maximal amount of adhoc reports in a hour is not reached yet,
   * when they are still allowed to be send and starts {@link #generateAdhocReport(Map)}.
   */
  protected void scheduleAdhocReport() {
    logger.info("Adhoc report generation started.");

    // Start a new hour window once an hour has passed since the first adhoc report of the current one.
    if (firstAdhocReportTimeStamp != null && !Duration.between(firstAdhocReportTimeStamp, OffsetDateTime.now())
        .minusHours(1).isNegative()) {
      firstAdhocReportTimeStamp = OffsetDateTime.now();
      currentAmountOfAdhocReportsInHour = 0;
    }

    // Check if reports are allowed to be send.
    if (currentAmountOfAdhocReportsInHour < maxAmountOfAdhocReportsPerHour) {

      if (currentAmountOfAdhocReportsInHour == 0) {
        firstAdhocReportTimeStamp = OffsetDateTime.now();
      }

      // The copy is made while holding the lock.
      Map<CustomerProject, Set<ConfigurationErrorMessage>> errorMessages;

      // Lock shared resources again to set reports and schedulings to zero.
      lock.lock();
      try {
        errorMessages = new HashMap<>(configurationErrorsToSend);
        configurationErrorsToSend.clear();
      } finally {
        lock.unlock();
      }

      // isTimerScheduled is reset without the lock, so a new error can start the next timer while
      // this batch is still being generated.
      isTimerScheduled = false;
      currentAmountOfAdhocReportsInHour++;

      generateAdhocReport(errorMessages);
    }

    isTimerScheduled = false;
  }

  /**
   * Calls the generation method of CommonReport using the collected error messages.
   * <p>
   * AdhocReport is to be created for each Project with a set of error messages
   */
  protected void generateAdhocReport(Map<CustomerProject, Set<ConfigurationErrorMessage>> errorMessages) {
    logger.info("Generating {} adhoc reports.", errorMessages.size());
    errorMessages.forEach((project, value) -> {
      // Projects without report settings are skipped silently.
      Optional<ReportSettingsEntity> optSettings = DAOs.with(ReportDAO.class, project.getRealm(), reportDAO ->
          reportDAO.getReportSettings(project, project.getProjectConfiguration()));
      optSettings.ifPresent(settings ->
          reportGenerator.createAdhocReport(EntityId.of(project), settings.getReportName(),
              value, settings.getReceiverSet(), settings.getCcSet()));
    });
  }

  /**
   * Cancels a scheduled standard report for the given project.<br>
   * After executing, new reports aren't generated anymore.
   *
   * @param project whose report generation was scheduled by the service.
   */
  public void cancelReportsForProject(CustomerProject project) {
    synchronized (scheduledReports) {
      // A report possibly already scheduled for this project is canceled.
      if (scheduledReports.containsKey(project)) {
        // Let a currently running report generation finish.
        scheduledReports.get(project).cancel(false);
        scheduledReports.remove(project);
      }
    }
  }

  /**
   * Calculates the next definable date and time a report will be created.
   *
   * @param project for which the next creation time has to be calculated.
   * @return a {@link LocalDateTime} on which the report task should be executed.
   */
  public Optional<LocalDateTime> calculateNextCreationTimeForProjectReport(CustomerProject project) {
    // Loading current report settings.
    Optional<ReportSettingsEntity> optSettings = DAOs.with(ReportDAO.class, project.getRealm(), reportDAO ->
        reportDAO.getReportSettings(project, project.getProjectConfiguration()));

    if (optSettings.isPresent()) {
      ReportSettingsEntity settings = optSettings.get();
      ReportInterval interval = ReportInterval.fromUrl(settings.getIntervalUrl())
          .orElseThrow(() -> new IllegalArgumentException("The persisted interval url cannot be mapped to a type."));
      MonthlyInterval monthlyInterval =
          MonthlyInterval.fromUrl(settings.getSelectedMonthlyIntervalUrl()).orElse(null);
      Set<DayOfWeek> selectedDays = settings.getSelectedDays();
      LocalTime sendingTime = settings.getSendingTime();
      LocalDate intervalStart = settings.getStartDate();
      LocalDate intervalEnd = settings.getEndDate();

      LocalDateTime now = LocalDateTime.now(getClock());
      return calculateNextCreationTime(now, interval, monthlyInterval, selectedDays,
          sendingTime, intervalStart, intervalEnd);
    }

    return Optional.empty();
  }

  /**
   * Calculates the next definable date and time a report will be created,
   * based on the given parameters.
   *
   * @param now the current time to determine the next possible creation time.
   * @param interval which describes when the report should be created periodically.
   * @param monthlyInterval that describes when a monthly interval is chosen.
   * @param selectedDays that describes which days should be scheduled for creation if {@link ReportInterval#WEEKLY} is chosen.
   * @param sendingTime on which the task should be executed at the next possible creation time.
   * @param intervalStart the date the creation should start at.
   * @param intervalEnd   the date the creation should end at.
   *
   * @return a {@link LocalDateTime} on which the report task should be executed.
   */
  public Optional<LocalDateTime> calculateNextCreationTime(LocalDateTime now, ReportInterval interval,
                                                           MonthlyInterval monthlyInterval, Set<DayOfWeek> selectedDays,
                                                           LocalTime sendingTime, LocalDate intervalStart,
                                                           LocalDate intervalEnd) {
    // Check time when the report will be sent.
    LocalDateTime nextExecutionTime = null;
    // A missing end date means there is no end.
    if (intervalEnd == null) {
      intervalEnd = LocalDate.MAX;
    }

    // Stop the report creation if the interval end is already reached.
    if (now.isAfter(intervalEnd.atStartOfDay())) {
      return Optional.empty();
    }

    // Start the report creation at the date of the interval start, excluding earlier dates at the same day.
    if (now.isBefore(intervalStart.atStartOfDay())) {
      now = intervalStart.atStartOfDay();
    }

    // Reset seconds and nano seconds, round results one minute up and result contains exclusively zeros at these values.
    now = now.plusMinutes(1).withSecond(0).withNano(0);

    if (interval == ReportInterval.HOURLY) {
      int sendingMinute = sendingTime.getMinute();
      // For example, at now 14:40 with sending minute 15, the result is 15:15. At now 14:10 it is
      // 14:15.
      int additionalHours = now.getMinute() > sendingMinute ? 1 : 0;
      nextExecutionTime = now.plusHours(additionalHours).withMinute(sendingMinute);
    } else if (interval == ReportInterval.DAILY) {
      int additionalDays = now.toLocalTime().isAfter(sendingTime) ? 1 : 0;
      nextExecutionTime = now.plusDays(additionalDays).withHour(sendingTime.getHour())
          .withMinute(sendingTime.getMinute());
    } else if (interval == ReportInterval.WEEKLY) {
      // The day selection must never be empty.
      if (selectedDays.isEmpty()) {
        throw new IllegalArgumentException("day selection cannot be empty if weekly report interval is chosen");
      }

      int additionalDays = now.toLocalTime().isAfter(sendingTime) ? 1 : 0;
      LocalDateTime tempSendingTime = now.plusDays(additionalDays).withHour(sendingTime.getHour())
          .withMinute(sendingTime.getMinute());

      // Advance to the next selected day of the week.
      while (!selectedDays.contains(tempSendingTime.getDayOfWeek())) {
        tempSendingTime = tempSendingTime.plusDays(1);
      }

      nextExecutionTime = tempSendingTime;
    } else if (interval == ReportInterval.MONTHLY) {
      if (monthlyInterval == null) {
        throw new IllegalArgumentException("monthly selection must be present if monthly report interval is chosen");
      }

      int additionalDays = now.toLocalTime().isAfter(sendingTime) ? 1 : 0;
      LocalDateTime tempSendingTime = now.plusDays(additionalDays).withHour(sendingTime.getHour())
          .withMinute(sendingTime.getMinute());
      // Any monthly option other than FIRST means the 15th.
      int dayOfMonth = monthlyInterval == MonthlyInterval.FIRST ? 1 : 15;
      while (tempSendingTime.getDayOfMonth() != dayOfMonth) {
        tempSendingTime = tempSendingTime.plusDays(1);
      }

      nextExecutionTime = tempSendingTime;
    }

    // Stop the report creation if the interval end is already exceeded on the selected date.
    if (nextExecutionTime != null && nextExecutionTime.isAfter(intervalEnd.atStartOfDay())) {
      return Optional.empty();
    }

    // An interval type not handled above gives an empty result.
    return Optional.ofNullable(nextExecutionTime);
  }

  /**
   * Retrieves the clock used to determine the current time.
   *
   * @return a {@link Clock} with the system default time zone.
   */
  public Clock getClock() {
    return Clock.systemDefaultZone();
  }

  protected SubscriptionSet getSubscriptions() {
    return subscriptions;
  }

  protected Map<AssetEntity, PriorityClass> getLatestPriorityClass() {
    return latestPriorityClass;
  }

  protected void setTimeToWaitForSendingAdhocReports(long duration) {
    timeToWaitForSendingAdhocReports = duration;
  }

  protected int getCurrentAmountOfAdhocReportsInHour() {
    return currentAmountOfAdhocReportsInHour;
  }

  protected Map<CustomerProject, Set<ConfigurationErrorMessage>> getConfigurationErrorsToSend() {
    return configurationErrorsToSend;
  }

  protected boolean getIsTimerScheduled() {
    return isTimerScheduled;
  }

  @Override
  public void close() {
    synchronized (scheduledReports) {
      scheduledReports.values().forEach(future -> future.cancel(false));
      scheduledReports.clear();
    }
    if (scheduledExecutorService != null) {
      // Stop accepting new tasks; cancelled delayed tasks are dropped.
      scheduledExecutorService.shutdown();
    }
    Timer timer = adhocTimer;
    if (timer != null) {
      timer.cancel();
    }
    subscriptions.unsubscribeAll();
  }

  /**
   * This class represents the report creation process. It is
   * scheduled once per project which does have a common report configuration.
   */
  private class ReportCreationTask implements Runnable {

    private final CustomerProject project;

    public ReportCreationTask(CustomerProject project) {
      this.project = project;
    }

    @Override
    public void run() {
      // Calculate and set the next report creation time.
      Optional<LocalDateTime> nextExecution = calculateNextCreationTimeForProjectReport(project);
      synchronized (scheduledReports) {
        // A project whose reports were cancelled is not scheduled again.
        if (!scheduledReports.containsKey(project)) {
          return;
        }
        if (nextExecution.isPresent()) {
          ScheduledFuture<?> reportTask = scheduledExecutorService.schedule(this,
              LocalDateTime.now(getClock()).until(
                  nextExecution.get(), ChronoUnit.MILLIS), TimeUnit.MILLISECONDS);
          scheduledReports.put(project, reportTask);
        } else {
          // Once the end is reached, the project is removed but this last report is still created.
          scheduledReports.remove(project);
        }
      }
      createReport();
    }


    private void createReport() {
      Optional<ReportSettingsEntity> optSettings = DAOs.with(ReportDAO.class, project.getRealm(), reportDAO ->
          reportDAO.getReportSettings(project, project.getProjectConfiguration()));

      if (optSettings.isEmpty()) {
        logger.warn("ReportCreationTask: Report settings are not available!");
      }

      // The standard report covers the interval read from the current settings, which may differ
      // from the one used for scheduling.
      optSettings.ifPresent(settings -> {
        ReportInterval interval = ReportInterval.fromUrl(settings.getIntervalUrl())
            .orElseThrow(() -> new IllegalArgumentException("The persisted interval url cannot be mapped to a type."));

        // Create the standard report.
        reportGenerator.createStandardReport(EntityId.of(project), settings.getReportName(),
            interval, settings.getReceiverSet(), settings.getCcSet());
      });
    }
  }
}
