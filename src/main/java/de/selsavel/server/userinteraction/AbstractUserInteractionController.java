/*
 * Keeps one user's selection state (realm, project, asset with its path, route, recording and
 * channel) and tells registered listeners about each change by message type. Most selection
 * methods reload the chosen entity through a DAO of its realm and save it to the user's or project
 * settings unless the user is a guest. They then clear the state below the changed level and
 * notify listeners. A notification copies the listeners for its type under the object lock and
 * submits each one as a task to the controller's own cached thread pool, wrapped with the Shiro
 * subject captured in initializeUser. init must run once before selectProject, selectRecording,
 * selectChannel or selectUser, which throw otherwise. close ends event subscriptions, drops
 * listeners and stops the pool, after which notifications are skipped.
 */
package de.selsavel.server.userinteraction;

import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.config.DiagnosisWorkflowMetaData;
import de.selsavel.server.connect.event.AggregateKpiValueSetMessage;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ComponentConfigDao;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.ProjectSettings;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.events.EntityReceiverService;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.logic.kpi.KpiEnvironment;
import de.selsavel.server.logic.type.DiagnosisObjectType;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.tools.DebugTools;
import de.selsavel.tools.DemoTools;
import de.selsavel.type.PropertyValue;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SubjectDependentCallable;
import security.Subjects;

/**
 * Base for user interaction controllers. Here startAnalysis returns false and getKpiEnvironment
 * returns null; close closes whatever non-null environment getKpiEnvironment returns, so a
 * subclass that overrides it gets its environment closed along with the controller.
 */
