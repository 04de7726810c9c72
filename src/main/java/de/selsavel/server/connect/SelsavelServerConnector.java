package de.selsavel.server.connect;

import de.selsavel.server.connect.ability.Restartable;
import de.selsavel.server.connect.ability.Sessionable;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolConnectedMessage;
import de.selsavel.server.connect.event.ToolDisconnectedMessage;
import de.selsavel.server.connect.transfer.MessageTransferManager;
import de.selsavel.server.controller.tools.ToolAssignmentController;
import de.selsavel.server.data.mass.jpa.dao.AbstractDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.keyvaluestore.DistributedKeyValueStore;
import de.selsavel.server.keyvaluestore.KeyValueStoreService;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.types.EventCycleUnit;

import java.io.Closeable;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

/**
 * {@link SelsavelServerConnector} represents the server class managing the
 * connected tools. Each connected tool is represented by {@link ToolConnector}.
 *
 */
public class SelsavelServerConnector implements Closeable {

    private static volatile SelsavelServerConnector instance;

    private static final Logger logger = LoggerFactory.getLogger(SelsavelServerConnector.class);

    /**
     * Stores all information about all connected tools. They are removed upon
     * disconnection and reconnection.
     */
    private final Map<String, ToolConnector> mapTools = new HashMap<>();

    /**
     * Stores all information about scheduled tasks, those of disconnected
     * devices are automatically removed.
     */
    private final Map<String, Map<UUID, ScheduledFuture<?>>> scheduledTasks = new HashMap<>();
    private final ScheduledExecutorService scheduledTaskService = Executors.newSingleThreadScheduledExecutor();

    private MessageTransferManager messageTransferManager = new MessageTransferManager();

    private DistributedKeyValueStore keyValueStore = KeyValueStoreService.getInstance().getDefaultStore();

    private void checkAuthenticated(Subject subject) {
        if (!subject.isAuthenticated()) {
            throw new IllegalStateException(String.format("security subject %s not authenticated!", subject));
        }
    }

    /**
     * Returns the instance used in the server part. May be null if not
     * initialized; in that case an error is logged.
     *
     * @return instance used server side
     */
    public static synchronized SelsavelServerConnector get() {
        if (instance == null) {
            logger.error("error getting server connector: instance null!");
        }
        return instance;
    }

    public MessageTransferManager getMessageTransferManager() {
        return messageTransferManager;
    }

    /**
     * This method is to be accessed when a tool connects but the connection is
     * not fully initialized yet. This methods ensures that the tool has been
     * added to the list mapTools field in the tool connector instance
     *
     * @param toolConn tool connection
     * @param keyValueStoreTimeout timeout in ms as the TTL for the key value store
     */
    public void onToolConnect(ToolConnector toolConn, long keyValueStoreTimeout) {
        //cancel current active tasks
        stopTasks(toolConn.getToolId());

        synchronized (mapTools) {
            logger.debug("tool connected: {}", toolConn.getToolId());
            // A reconnect with the same toolId replaces the earlier connector in the map.
            mapTools.put(toolConn.getToolId(), toolConn);

            // The connected flag, the event and the transfer manager callback all run while the
            // mapTools lock is held, so connect and disconnect steps for tools do not interleave.
            storeValue(toolConn, ToolCommunication.StorageKey.TOOL_CONNECTED, true, keyValueStoreTimeout);
            String sessionId = null;
            if (toolConn instanceof Sessionable){
                sessionId = ((Sessionable)toolConn).getSessionId();
            }
            ToolCommunication.publishEvent(toolConn,
                    ToolCommunication.CommunicationTopic.TOOL_CONNECTED,
                    new ToolConnectedMessage(toolConn.getToolId(), sessionId));

            messageTransferManager.onToolConnect(toolConn);
        }
    }

    /**
     * This method is to be accessed when a tool connects but the connection is
     * not fully initialized yet. This methods ensures that the tool has been
     * added to the list mapTools field in the tool connector instance
     *
     * @param toolConn tool connection
     */
    public void onToolConnect(ToolConnector toolConn) {
       // 0 is passed as the TTL for the connected flag. What 0 means is left to
       // ToolCommunication.storeValue.
       onToolConnect(toolConn, 0);
    }

    public void onToolDisconnect(ToolConnector toolConn, boolean closedAbnormally, String reasonPhrase) {
        logger.debug("tool disconnected: {}", toolConn.getToolId());

        synchronized (mapTools) {
            // A connector that was already replaced by a reconnect leaves the current one untouched.
            if (mapTools.get(toolConn.getToolId()) != toolConn) {
                return;
            }

            // The connected flag is removed before tasks are stopped and before the tool leaves
            // mapTools.
            removeValue(toolConn, ToolCommunication.StorageKey.TOOL_CONNECTED);

            // these tasks need to be cancelled
            stopTasks(toolConn.getToolId());

            mapTools.remove(toolConn.getToolId());

            ToolCommunication.publishEvent(toolConn, ToolCommunication.CommunicationTopic.TOOL_DISCONNECTED,
                    new ToolDisconnectedMessage(closedAbnormally, reasonPhrase));

            messageTransferManager.onToolDisconnect(toolConn);
        }
    }

    /**
     * Stores a value in the key value store for this tool
     *
     * @param toolConn tool connection valid
     * @param key key
     * @param value value
     * @param keyValueStoreTimeout timeout in milliseconds for the TTL of the value
     */
    public void storeValue(ToolConnector toolConn, ToolCommunication.StorageKey key, Object value, long keyValueStoreTimeout) {
        ToolCommunication.storeValue(keyValueStore, toolConn, key, value, keyValueStoreTimeout);
    }

    /**
     * Stores a value in the key value store for this tool
     *
     * @param toolConn tool connection valid
     * @param key key
     * @param value value
     */
    public void storeValue(ToolConnector toolConn, ToolCommunication.StorageKey key, Object value) {
        ToolCommunication.storeValue(keyValueStore, toolConn, key, value);
    }

    /**
     * Removes a value for a tool in the key value store
     * @param toolConn tool connection valid
     * @param key key
     * @return true if the value has been stored and has been removed now, false if it was not stored
     */
    public boolean removeValue(ToolConnector toolConn, ToolCommunication.StorageKey key) {
        return ToolCommunication.removeValue(keyValueStore, toolConn, key);
    }

    /**
     * Checks if a tool is connected.
     *
     * @param toolId tool id
     * @param subject subject
     */
    public boolean isToolConnected(String toolId, Subject subject) {
        return queryWithPermissions(
                subject,
                toolId,
                PermissionType.READ,
                () -> isToolConnected(toolId));
    }

    /**
     * Cancels scheduled tasks of the tool
     *
     * @param toolId tool id
     */
    private void stopTasks(String toolId){
        synchronized (scheduledTasks) {
            if (scheduledTasks.containsKey(toolId)) {
                for (Map.Entry<UUID, ScheduledFuture<?>> tasks : scheduledTasks.get(
                        toolId).entrySet()) {
                    // Cancelling with false lets a run already in progress finish. That run then
                    // finds the entry removed here and does not schedule again.
                    tasks.getValue().cancel(false);
                }
                scheduledTasks.remove(toolId);
            }
        }
    }

    /**
     * Returns whether a tool is connected or not.
     * @param toolId tool id
     * @return true if it is connected, false if not
     */
    public boolean isToolConnected(String toolId) {
        Objects.requireNonNull(toolId, "toolId cannot be null");

        // This read does not take the mapTools lock that onToolConnect and onToolDisconnect use
        // when writing.
        return mapTools.containsKey(toolId);
    }

    /**
     * Executes the {@link Supplier<T>} if the subject has the permission on the
     * tool with the given toolId. If not, a {@link SecurityException} is thrown.
     *
     * @param subject subject accessing the tool
     * @param toolId tool id
     * @param permission permission the subject has on the tool
     * @param executable runnable executed when the subject has the permission
     * @param <T> return value
     * @return object created by the supplier
     */
    private <T> T queryWithPermissions(Subject subject, String toolId, PermissionType permission, Supplier<T> executable) {
        checkAuthenticated(subject);
        // The category passed here is always "status", whatever permission is asked for.
        if (subjectHasToolPermission(subject, toolId, permission, "status")) {
            return executable.get();
        }

        throw new SecurityException("Unauthorized tool query!");
    }