public abstract class AbstractUserInteractionController
       implements UserInteractionController, Closeable {

    private static final Logger logger = LoggerFactory.getLogger(AbstractUserInteractionController.class);

    /**
     * Sensor property values whose channels getAvailableChannels offers; channels with any other
     * property value are filtered out. The set is static and shared by all instances.
     */
    public static final Set<PropertyValue> setUsePropertyValues
          = new HashSet<>(Arrays.asList(PropertyValue.BinaryRotationImpulse,
          PropertyValue.RotationImpulse, PropertyValue.VibrationAcceleration,
          PropertyValue.Switch, PropertyValue.Force));

    /**
     * Listeners are grouped by message type and keyed by the UUID given out at registration.
     * Changes go through synchronized methods, and notifyListeners copies a type's listeners under the same lock.
     */
    private final Map<InteractionControlMessage, Map<UUID, UserInteractionListener<?>>> listeners
          = new HashMap<>();
    /**
     * Workflow metadata for the current recording. It is cleared on every project, asset or
     * recording reset and rebuilt by updateMetaData when the recording changes.
     */
    protected DiagnosisWorkflowMetaData currentMetaData;
    /**
     * Set only by close. Both notifyListeners overloads check it and skip notifying, and a second
     * close throws.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Project loaded by id in selectProject; null until a project is selected. getComments,
     * saveComments, hasAssetRecordings, removeSubTree and getProjectDao dereference it, so they
     * require a selected project.
     */
    private CustomerProject currentProject;
    private AssetEntity currentAsset;
    /**
     * Ancestors of currentAsset. updateAssetPath compares it by reference, and the one-argument
     * selectAsset sets it to null.
     */
    private List<AssetEntity> currentAssetPath;
    private RouteEntity currentRoute;
    /**
     * Pool that runs listener callbacks. resetExecutorService replaces it and close shuts it down;
     * while it is shut down, notifyListeners logs one warning per listener instead of submitting.
     */
    private ExecutorService execService;

    /**
     * Set once by init; checkInit throws until then, and init throws if called again.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private RecordingMetaDataEntity currentRecording;
    private SignalMetaDataEntity currentChannel;

    /**
     * User-level subscriptions (project creation in the user's realm), rebuilt each time
     * initializeUser runs.
     */
    private final SubscriptionSet genericSubscriptions = new SubscriptionSet();

    /**
     * Assigned while the object is being constructed by calling createEntityReceiverService, so an
     * override of that method runs before the subclass constructor body.
     */
    private EntityReceiverService entityReceiver = createEntityReceiverService();

    /**
     * Subscriptions for the current project's recording and value-transfer events; cleared at the
     * start of selectProject and in close.
     */
    private final SubscriptionSet projectSubscriptions = new SubscriptionSet();

    /**
     * Shiro subject captured in initializeUser. Every listener task is wrapped with it, whichever
     * thread sends the notification.
     */
    private Subject subject;

    private final AssetEntityTreeService treeService;

    /**
     * Each controller gets its own cached thread pool, so listener tasks of different controllers
     * never share a pool.
     */
    public AbstractUserInteractionController() {
        this.execService = Executors.newCachedThreadPool();
        this.treeService = SpringContext.getBean(AssetEntityTreeService.class);
    }

    /**
     * Factory for the event receiver bound to the Events singleton; a subclass can override it to
     * supply another receiver.
     */
    public EntityReceiverService createEntityReceiverService() {
        return new EntityReceiverService(Events.getInstance());
    }

    /**
     * Handler for all payloads of a ValueTransferFromAcquisitionTool event of the current project.
     * It wraps them together with that project and sends them to KpiValueChanged listeners as a
     * payload message.
     */
    private void onValueTransferFromAcquisitionTool(
          Collection<AbstractAggregateKpiValueSet> inputMessage) {
        AggregateKpiValueSetMessage outputMessage = new AggregateKpiValueSetMessage(
              currentProject, inputMessage);
        notifyListeners(InteractionControlMessage.KpiValueChanged, outputMessage);
    }

    /**
     * Announces a changed project list only when a user is logged in, the project is present, and
     * it belongs to the user's current realm. If any of these checks fails, the method returns
     * without logging.
     */
    private void onProjectCreated(CustomerProject project) {
        SelsavelUser user = Subjects.getCurrentUser();
        if (user == null) {
            return;
        }
        if (project == null) {
            return;
        }
        if (user.getCurrentRealm() == null) {
            return;
        }
        if (!user.getCurrentRealm().equals(project.getRealm())) {
            return;
        }
        notifyListeners(InteractionControlMessage.AvailableProjectsChanged);
    }

    /**
     * Only recordings of the current project trigger AvailableRecordingsChanged. A null recording
     * is logged as an error and ignored.
     */
    private void onRecordingCreated(RecordingMetaDataEntity recording) {
        if (recording == null) {
            logger.error("message contained no recording!");
            return;
        }
        logger.info("recording created: {}", recording.getName());
        if (recording.getProject().equals(currentProject)) {
            recording.getProject();
            notifyListeners(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged);
        }
    }

    /**
     * @return the currentProject
     */
    @Override
    public CustomerProject getCurrentProject() {
        return currentProject;
    }

    /**
     * The realm is read once here for the subscription; selectRealm does not call this method.
     */
    protected void initializeUser() {
        logger.debug(DebugTools.entry());
        logger.info("init user in controller");
        this.subject = Subjects.getSubject();
        // Drops subscriptions from an earlier call, so a repeated initialization leaves a single
        // project-creation handler.
        this.genericSubscriptions.unsubscribeAll();
        genericSubscriptions
              .add(entityReceiver.subscribeEntityEventFirstPayload(
                    GlobalMessage.InfoMsgType.ProjectCreated,
                    getUserRealm(),
                    this::onProjectCreated));
        
        logger.debug(DebugTools.exit());
    }

    /**
     * Returns the project's note text, or an empty string when the project has no note.
     */
    public String getComments() {
        if (currentProject.getNote() != null) {
            return currentProject.getNote().getNote();
        }

        return "";
    }

    /**
     * Returns the list of {@link RecordingMetaDataEntity} based on
     * {@link #getCurrentProject() } and {@link #getCurrentAsset()
     * }
     *
     * @return a List of
     * {@link RecordingMetaDataEntity}
     */
    public List<RecordingMetaDataEntity> getAssetRecordings() {
        return streamAssetRecordings().collect(Collectors.toList());
    }

    /**
     * Empty when no project or asset is selected. Otherwise the filtered list is collected inside
     * DAOs.with and only then turned back into a stream, so the filter, which builds an
     * AttributeDAO from the same DAO for each recording, runs inside that call.
     */
    public Stream<RecordingMetaDataEntity> streamAssetRecordings() {
        if (this.currentProject == null || this.currentAsset == null) {
            return Stream.empty();
        }

        // As in getLatestAssetRecording, recordings disabled for the project are left out.
        return DAOs.with(CustomerProjectDAO.class, currentProject.getRealm(),
              dao -> dao.streamAssetRecordings(currentAsset, currentProject)
                    .filter(r -> !DAOs.create(AttributeDAO.class, dao).isRecordingDisabled(currentProject, r))
                    .collect(Collectors.toList())).stream();
    }

    /**
     * Empty without a project or asset; otherwise returns what the project DAO reports as the
     * latest recording of the asset in that project.
     */
    public Optional<RecordingMetaDataEntity> getLatestAssetRecording() {
        if (this.currentProject == null || this.currentAsset == null) {
            return Optional.empty();
        }

        return DAOs.with(CustomerProjectDAO.class, currentProject.getRealm(),
              dao -> dao.getLatestAssetRecording(currentAsset, currentProject));
    }

    /**
     * Writability is decided by the project DAO for the current Shiro subject.
     */
    protected boolean isProjectWritable() {
        return CustomerProjectDAO.isProjectWritableBySubject(currentProject);
    }

    /**
     * Returns the realm currently selected by the logged in user.
     *
     * @return the current realm of the user
     */
    public CustomerManager getUserRealm() {
        return Subjects.getCurrentUser().getCurrentRealm();
    }

    /**
     * Each listener is submitted as a separate task, so listeners run concurrently, in no fixed
     * order, and possibly after this method has returned.
     */
    public void notifyListeners(InteractionControlMessage messageType) {
        if (logger.isTraceEnabled()) {
            logger.trace(DebugTools.entry() + " {}", messageType);
        }

        if (closed.get()) {
            logger.debug("closing. skipping notification " + messageType);
            return;
        }

        logger.trace("notify listeners, {}: {}",
                     messageType, listeners.containsKey(messageType));
        try {
            // The current thread's subject is only logged next to the captured one; tasks are
            // wrapped with the captured subject.
            Subject subjectCur = Subjects.getSubject();
            logger.debug("Cur vs user session {}:{}", subjectCur, subject);
            Map<UUID, UserInteractionListener<?>> snapshot;
            // The copy is taken under the same lock that guards registration, so listeners may add
            // or remove listeners while the loop runs without affecting this round.
            synchronized (this) {
                snapshot = listeners.containsKey(messageType)
                      ? new LinkedHashMap<>(listeners.get(messageType)) : null;
            }
            if (snapshot != null) {
                for (Map.Entry<UUID, UserInteractionListener<?>> entry
                      : snapshot.entrySet()) {
                    // Checked for each listener, so if the pool shuts down mid-loop, the remaining
                    // listeners are skipped, each with a warning.
                    if (isExecutorServiceRunning()) {
                        getExecutorService().submit(
                              new SubjectDependentCallable(subject, () -> {
                                  try {
                                      logger.debug("notify {}", entry.getKey());
                                      try {
                                          ((UserInteractionListener) entry.getValue()).accept(messageType);
                                      } catch (Exception ex) {
                                          // catch, thrown exception is not re-thrown in the callable
                                          logger.error("listener exception",
                                                       ex);
                                      }
                                  } catch (Exception ex) {
                                      logger.error(
                                            "error calling listener: {}",
                                            entry.getKey(),
                                            ex);
                                      return false;
                                  }
                                  return true;
                              }));
                    } else {
                        logger.warn(
                              "cannot notify listener, executor service is not running");
                    }
                }
            }

        } catch (ExpiredSessionException | UnknownSessionException e) {
            logger.error("Session expiration detected while notifing listener!", e);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(DebugTools.exit());
        }
    }

    /**
     * Delivers like the one-argument overload, except that listeners receive a payload message
     * instead of the bare type. Listeners registered through addListener ignore it and still
     * receive only the type.
     */
    public <T> void notifyListeners(InteractionControlMessage messageType,
                                    T payload) {

        if (logger.isTraceEnabled()) {
            logger.trace(DebugTools.entry() + " {}", messageType);
        }

        if (closed.get()) {
            logger.debug("closing. skipping notification " + messageType);
            return;
        }

        // Built once before the loop, so every listener gets the same wrapper and the same payload
        // object.
        InteractionControlPayloadMessage<T> wrappedMessage
              = new InteractionControlPayloadMessage<>(messageType, payload);

        logger.trace("notify listeners, {}: {}",
                     messageType, listeners.containsKey(messageType));
        try {
            Subject subjectCur = Subjects.getSubject();
            logger.debug("Cur vs user session {}:{}", subjectCur, subject);
            Map<UUID, UserInteractionListener<?>> snapshot;
            synchronized (this) {
                snapshot = listeners.containsKey(messageType)
                      ? new LinkedHashMap<>(listeners.get(messageType)) : null;
            }
            if (snapshot != null) {
                for (Map.Entry<UUID, UserInteractionListener<?>> entry
                      : snapshot.entrySet()) {
                    if (isExecutorServiceRunning()) {
                        getExecutorService().submit(
                              new SubjectDependentCallable(subject, () -> {
                                  try {
                                      ((UserInteractionListener) entry.getValue()).accept(wrappedMessage);
                                  } catch (Exception ex) {

                                      logger.error(
                                            "error calling listener: {}",
                                            entry.getKey(),
                                            ex);
                                      return false;
                                  }
                                  return true;
                              }));
                    } else {
                        logger.warn(
                              "cannot notify listener, executor service is not running");
                    }
                }
            }

        } catch (ExpiredSessionException | UnknownSessionException e) {
            logger.error(
                  "Session expiration detected while notifing listener!",
                  e);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(DebugTools.exit());
        }
    }

    /**
     * Registers a consumer that only sees the type. The wrapper drops whatever message is passed
     * in, bare or with a payload, and hands the consumer the registered type. The returned UUID is
     * the only handle for removeListener.
     */
    public synchronized UUID addListener(
          InteractionControlMessage messageType,
          Consumer<InteractionControlMessage> listener) {
        UUID uuid = UUID.randomUUID();
        // Frames 3 and 4 of the current stack are logged with the total listener count to show
        // where the registration came from.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (!listeners.containsKey(messageType)) {
            listeners.put(messageType, new LinkedHashMap<>());
        }
        listeners.get(messageType).put(uuid,
                                       (UserInteractionListener<Map<?, ?>>) (message) -> listener
                                             .accept(messageType));
        logger.debug("add listener {}, {}, {}",
                     listeners.values().stream().flatMap(map -> map.values().stream())
                           .count(),
                     st[3],
                     st[4]);
        return uuid;
    }

    /**
     * The listener receives the message object itself: the bare type from the one-argument
     * notifyListeners, or an InteractionControlPayloadMessage from the payload overload. A
     * listener registered for a type that is sent both ways must handle both.
     */
    public synchronized UUID addExtendedListener(
          InteractionControlMessage messageType,
          UserInteractionListener<?> listener) {
        UUID uuid = UUID.randomUUID();
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (!listeners.containsKey(messageType)) {
            listeners.put(messageType, new LinkedHashMap<>());
        }
        listeners.get(messageType).put(uuid, listener);
        logger.debug("add listener {}, {}, {}",
                     listeners.values().stream().flatMap(map -> map.values().stream())
                           .count(),
                     st[3],
                     st[4]);
        return uuid;
    }

    /**
     * Registers the same consumer once per given type, each under its own UUID; a repeated type
     * gives two registrations, and no types gives an empty result. The nested synchronized calls
     * reuse the lock already held.
     */
    public synchronized Collection<UUID> addListener(
          Consumer<InteractionControlMessage> listener,
          InteractionControlMessage... messageType) {
        Set<UUID> result = new HashSet<>();
        for (InteractionControlMessage m : messageType) {
            result.add(addListener(m, listener));
        }
        return result;
    }

    /**
     * Returns the subject's projects in DAO order, plus the demo project if one exists; the
     * LinkedHashSet drops a duplicate. On a failure it logs and returns null if the listing itself
     * failed, or the projects already listed if the failure came afterwards.
     */
    @Deprecated
    public Collection<CustomerProject> getAvailableProjects() {
        Set<CustomerProject> result = null;
        try (CustomerProjectDAO projDao
              = new CustomerProjectDAO(getUserRealm())) {
            result =
                  new LinkedHashSet<>(projDao.listSubjectProjects(false));
            projDao.close();
            CustomerProject demoProject = DemoTools.getDemoProject();
            if (demoProject != null) {
                result.add(demoProject);
            }
        } catch (Exception ex) {
            logger.error("wtf", ex);
        }

        return result;

    }

    /**
     * Null for guests; otherwise the current user's settings for the current project as the DAO
     * returns them. saveProjectSettings treats a null result as settings not yet created.
     */
    protected ProjectSettings getSavedProjectSettings() {
        ProjectSettings result = null;
        if (!Subjects.userIsGuest()) {
            CustomerProjectDAO projDao
                  = new CustomerProjectDAO(currentProject.getRealm());
            result = projDao.getProjectSettings(currentProject,
                                                Subjects.getCurrentUser());
            projDao.close();
        }
        return result;
    }

    /**
     * Loads or creates the settings inside a transaction and lets the consumer change them there.
     * For guests, or when the entity manager is read-only, nothing is written and no error is
     * raised.
     */
    protected void saveProjectSettings(
          BiConsumer<ProjectSettings, SelsavelEntityManager> consumer) {
        if (Subjects.userIsGuest()) {
            return;
        }

        SelsavelUser user = Subjects.getCurrentUser();

        CustomerProjectDAO pDao = new CustomerProjectDAO(currentProject.getRealm());
        if (!pDao.getEm().isReadOnly()) {
            pDao.inTransaction(em -> {
                // The settings are read through a separate DAO, so an existing object is merged
                // into this transaction's entity manager before the consumer changes it; a new one
                // is persisted instead.
                ProjectSettings settings = getSavedProjectSettings();

                if (settings == null) {
                    settings = new ProjectSettings(user, currentProject);
                    em.persist(settings);
                } else {
                    settings = em.merge(settings);
                }

                consumer.accept(settings, em);
            });
        }
        pDao.close();
    }

    /**
     * Variant for consumers that do not need the entity manager.
     */
    protected void saveProjectSettings(Consumer<ProjectSettings> consumer) {
        saveProjectSettings((s, em) -> {
            consumer.accept(s);
        });
    }

    /**
     * @return the execService
     */
    public ExecutorService getExecutorService() {
        return execService;
    }

    /**
     * False when there is no pool or it has been shut down.
     */
    public boolean isExecutorServiceRunning() {
        ExecutorService executor = getExecutorService();
        if (executor != null) {
            return !executor.isShutdown();
        } else {
            return false;
        }
    }

    /**
     * The steps run in order. First the flag is set so new notifications stop. Then event
     * subscriptions and listeners are dropped, and the KPI environment is closed. Finally the pool
     * is interrupted, with up to ten seconds for running listener tasks to end.
     */
    @Override
    public synchronized void close() {

        // Closing is one-way; a second call throws instead of repeating the shutdown.
        if (closed.getAndSet(true)) {
            throw new IllegalStateException("already closing!");
        }

        genericSubscriptions.unsubscribeAll();
        projectSubscriptions.unsubscribeAll();

        listeners.clear();
        Optional.ofNullable(getKpiEnvironment()).ifPresent(KpiEnvironment::close);
        execService.shutdownNow();

        try {
            execService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("could not shut down", e);
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The old pool is shut down without interrupting, so already queued listener tasks still
     * finish, while later notifications go to the new pool.
     */
    protected void resetExecutorService() {
        if (execService != null) {
            execService.shutdown();
        }
        execService = Executors.newCachedThreadPool();
    }

    public void setCurrentRoute(RouteEntity currentRoute) {
        this.currentRoute = currentRoute;
    }

    /**
     * @return the currentAsset
     */
    @Override
    public Optional<AssetEntity> getCurrentAsset() {
        return Optional.ofNullable(currentAsset);
    }

    /**
     * @return the currentAssetPath
     */
    public Optional<List<AssetEntity>> getCurrentAssetPath() {
        return Optional.ofNullable(currentAssetPath);
    }

    /**
     * @return the currentRoute
     */
    public Optional<RouteEntity> getCurrentRoute() {
        return Optional.ofNullable(currentRoute);
    }

    /**
     * Asks the project DAO for a latest recording of the current asset; needs a selected project.
     */
    public boolean hasAssetRecordings() {
        return DAOs.with(CustomerProjectDAO.class, currentProject.getRealm(),
                         dao -> dao.getLatestAssetRecording(currentAsset,
                                                            currentProject)
        ).isPresent();
    }

    /**
     * Clears recording, metadata and channel only; asset, path and route are left as they are.
     */
    protected void resetProjectState() {
        currentRecording = null;
        currentMetaData = null;
        currentChannel = null;
    }

    public DiagnosisWorkflowMetaData getWorkflowMetaData() {
        return this.currentMetaData;
    }

    /**
     * Saves the note through a DAO of the user's current realm. On success it reloads the project
     * by id and notifies CommentsChanged. Returns whether the DAO reported the save.
     */
    public boolean saveComments(String comments) {
        logger.info("Try save comments for project (Name: " + currentProject.getName()
                    + ", ID: " + currentProject.getId() + ")");
        CustomerProjectDAO projDao = new CustomerProjectDAO(getUserRealm());
        boolean result = false;
        if (projDao.saveProjectNote(currentProject, comments)) {
            logger.info("Comments saved for project (Name: " + currentProject
                  .getName() + ", ID: " + currentProject.getId() + ")");
            projDao.getById(CustomerProject.class, currentProject.getId());
            notifyListeners(
                  InteractionControlMessage.CommentsChanged);
            result = true;
        }
        projDao.close();
        return result;
    }

    /**
     * Stores the realm in the user's settings inside a transaction, skipping the write on a
     * read-only entity manager. It notifies AvailableProjectsChanged in either case, and the
     * current project stays selected.
     */
    public void selectRealm(CustomerManager realm) {
        DAOs.consumeWith(UserDAO.class, uDao -> {
            uDao.inTransaction(em -> {
                SelsavelUser user = Subjects.getCurrentUser(uDao);
                UserSettings userSettings = uDao.getOrCreateUserSettings(user);
                if (!uDao.getEm().isReadOnly()) {
                    userSettings.setCurrentRealm(realm);
                }
            });
        });
        notifyListeners(
              UserInteractionController.InteractionControlMessage.AvailableProjectsChanged);
    }

    /**
     * Old project subscriptions are dropped first. The controller then keeps the project the DAO
     * loads by id, not the caller's object, and subscribes to that project's recording and
     * value-transfer events.
     */
    public synchronized boolean selectProject(CustomerProject pr) {

        checkInit();
        logger.info("select project: {}", pr);
        projectSubscriptions.unsubscribeAll();
        CustomerProject prCopy = DAOs.with(CustomerProjectDAO.class, pr.getRealm(),
                                           pDao -> pDao.getById(CustomerProject.class, pr
                                                 .getId()));

        currentProject = prCopy;
        projectSubscriptions
              .add(entityReceiver.subscribeEntityEventFirstPayload(
                    GlobalMessage.InfoMsgType.RecordingCreated,
                    prCopy,
                    this::onRecordingCreated))

              .add(entityReceiver.subscribeEntityEventAllPayloads(
                    GlobalMessage.InfoMsgType.ValueTransferFromAcquisitionTool,
                    prCopy,
                    this::onValueTransferFromAcquisitionTool)
              );

        // Guests keep the selection only in memory; other users have it saved in their settings.
        if (!Subjects.userIsGuest()) {
            DAOs.consumeWith(UserDAO.class,
                             uDao -> uDao.saveSettings(
                                   settings -> settings.setCurrentProject(currentProject)));
        }
        // The reset runs after saving and before the notification, so CurrentProjectChanged
        // listeners see no recording, channel or metadata.
        resetProjectState();
        logger.info("done select project: {}", currentProject);
        notifyListeners(
              UserInteractionController.InteractionControlMessage.CurrentProjectChanged);
        logger.debug(DebugTools.exit());
        return true;
    }

    protected void checkInit() {
        if (!initialized.get()) {
            throw new IllegalStateException("init controller first!");
        }
    }

    /**
     * The flag is set before selectUser runs, because selectUser itself calls checkInit. The
     * result is selectUser's.
     */
    public boolean init() {
        if (initialized.getAndSet(true)) {
            throw new IllegalStateException("never reinit controller!");
        }
        return selectUser();
    }

    /**
     * READ permission on the current project; false when no project is selected.
     */
    public boolean isUserDiagnosisPermitted() {
        if (currentProject == null) {
            return false;
        }
        return PermissionChecker.check().forProject(currentProject)
              .hasPermission(Subjects.getSubject(), PermissionType.READ);
    }

    /**
     * WRITE permission on the realm of the current project, and only for authenticated non-guest
     * users; false when no project is selected.
     */
    public boolean isUserRecordingPermitted() {
        if (Subjects.getSubject().isAuthenticated() && !Subjects.userIsGuest()) {
            if (currentProject == null) {
                return false;
            }
            return PermissionChecker.check().forRealm(getCurrentProject().getRealm())
                  .hasPermission(Subjects.getSubject(), PermissionType.WRITE);
        }

        return false;
    }

    /**
     * A new asset means no recording, and so no metadata or channel.
     */
    private void resetAssetState() {
        currentRecording = null;
        resetRecordingState();
    }

    protected void resetRecordingState() {
        currentMetaData = null;
        currentChannel = null;
    }

    /**
     * Saves only the asset, and clears the in-memory asset path even when the asset did not
     * change.
     */
    @Deprecated
    public void selectAsset(AssetEntity asset) {
        logger.debug(DebugTools.entry());
        if (updateAsset(asset)) {
            if (!Subjects.userIsGuest()) {
                UserDAO.updateSettings(settings -> settings.setCurrentAsset(asset));
            }
        }
        this.currentAssetPath = null;
        logger.debug(DebugTools.exit());
    }

    /**
     * Requires a non-null path that does not contain the asset. The asset is updated and saved
     * first; updateAssetPath then rejects null path elements. Example: selecting a pump under the
     * path [site, line] sends CurrentAssetChanged and then CurrentAssetPathChanged, each change
     * saved separately for non-guests.
     */
    public void selectAsset(AssetEntity asset, List<AssetEntity> assetPath) {
        logger.debug(DebugTools.entry());
        if (assetPath != null) {
            if (asset == null) {
                throw new IllegalArgumentException("Asset cannot be null when selected with path. Use selectAsset(AssetEntity) instead.");
            } else if (assetPath.contains(asset)) {
                throw new IllegalArgumentException("Path cannot contain the target asset.");
            }

            if (updateAsset(asset)) {
                if (!Subjects.userIsGuest()) {
                    UserDAO.updateSettings(settings -> settings.setCurrentAsset(asset));
                }
            }
            if (updateAssetPath(assetPath)) {
                if (!Subjects.userIsGuest()) {
                    UserDAO.updateSettings(
                          settings -> settings.setCurrentAssetPath(assetPath));
                }
            }
            logger.debug(DebugTools.exit());
        } else {
            throw new IllegalArgumentException("Path cannot be null");
        }
    }

    /**
     *
     * @param asset
     * @return true if the current asset was changed
     */
    protected boolean updateAsset(AssetEntity asset) {
        logger.debug(DebugTools.entry());
        boolean changed = false;
        if (asset != null) {
            changed = !asset.equals(currentAsset);
        } else if (currentAsset != null) {
            // Here asset is null, so this is true whenever an asset is currently selected.
            changed = !currentAsset.equals(asset);
        }
        if (changed) {
            if (asset != null) {
                try (ComponentConfigDao dao
                      = new ComponentConfigDao(asset.getRealm())) {
                    currentAsset = dao.reload(asset);
                }
            } else {
                this.currentAsset = null;
            }
            resetAssetState();

            notifyListeners(
                  UserInteractionController.InteractionControlMessage.CurrentAssetChanged);
        }
        logger.debug(DebugTools.exit());
        return changed;
    }

    /**
     * Compares by reference, so an equal list passed as a new object still counts as a change and
     * is announced.
     */
    public boolean updateAssetPath(List<AssetEntity> assetPath) {
        logger.debug(DebugTools.entry());
        if (assetPath == null)
            throw new IllegalArgumentException("Path cannot be null");
        if (assetPath != null && assetPath.contains(null)) {
            throw new IllegalArgumentException(
                  "Path cannot contain null as AssetEntity");
        }
        boolean changed = assetPath != currentAssetPath;
        if (changed) {
            currentAssetPath = assetPath;
            notifyListeners(
                  UserInteractionController.InteractionControlMessage.CurrentAssetPathChanged);
        }
        logger.debug(DebugTools.exit());
        return changed;
    }

    /**
     * Only sets the field; unlike the other selections, it neither saves nor notifies.
     */
    public void selectRoute(RouteEntity route) {
        logger.debug(DebugTools.entry());
        setCurrentRoute(route);
        logger.debug(DebugTools.exit());
    }

    public boolean isClosed() {
        return closed.get();
    }

    public DiagnosisWorkflowMetaData getCurrentMetaData() {
        return this.currentMetaData;
    }

    public Optional<RecordingMetaDataEntity> getCurrentUserRecording() {
        return Optional.ofNullable(this.currentRecording);
    }

    protected RecordingMetaDataEntity getCurrentRecording() {
        return this.currentRecording;
    }

    /**
     * Needs a selected project. The recording is stored even when it is equal to the current one;
     * only a real change clears the channel, rebuilds the metadata and notifies.
     */
    protected synchronized boolean updateRecording(
          RecordingMetaDataEntity recording) {
        if (getCurrentProject() == null) {
            throw new IllegalStateException();
        }
        // Examples: null after null gives false, X after null gives true, and an X equal to the
        // current recording gives false.
        boolean changed = recording != null ? !recording
              .equals(getCurrentRecording()) : getCurrentRecording() != null;
        this.currentRecording = recording;
        if (changed) {
            resetRecordingState();
            updateMetaData();
            notifyListeners(
                  UserInteractionController.InteractionControlMessage.CurrentRecordingChanged);
        }

        return changed;
    }

    /**
     * Needs a project and a non-null channel, since equals is called on smde. The channel is
     * stored either way, and only a change is announced.
     */
    protected synchronized boolean updateChannel(SignalMetaDataEntity smde) {
        if (getCurrentProject() == null) {
            throw new IllegalStateException();
        }
        boolean changed = !smde.equals(getCurrentChannelMeta());
        this.currentChannel = smde;
        if (changed) {
            notifyListeners(
                  UserInteractionController.InteractionControlMessage.CurrentChannelChanged);
        }

        return changed;
    }

    /**
     * Without an asset, the metadata stays as it is, which is null after the reset in
     * updateRecording. Otherwise the metadata is built with the bearing config, or with null when
     * there is none.
     */
    private synchronized void updateMetaData() {
        Optional<AssetEntity> currentAsset = getCurrentAsset();
        if (currentAsset.isEmpty()) {
            return;
        }

        BearingConfigEntity bc = null;
        // Only assets of the fixed Bearing type have their bearing config looked up; other assets
        // get metadata without one.
        if (currentAsset.get().isA(EntityType.FixedEntityType.Bearing)) {
            Optional<BearingConfigEntity> optBc = DAOs.with(
                  ComponentConfigDao.class,
                  currentAsset.get().getRealm(),
                  dao -> dao.getBearingConfig(currentAsset.get()));
            if (optBc.isPresent()) {
                bc = optBc.get();
            }
        }

        this.currentMetaData = new DiagnosisWorkflowMetaData(bc, null, null,
                                                             null);

    }

    /**
     * Checks if user has recordings and updates channel accordingly
     *
     * @return true if a recording is available
     */
    protected synchronized boolean updateAvailableChannels() {
        // load channels
        Optional<RecordingMetaDataEntity> optRec = getCurrentUserRecording();
        // Without a recording, nothing is announced and the channel is left unchanged.
        if (!optRec.isPresent()) {
            return false;
        }

        List<SignalMetaDataEntity> channels
              = optRec.get().getChannelMetas();
        // Listeners hear about the new channel list before a channel is chosen below.
        notifyListeners(
              InteractionControlMessage.AvailableChannelsChanged);

        SignalMetaDataEntity channel = null;

        // A saved channel is kept only if it is a VibrationAcceleration channel of this recording.
        // Otherwise the first VibrationAcceleration channel in recording order is used, and if the
        // recording has none, no channel is selected. Example: a saved Force channel is dropped in
        // favour of the first vibration channel.
        ProjectSettings savedSettings = getSavedProjectSettings();
        if (savedSettings != null) {
            channel = getSavedProjectSettings()
                  .getCurrentChannel();
            if (channel != null
                  && (channel.getSensorPropertyValue()
                  != PropertyValue.VibrationAcceleration
                  || !channels.contains(channel))) {
                channel = null;
            }
        }
        // choose standard vibration signal as user haven't choosen one yet
        if (channel == null) {
            if (!channels.isEmpty()) {
                Optional<SignalMetaDataEntity> optChannel = channels
                      .stream()
                      .filter(ch -> ch.getSensorPropertyValue()
                            == PropertyValue.VibrationAcceleration)
                      .findFirst();

                if (optChannel.isPresent()) {
                    channel = optChannel.get();
                }
            }
        }
        if (channel != null) {
            updateChannel(channel);
        }
        return true;
    }

    /**
     * Returns true only when the recording changed and channel setup found a recording. Selecting
     * null while a recording is current clears the saved recording and returns false.
     */
    public synchronized boolean selectRecording(
          RecordingMetaDataEntity entity)
          throws IllegalStateException {
        checkInit();
        logger.info("-----------------------------------------------------------");
        logger.info("select recording: " + entity);
        logger.info("-----------------------------------------------------------");

        if (updateRecording(entity)) {

            saveProjectSettings((s, em) -> {

                // A reference by id is stored rather than the caller's object, so the entity does
                // not have to be attached to this entity manager.
                s.setCurrentRecording(entity != null ? em
                      .getReference(RecordingMetaDataEntity.class,
                                    entity.getId())
                      : null);
            });
            return updateAvailableChannels();
        }
        return false;
    }

    /**
     * Saves the channel, merged into the settings' entity manager, only when it changed. The
     * result is false in every case, so callers learn of a change through CurrentChannelChanged.
     */
    public synchronized boolean selectChannel(
          SignalMetaDataEntity entity) {
        checkInit();
        logger.info("select channel: {}", entity);
        if (updateChannel(entity)) {
            saveProjectSettings((s, em) -> {
                s.setCurrentChannel(em.merge(entity));
            });
        }
        return false;
    }

    /**
     * Clears recording and channel. For an authenticated subject it then rebuilds user
     * subscriptions, sends UserChanged and AvailableProjectsChanged, and restores the saved
     * selections. Returns whether the subject was authenticated.
     */
    public synchronized boolean selectUser() {
        checkInit();
        currentRecording = null;
        boolean result = false;
        currentChannel = null;
        if (Subjects.getSubject().isAuthenticated()) {
            initializeUser();
            notifyListeners(InteractionControlMessage.UserChanged);
            notifyListeners(InteractionControlMessage.AvailableProjectsChanged);
            initializeUserProject();
            result = true;
        }
        logger.debug("logged in: {}", Subjects.getCurrentUser());
        return (result);
    }

    /**
     * Restores the saved selections in the order project, asset with its path, route. The route
     * lookup uses the project just selected; nothing is restored when the user has no saved
     * project.
     */
    protected void initializeUserProject() {
        DAOs.consumeWith(CustomerProjectDAO.class, getUserRealm(),
                         projDao -> {
                             CustomerProject newProject
                                   = projDao.getCurrentUserProject(
                                 Subjects.getCurrentUser());
                             if (newProject != null) {
                                 selectProject(newProject);
                                 Optional<AssetEntity> optAsset = DAOs.with(UserDAO.class,
                                                                            udao -> udao.getReadOnlySettings()
                                                                                  .getCurrentAsset());

                                 Optional<List<AssetEntity>> optAssetPath = DAOs.with(UserDAO.class,
                                                                                      udao -> udao.getReadOnlySettings()
                                                                                            .getCurrentAssetPath());
                                 // An asset saved without its path falls back to the deprecated
                                 // one-argument selection, which leaves the path null.
                                 if (optAsset.isPresent()) {
                                     if (optAssetPath.isPresent()) {
                                         selectAsset(optAsset.get(),
                                                     optAssetPath.get());
                                     } else {
                                         logger.error(
                                               "asset was saved but not its path ({})",
                                               optAsset.get());
                                         selectAsset(optAsset.get());
                                     }
                                 }
                                 currentRoute = getSelectedRoute()
                                       .orElse(null);
                             }
                         });
    }

    /**
     * Channels of the current recording whose property value is in setUsePropertyValues, in
     * recording order; empty without a recording.
     */
    public List<SignalMetaDataEntity> getAvailableChannels() {
        Optional<RecordingMetaDataEntity> optRec = getCurrentUserRecording();
        if (!optRec.isPresent()) {
            return Collections.emptyList();
        }
        return optRec
              .get()
              .getChannelMetas()
              .stream()
              .filter(smde -> setUsePropertyValues
                    .contains(smde.getSensorPropertyValue()))
              .collect(Collectors.toList());

    }

    public DiagnosisObjectType getCurrentDiagnosisObjectType() {
        Optional<AssetEntity> asset = getCurrentAsset();
        if (asset.isEmpty()) {
            throw new IllegalStateException("no asset chosen!");
        } else {
            return asset.get().getDiagnosisObjectType();
        }
    }

    /**
     * Removes the id under every type and drops types left with no listeners, so a key present in
     * listeners always has at least one entry. An unknown id changes nothing.
     */
    public synchronized void removeListener(UUID id) {
        logger.debug("remove {}", id);
        Iterator<Map.Entry<InteractionControlMessage, Map<UUID, UserInteractionListener<?>>>> it
              = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map<UUID, UserInteractionListener<?>> list = it.next().getValue();
            list.remove(id);
            if (list.isEmpty()) {
                it.remove();
            }
        }
    }

    public SignalMetaDataEntity getCurrentChannelMeta() {
        return this.currentChannel;
    }

    /**
     * Base versions do nothing; subclasses that support analysis or KPIs override these.
     */
    public boolean startAnalysis() {
        return false;
    }

    @Override
    public KpiEnvironment getKpiEnvironment() {
        return null;
    }

    /**
     * Reloads the asset. If it no longer exists, the current asset becomes null without a
     * recording reset or CurrentAssetChanged; only CurrentAssetRefreshed is sent.
     */
    public void refreshCurrentAsset() {
        if (this.currentAsset == null) {
            return;
        }
        try (ConfigurationDAO dao
              = new ConfigurationDAO(this.currentAsset.getRealm())) {
            this.currentAsset = dao.reloadIfExists(currentAsset).orElse(null);
        }
        notifyListeners(
              UserInteractionController.InteractionControlMessage.CurrentAssetRefreshed);
    }

    /**
     * Remove a subtree with the given {@code asset} as root and update
     * {@link #getCurrentAsset()} if neccesary.
     *
     * @param asset the asset to be removed - must be non-null.
     */
    public void removeSubTree(AssetEntity asset) {
        Objects.requireNonNull(asset);

        // Everything runs inside one ConfigurationDAO. It clears the recording if it belongs to
        // the root, finds the root's parent, and removes the root's sorting item under that
        // parent. It then removes the assets and their route items in one transaction, reloads the
        // route, and finally decides on the new current asset.
        AssetEntity newCurrentAsset = DAOs
              .with(ConfigurationDAO.class,
                    getCurrentProject().getRealm(),
                    dao -> {
                        // Compares the recording's asset with the root asset itself, using equals.
                        if (currentRecording != null
                              && currentRecording.getAsset()
                              .equals(asset)) {
                            updateRecording(null);
                        }
                        // The parent is looked up before removal, while the tree still links the
                        // root to it.
                        Optional<AssetEntity> parentAsset = treeService
                              .getParentAssets(
                                    EntityId.of(getCurrentProject()
                                          .getProjectConfiguration()),
                                    EntityId.of(asset))
                              .findAny();
                        
                        if (parentAsset.isPresent()) {
                            new ProjectAssetTreeTransformer(dao)
                                  .removeSortingItemForAsset(
                                        getCurrentProject()
                                              .getProjectConfiguration(),
                                        asset,
                                        parentAsset.get());
                        }
                        
                        dao.inTransaction(em -> {
                            // We only need the list of removed assets to
                            // update the routes
                            Collection<AssetEntity> removedAssets = dao
                                  .removeAsset(asset, currentProject);
                            updateRoutes(dao, removedAssets);
                        });
                        
                        if (currentRoute != null) {
                            currentRoute = dao.reload(
                                  currentRoute);
                        }
                        
                        // The new current asset is the reloaded asset if the configuration still
                        // holds its URL; otherwise it is the removed root's parent, or null when
                        // there is no parent. Example: removing a line that contains the selected
                        // pump moves the selection to the line's parent.
                        AssetEntity newCurrent = null;
                        if (currentAsset != null) {
                            newCurrent = dao.reloadIfExists(
                                  currentAsset).orElse(null);
                            Optional<AssetEntity> testAsset = treeService
                                  .findAssetInConfiguration(
                                        EntityId.of(getCurrentProject()
                                              .getProjectConfiguration()),
                                        currentAsset.getUrl());
                            if (!testAsset.isPresent()) {
                                newCurrent = parentAsset.orElse(null);
                            }
                        }
                        return newCurrent;
                    });
        // updateAsset runs only on a real change, so CurrentAssetChanged is not sent when the
        // selection survives; CurrentRouteRefreshed is sent in every case.
        if (newCurrentAsset == null && currentAsset != null
              || newCurrentAsset != null
              && !newCurrentAsset.equals(currentAsset)) {
            updateAsset(newCurrentAsset);
        }
        notifyListeners(
              UserInteractionController.InteractionControlMessage.CurrentRouteRefreshed);
    }

    /**
     * Removes the items of the removed assets from all routes of the current project.
     *
     * @param cDao
     * @param removedAssets
     */
    private void updateRoutes(ConfigurationDAO cDao,
                              Collection<AssetEntity> removedAssets) {
        // Shares the caller's entity manager, so the route edits belong to the transaction already
        // open in removeSubTree. Every route of the project loses the items whose asset is among
        // the removed ones.
        RouteDAO routeDao = new RouteDAO(getCurrentProject().getRealm(),
                                         cDao.getEm());

        routeDao.streamProjectRoutes(getCurrentProject())
              .forEach(r -> {
                  List<RouteItemEntity> toRemove = r
                        .getItems()
                        .stream()
                        .filter(i -> removedAssets.contains(i.getAsset()))
                        .collect(Collectors.toList());

                  r.removeItems(toRemove);
              });

        if (currentRoute == null) {
            return;
        }
    }

    /**
     * Reloads the project through a ConfigurationDAO of its realm and sends
     * CurrentProjectRefreshed; without a project, it does nothing.
     */
    public void refreshCurrentProject() {
        if (this.currentProject == null) {
            return;
        }
        try (ConfigurationDAO dao
              = new ConfigurationDAO(this.currentProject.getRealm())) {
            this.currentProject = dao.reload(currentProject);
        }
        notifyListeners(
              UserInteractionController.InteractionControlMessage.CurrentProjectRefreshed);
    }

    /**
     * Uses the current project's realm for the reload, so a project must be selected whenever a
     * recording is.
     */
    public void refreshCurrentRecording() {
        if (this.currentRecording == null) {
            return;
        }
        try (ConfigurationDAO dao
              = new ConfigurationDAO(this.currentProject.getRealm())) {
            this.currentRecording = dao.reload(this.currentRecording);
        }
        notifyListeners(
              UserInteractionController.InteractionControlMessage.CurrentRecordingRefreshed);
    }

    /**
     * Deselects the measurement before deleting it, so CurrentRecordingChanged goes out first. The
     * raw data is then removed in its own transaction, and AvailableRecordingsChanged follows.
     */
    public void removeMeasurement(RecordingMetaDataEntity measurementToDelete) {
        Objects.requireNonNull(measurementToDelete);
        if (Objects.equals(currentRecording, measurementToDelete)) {
            selectRecording(null);
        }
        DAOs.consumeWith(RawDataDAO.class, getCurrentProject().getRealm(),
                         dao -> dao
                               .removeMeasurementTransactional(measurementToDelete));
        logger.info("deleteMeasurement: {}",
                    measurementToDelete.getRecordingDate());
        notifyListeners(InteractionControlMessage.AvailableRecordingsChanged);
    }

    /**
     * Creates a new DAO bound to the current project's realm; the caller receives it and is
     * responsible for it.
     */
    @Override
    public <T extends AbstractRealmDAO<?>> T getProjectDao(Class<T> clazz) {
        return DAOs.create(clazz, getCurrentProject().getRealm());
    }

    /**
     * Reads the last route id from the user settings, where 0 means unset. Only positive ids are
     * looked up, and a route that no longer exists gives an empty result.
     */
    @Deprecated
    private Optional<RouteEntity> getSelectedRoute() {

        try (UserDAO dao = new UserDAO();
             RouteDAO rDao
                   = new RouteDAO(getCurrentProject().getRealm())) {

            long id = dao
                  .getReadOnlySettings()
                  .get(UserSettings.UserSettingsKey.LAST_ROUTE_ID, 0l);
            if (id > 0) {
                return rDao.getByIdIfExists(RouteEntity.class, id);
            }
        }
        return Optional.empty();
    }
}