    /**
     * Checks whether the subject has the permission on the tool.
     *
     * @param subject subject
     * @param toolId tool id
     * @param permission permission to evaluate
     * @param category target category
     * @return true if the subject has the permission on the tool; false, if not
     */
    private boolean subjectHasToolPermission(Subject subject, String toolId, PermissionType permission, String category) {
        Objects.requireNonNull(subject);
        Objects.requireNonNull(toolId);

        // A subject whose principal equals the toolId gets every permission on its own tool
        // without a lookup.
        if (toolId.equals(subject.getPrincipal())) {
            // tool is authenticated against itself
            return true;
        }

        // query the tool to evaluate permissions against project
        SelsavelTool tool = DAOs.with(UserDAO.class, (dao) -> dao.findToolById(toolId));

        // project which the tool is linked to
        CustomerProject linkedProject = ToolAssignmentController.getLinkedProject(tool);
        // With no linked project, both ids stay 0 and are passed to the checker unchanged.
        long projectId = 0;
        long realmId = 0;
        if (linkedProject != null) {
            projectId = linkedProject.getId();
            realmId = linkedProject.getRealm().getId();
        }

        return PermissionChecker.check()
                .forTool(tool)
                .withProjectId(projectId)
                .withRealmId(realmId)
                .hasPermission(subject, permission);
    }

    @Deprecated
    public ToolConnector getToolControl(SelsavelTool info, Subject securitySubject) {
        if (!mapTools.containsKey(info.getToolId())) {
            logger.warn("tool not connected: {}", info.getToolId());
            return null;
        }
        return mapTools.get(info.getToolId());
    }

    @Deprecated
    public ToolConnector getToolControl(String toolId) {
        // The tool is loaded from the DAO only to get its id back for the map lookup. The subject
        // is passed on but not used.
        return getToolControl(AbstractDAO.with(UserDAO.class, (dao) -> dao.findToolById(toolId)), Subjects.getSubject());
    }

    public static synchronized void init() {
        // Only one instance may exist; closeServer must run before init can be called again.
        if (instance != null) {
            throw new IllegalStateException("major screw-up! multiple init SelsavelServerconnector");
        }

        instance = new SelsavelServerConnector();
    }

    public static synchronized void init(SelsavelServerConnector instance) {
        Validate.notNull(instance, "server instance must not be null!");
        if (SelsavelServerConnector.instance != null) {
            throw new IllegalStateException("major screw-up! multiple init SelsavelServerconnector");
        }
        SelsavelServerConnector.instance = instance;
    }

    public boolean cancelScheduledTask(String toolId, UUID taskId) {
        synchronized (scheduledTasks) {
            if (scheduledTasks.containsKey(toolId) == true && scheduledTasks.get(toolId).containsKey(taskId) == true) {
                scheduledTasks.get(toolId).get(taskId).cancel(false);
                // cancel(false) does not stop a run already in progress. The entry is only removed
                // when the future reports done; otherwise it stays and false is returned.
                if (scheduledTasks.get(toolId).get(taskId).isDone() == true) {
                    scheduledTasks.get(toolId).remove(taskId);
                    return true;
                }
            }
        }
        return false;
    }

    public static synchronized void closeServer() {
        if (instance == null) {
            throw new IllegalStateException();
        }

        // The instance is closed before the static field is cleared, so get() still returns it
        // while close runs.
        instance.close();
        instance = null;
    }

    /**
     * checks if an instance is available on the server side
     *
     * @return true if the instance on the server side exists and false if not
     */
    public static synchronized boolean exists() {
        return instance != null;
    }

    @Override
    public synchronized void close() {
        if (messageTransferManager != null) {
            messageTransferManager.shutdown();
        }

        if (scheduledTaskService != null) {
            scheduledTaskService.shutdownNow();
        }
        
        for (ToolConnector tc : mapTools.values()) {
            tc.close();
        }
    }

    /**
     * get all scheduled tasks of connected tools
     *
     * @return collection of tasks
     */
    public Collection<UUID> getScheduledTasks() {
        // This reads scheduledTasks without its lock; the list is a copy of the ids present at
        // call time.
        return scheduledTasks.values().stream().flatMap(scheduledFutureMap -> scheduledFutureMap.keySet().stream()).collect(Collectors.toList());
    }

    /**
     * Checks whether a specific {@link ScheduledTask} is already scheduled
     *
     * @param toolId tool id
     * @param taskId task id
     * @return true if scheduled, false if not
     */
    public boolean hasScheduledTask(String toolId, UUID taskId) {
        synchronized (scheduledTasks) {
            return scheduledTasks.containsKey(toolId) == true && scheduledTasks.get(toolId).containsKey(taskId) == true;
        }
    }

    /**
     * Schedules a task for the tool
     *
     * @param toolId tool id
     * @param taskRunnable task
     * @param startTime starting time
     * @param eventDelayValue value of the event delay
     * @param eventDelayUnit {@link de.selsavel.server.types.EventCycleUnit} for the
     * delay value
     * @param cyclic defines if the events keeps on happening or not
     * @param delayedStart defines if the first event might be delayed according
     * to startTime
     * @return the taskId if the tool exists, null if not
     */
    public UUID scheduleTask(String toolId, Runnable taskRunnable, OffsetDateTime startTime, int eventDelayValue, EventCycleUnit eventDelayUnit, boolean cyclic, boolean delayedStart) {
        // Tasks are only accepted for connected tools; for an unknown toolId null is returned and
        // nothing is scheduled.
        if (isToolConnected(toolId) == true) {
            synchronized (scheduledTasks) {
                // Each task gets a fresh random id that callers use later to cancel it or check
                // for it.
                UUID uuid = UUID.randomUUID();

                ScheduledTask toolTask = new ScheduledTask(taskRunnable, startTime, eventDelayValue, eventDelayUnit, cyclic, toolId, uuid);
                // Without delayedStart the first run happens at once; nextTaskDelay still advances
                // startTime past now so later cycles follow the configured grid.
                long intialDelay = delayedStart ? toolTask.nextTaskDelay() : 0;
                // All delays from nextTaskDelay are in nanoseconds, so the unit here has to stay
                // NANOSECONDS.
                ScheduledFuture<?> taskFuture = scheduledTaskService.schedule(toolTask, intialDelay, TimeUnit.NANOSECONDS);

                if (scheduledTasks.containsKey(toolId) == false) {
                    scheduledTasks.put(toolId, new HashMap<>());
                }
                scheduledTasks.get(toolId).put(uuid, taskFuture);

                return uuid;
            }
        }
        return null;
    }

    /**
     * TaskRunnable which can be scheduled. Holds information like the delay and
     * cycle which can be converted into a delay {@link #nextTaskDelay() }. The
     * overridden {@link #run()} allows a cyclic behavior of the task execution
     */
    protected class ScheduledTask implements Runnable {

        // the next planned start of the taskRunnable
        private OffsetDateTime startTime;
        // unit of the event delay
        private final EventCycleUnit eventDelayUnit;
        // event delay
        private int eventDelayValue = 0;

        private final Runnable taskRunnable;

        private final boolean cyclic;
        private final String toolId;
        private final UUID taskId;

        /**
         * constructor
         *
         * @param taskRunnable task to be executed
         * @param startTime initial start time of the first execution
         * @param eventDelayValue value the {@code eventDelay} is multiplied
         * with. one to use {@code eventDelay} directly
         * @param eventDelayUnit defining the unit of the {@code eventDelay}
         * which is then multiplied with {@code eventDelayValue}
         * @param cyclic if true, the task will be executed in the specified
         * time, if false, only once
         * @param toolId id of the tool which is executed
         * @param taskId id of this scheduled task
         */
        public ScheduledTask(Runnable taskRunnable, OffsetDateTime startTime, int eventDelayValue, EventCycleUnit eventDelayUnit, boolean cyclic, String toolId, UUID taskId) {
            Objects.requireNonNull(taskRunnable);
            Objects.requireNonNull(startTime);
            Objects.requireNonNull(eventDelayUnit);
            Objects.requireNonNull(toolId);
            Objects.requireNonNull(taskId);

            // A value below one would never move startTime forward, so nextTaskDelay would loop
            // forever.
            if (eventDelayValue < 1) {
                throw new IllegalArgumentException("Cycle value cannot be less than one");
            }

            this.startTime = startTime;
            this.eventDelayUnit = eventDelayUnit;
            this.eventDelayValue = eventDelayValue;
            this.taskRunnable = taskRunnable;
            this.cyclic = cyclic;
            this.toolId = toolId;
            this.taskId = taskId;
        }

        @Override
        public void run() {
            try {
                taskRunnable.run();
            } catch (RuntimeException e) {
                logger.error("scheduled task {} of tool {} failed", taskId, toolId, e);
            }
            if (cyclic == true) {
                // The map is changed under the scheduledTasks lock like in the other methods.
                synchronized (scheduledTasks) {
                    Map<UUID, ScheduledFuture<?>> toolTasks = scheduledTasks.get(toolId);
                    if (toolTasks == null || !toolTasks.containsKey(taskId) || scheduledTaskService.isShutdown()) {
                        return;
                    }
                    if (toolTasks.get(taskId).isCancelled()) {
                        toolTasks.remove(taskId);
                        return;
                    }
                    // Cyclic tasks are never scheduled at a fixed rate; each run schedules its next
                    // run, so the next start is measured from the grid, not from when this run
                    // finished.
                    ScheduledFuture<?> toolTask = scheduledTaskService.schedule(this, nextTaskDelay(), TimeUnit.NANOSECONDS);

                    // The new future replaces the finished one under the same taskId, so
                    // cancelScheduledTask and stopTasks always reach the pending run.
                    toolTasks.put(taskId, toolTask);
                }
            }
        }

        /**
         * Calculates and sets the delay according to the cycle between the
         * previous taskStartTime and the next planned start on the client
         * side.<br>
         * If the action is time-critical it is strongly advised to only call
         * this method and not {@link #getNextStartingTime()} and plan that
         * value somewhere else, because this call might take a while, however
         * this method might not
         * @return delay between now and the next start
         */
        public long nextTaskDelay() {
            // increase startTime by eventDelay until it is in the future
            // (wait for next planned execution time)
            while (OffsetDateTime.now(ZoneOffset.UTC).until(startTime, ChronoUnit.NANOS) <= 0) {
                switch (eventDelayUnit) {
                    case SECOND:
                        startTime = startTime.plusSeconds(eventDelayValue);
                        break;
                    case MINUTE:
                        startTime = startTime.plusMinutes(eventDelayValue);
                        break;
                    case HOUR:
                        startTime = startTime.plusHours(eventDelayValue);
                        break;
                    case DAY:
                        startTime = startTime.plusDays(eventDelayValue);
                        break;
                    case WEEK:
                        startTime = startTime.plusWeeks(eventDelayValue);
                        break;
                    case MONTH:
                        startTime = startTime.plusMonths(eventDelayValue);
                        break;
                    case YEAR:
                        startTime = startTime.plusYears(eventDelayValue);
                        break;
                    default:
                        // unimplemented enum value!
                }
            }

            // now is read again after the loop, so the result is measured from the end of the
            // loop. It can be zero or negative if time passes startTime in between.
            return OffsetDateTime.now(ZoneOffset.UTC).until(startTime, ChronoUnit.NANOS);
        }

        /**
         * Returns the next planned start time, which is not necessarily the
         * next execution time, because of execution delay
         * @return next planned start
         */
        public OffsetDateTime getNextStartingTime() {
            return startTime;
        }        
    }

    public void restartTool(String toolId) {
        Objects.requireNonNull(toolId);
        // The connector is looked up through the DAO-backed getToolControl, so a tool that exists
        // only in mapTools and not in the DAO may not be found.
        if (isToolConnected(toolId)) {
            ToolConnector toolConnector = getToolControl(toolId);
            if (toolConnector instanceof Restartable) {
                ((Restartable) toolConnector).restart();
            } else {
                logger.error("Device has not restart functionality");
            }
        } else {
            logger.error("{} is offline and therfore cannot be restarted", toolId);
        }
    }
}
