/*
 * Bridges one tool's WebSocket session to the server: it sends JSON control requests for the
 * tool's configuration version, its configuration and its channel characteristic values, and turns
 * the binary replies into published events and stored KPI value sets. On connect it subscribes to
 * tool-communication and asset-link events, asks for the config version, then rebuilds one
 * scheduled value-request task per characteristic asset and starts a recurring ping. The tasks map
 * ties each characteristic to its scheduled task and a hash of that task's schedule and request,
 * so a refresh only reschedules what changed. Incoming value batches are checked against the
 * configuration version stored for the tool, and any error status stops all tasks and publishes a
 * configuration error event. Closing unsubscribes, cancels tasks, closes the session and publishes
 * the same error event.
 */
package de.selsavel.server.connect.tool.vlx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.PublishedSendCallback;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ability.Pingable;
import de.selsavel.server.connect.ability.Refreshable;
import de.selsavel.server.connect.ability.Restartable;
import de.selsavel.server.connect.api.ConnectApiConnector;
import de.selsavel.server.connect.event.CharacteristicsMessage;
import de.selsavel.server.connect.event.ConfigurationErrorMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.state.code.ToolConnectorStatusCode;
import de.selsavel.server.connect.tool.vlx.message.ChannelCharacteristicValueRequest;
import de.selsavel.server.connect.tool.vlx.message.ChannelCharacteristicValueResponse;
import de.selsavel.server.connect.transfer.BinaryTransfer;
import de.selsavel.server.connect.transfer.MessageTransferManager;
import de.selsavel.server.connect.ws.jsr356.Jsr356WebSocketConnector;
import de.selsavel.server.connect.ws.jsr356.Jsr356WebSocketToolServer;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AbstractDAO;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.data.services.ToolConnectorService;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.messages.TextMessage;
import de.selsavel.server.events.types.AssetLinkChangedEvent;
import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.importer.converter.dto.VlChannelWrapper;
import de.selsavel.server.importer.converter.dto.VlDspEntry;
import de.selsavel.server.importer.extractor.VLXConverter;
import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.types.EventCycleUnit;
import de.selsavel.tools.SerializationTools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;
import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocketclient.ConimonBinaryObject;

public class VLXWsConnector extends ConnectApiConnector implements Jsr356WebSocketConnector, Restartable, Pingable, Refreshable {

	/**
	 * Command names double as the keys under which the constructor registers reply consumers, so a
	 * reply is routed by the same string its request was sent with.
	 */
	public static final String COMMAND_CONFIG_VERSION = "config_version";

	public static final String COMMAND_CONFIG = "config";

	public static final String COMMAND_CHARACTERISTIC_VALUE = "channel_characteristic_value";

	/**
	 * JSON key read from the parameters of control messages and of binary-transfer headers to get
	 * the tool's configuration version string.
	 */
	protected static final String JSON_PROPERTY_VERSION = "version";

	/**
	 * Period of the recurring ping task scheduled in onConnect, in the SECOND unit passed
	 * alongside it.
	 */
	protected static final int TOOL_PING_CYCLE_SECONDS = 30;

	/**
	 * Passed both to onToolConnect and to storeValue after each answered ping, so the connected
	 * flag is refreshed with the same value each heartbeat.
	 */
	protected static final int TOOL_CONNECTED_TIMOUT = 60 * 1000;

	/**
	 * Pool argument given to every submitMessage call, so all three request kinds share the same
	 * pool value.
	 */
	private static final int VLX_TASK_POOL = 1;

	private static final Logger logger = LoggerFactory.getLogger(VLXWsConnector.class);

	/**
	 * Maps each characteristic asset to the scheduled value-request task for it; refresh and
	 * stopTasks lock on this map while reading and changing it.
	 */
	private final Map<AssetEntity, TaskIdentifier> tasks = new HashMap<>();
	private final Session toolSession;
	private final SubscriptionSet subscriptions = new SubscriptionSet();
	/**
	 * Added to every outgoing text message as "messageCounter" and incremented after each use, so
	 * the first message carries 0, the next 1, and so on for the life of this connector.
	 */
	private int messageCounter = 0;
	private final AssetEntityTreeService treeService = SpringContext.getBean(AssetEntityTreeService.class);

	/**
	 * The reply consumers are registered here, before any request can be sent, so a reply to the
	 * first config-version request in onConnect already has a handler.
	 */
	public VLXWsConnector(String toolId, Jsr356WebSocketToolServer server, Session session) {
		super(toolId, SerializationTools.getMessageGson());
		this.toolSession = session;
		registerControlMessageConsumer(COMMAND_CONFIG_VERSION, this::onConfigVersion);
		registerBinaryMessageConsumer(COMMAND_CHARACTERISTIC_VALUE, this::onChannelCharacteristicValue);
		registerBinaryMessageConsumer(COMMAND_CONFIG, this::onConfig);
	}

	/**
	 * Two tasks count as the same when start time, cycle value, cycle unit and request all hash
	 * equally; the request's own hashCode takes part, so a request for channel 2 entry 0 and one
	 * for channel 2 entry 1 give different hashes.
	 */
	private static int generateTaskConfigurationHash(OffsetDateTime startTime, int eventDelayValue, EventCycleUnit eventDelayUnit, ChannelCharacteristicValueRequest channelRequest) {
		return Objects.hash(startTime, eventDelayValue, eventDelayUnit, channelRequest);
	}

	/**
	 * Each subscription is added to one SubscriptionSet so that unsubscribeEvents can drop them
	 * all in one call on close.
	 */
	private void subscribeEvents() {
		subscriptions.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG_VERSION, (message, meta) -> {
			requestConfigVersion();
		}));
		subscriptions.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG, (message, meta) -> {
			requestConfig();
		}));
		subscriptions.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_RESTART, (message, meta) -> {
			SelsavelServerConnector.get().restartTool(toolId);
		}));

		// Asset-link events are only subscribed when the tool has a project, because the topic is
		// built from the project id; without one the connector still runs but never refreshes on
		// link changes.
		Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(toolId);
		if (optProject.isPresent()) {
			String topic = AssetLinkChangedEvent.generateEventTopic(optProject.get().getId());
			UUID assetEventsUUID = Events.getInstance().subscribeGenericEvent(topic, AssetLinkChangedEvent.class, (channelMappingChangedEvent, eventMetaData) -> {
				onAssetEvent(channelMappingChangedEvent);
			});

			subscriptions.add(new SubscriptionSet.Subscription(topic, assetEventsUUID));
		} else {
			logger.warn("{} can't subscribe for asset events: no project for tool", toolId);
		}
	}

	private void unsubscribeEvents() {
		subscriptions.unsubscribeAll();
	}

	/**
	 * Order matters: subscriptions come first so no requested event is missed, then the tool is
	 * registered as connected, the config version is requested, restart builds the value tasks,
	 * and finally the ping task starts now and repeats every 30 seconds.
	 */
	@Override
	public synchronized void onConnect() {
		logger.info("{} connect done!", getToolLogIdentifier());
		subscribeEvents();
		SelsavelServerConnector.get().onToolConnect(this, TOOL_CONNECTED_TIMOUT);
		requestConfigVersion();
		restart();
		SelsavelServerConnector.get().scheduleTask(getToolId(), this::ping, OffsetDateTime.now(), TOOL_PING_CYCLE_SECONDS, EventCycleUnit.SECOND, true, false);
	}

	@Override
	public void close() {
		close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Manually closed connection"));
	}

	/**
	 * Only the session this connector was built with may close it; a close callback for any other
	 * session is logged and otherwise ignored.
	 */
	@Override
	public synchronized void onClose(final Session session, CloseReason closeReason) {
		if (session == toolSession) {
			close(closeReason);
		} else {
			logger.warn("{} sessions not equal - session id {} != {}", getToolLogIdentifier(), toolSession.getId(), session.getId());
		}
	}

	/**
	 * Runs even when the tool is no longer registered as connected: in that case only the session
	 * is closed and the error event is sent, while the disconnect notice and task cancelling are
	 * skipped.
	 */
	public void close(CloseReason closeReason) {
		unsubscribeEvents();
		if (SelsavelServerConnector.exists() && SelsavelServerConnector.get().isToolConnected(getToolId())) {
			// The second argument is true for every close code other than NORMAL_CLOSURE, so a
			// heartbeat failure or scheduling failure is reported differently from a manual close.
			SelsavelServerConnector.get().onToolDisconnect(this, closeReason.getCloseCode() != CloseReason.CloseCodes.NORMAL_CLOSURE, closeReason.getReasonPhrase());
			// Only tasks the scheduler still holds are cancelled, then the whole map is cleared so
			// a later refresh starts from no tasks.
			tasks.values().stream().filter(t -> SelsavelServerConnector.get().hasScheduledTask(getToolId(), t.taskId)).forEach(t -> {
				SelsavelServerConnector.get().cancelScheduledTask(getToolId(), t.taskId);
			});
			tasks.clear();
		}

		if (toolSession != null && toolSession.isOpen()) {
			try {
				logger.info("{} closing websocket session", VLXConnectorService.getToolIdString(getToolId()));
				toolSession.close();
			} catch (IOException e) {
				logger.error("error closing session.", e);
			}
		}

		// The configuration error event is published on every close, manual ones included,
		// whenever the tool has a project.
		Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(toolId);
		if (optProject.isPresent()) {
			logger.info("Tool connection closed! Sending Adhoc Report event");
			Events.getInstance().publishGenericEvent(ConfigurationErrorMessage.generateEventTopic(), new ConfigurationErrorMessage(new Exception("Tool connection closed!"), optProject.get(), toolId));
		}

		logger.info("{} closed Reason={}", getToolLogIdentifier(), closeReason.getReasonPhrase());
	}

	@Override
	public void disconnect() {
		close();
	}

	@Override
	public void disconnect(CloseReason closeReason) {
		close(closeReason);
	}

	/**
	 * Cancels every scheduled value-request task under the map lock and empties the map; called by
	 * restart and by processToolError, so any error status leaves the tool with no running tasks.
	 */
	public void stopTasks() {
		logger.info("{} {} - stopping {} task(s)", getToolId(), getStatusCode().toMessage(), tasks.size());
		synchronized (tasks) {
			for (TaskIdentifier task : tasks.values()) {
				SelsavelServerConnector.get().cancelScheduledTask(getToolId(), task.taskId);
			}
			tasks.clear();
		}
	}

	/**
	 * Cancels one task and removes its map entry by value; TaskIdentifier equality compares both
	 * task id and hash, so only the entry holding that exact task is removed.
	 */
	public void stopTask(TaskIdentifier task) {
		SelsavelServerConnector.get().cancelScheduledTask(getToolId(), task.taskId);
		tasks.values().remove(task);
	}

	/**
	 * Unlike refresh alone, restart first drops all tasks, so refresh schedules every
	 * characteristic again instead of keeping tasks whose hash is unchanged.
	 */
	@Override
	public void restart() {
		logger.info("{} - Stopping tasks prior to restart...", getToolId());
		stopTasks();
		refresh();
	}

	/**
	 * Sets status OK first so a previous error is cleared; any failed lookup below replaces it
	 * through processToolError, which also stops all tasks.
	 */
	@Override
	public void refresh() {
		try {
			setStatusCode(ToolConnectorStatusCode.OK);
			Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(getToolId());
			if (optProject.isEmpty()) {
				logger.warn("{} has no assigned project!", getToolId());
				processToolError(ToolConnectorStatusCode.ERROR_NO_PROJECT);
				return;
			}
			try (AttributeDAO attribDao = new AttributeDAO(optProject.get().getRealm())) {
				VLXConnectorService vlxService = EntityServiceFactory.create(VLXConnectorService.class, attribDao);
				Optional<DataAcquisitionAssetEntity> optToolAsset = vlxService.getToolDataAcquisitionAssetEntity(getToolId());
				if (optToolAsset.isEmpty()) {
					logger.warn("{} not found in database", getToolId());
					processToolError(ToolConnectorStatusCode.ERROR_NOT_IN_DATABASE);
					return;
				}
				Optional<List<ChannelMetaAssetEntity>> optChannels = vlxService.getToolEntityChannels(getToolId());
				if (optChannels.isEmpty()) {
					logger.error("{} cannot retrieve channel information", getToolId());
					processToolError(VLXWsConnectorStatusCode.ERROR_CONFIG_MISSING);
					return;
				}
				Optional<VlConfigWrapper> configWrapper = vlxService.getConfigWrapper(getToolId());
				if (configWrapper.isEmpty()) {
					logger.error("{} configuration missing in project {}", getToolId(), optProject.get());
					processToolError(VLXWsConnectorStatusCode.ERROR_CONFIG_MISSING);
					return;
				}

				VlEntityConverter vlEntityConverter = new VlEntityConverter(configWrapper.get());

				// Maps each KPI key of the stored configuration to its channel index and
				// monitoring-entry index, e.g. channel 1 with three monitoring entries can yield
				// keys for (1,0), (1,1) and (1,2); entries without a key are left out.
				Map<String, Pair<Integer, Integer>> mapKeyToIndex = new HashMap<>();

				for (int i = 0; i < vlEntityConverter.getVlConfig().getChannels().size(); i++) {
					VlChannelWrapper channelWrapper = vlEntityConverter.getVlConfig().getChannels().get(i);
					VlDspEntry dsp = channelWrapper.getDsp();

					for (int j = 0; j < dsp.getMonitoringEntries().size(); j++) {
						Optional<String> optKey = vlEntityConverter.getKpiKey(toolId, i, j);
						if (optKey.isPresent()) {
							mapKeyToIndex.put(optKey.get(), Pair.of(i, j));
						}
					}
				}

				synchronized (tasks) {
					final List<ChannelMetaAssetEntity> channels = optChannels.get();
					EntityId<ConfigurationSet> configSetID = EntityId.of(optProject.get().getProjectConfiguration());

					// Collects every part of the tool's channels within the project configuration
					// that is a Characteristic; these assets decide which tasks should exist.
					List<AssetEntity> characteristics = channels.stream()
							.flatMap(channel -> treeService.getPartsEntities(configSetID, EntityId.of(channel)))
							.filter(assetEntity -> assetEntity.isA(EntityType.FixedEntityType.Characteristic))
							.collect(Collectors.toList());

					// Tasks for characteristics no longer under any channel are gathered into a
					// separate list before stopping, because stopTask changes the map being
					// streamed.
					List<TaskIdentifier> stoppableTasks = tasks.entrySet().stream()
							.filter(e -> !characteristics.contains(e.getKey()))
							.map(Map.Entry::getValue)
							.collect(Collectors.toList());

					stoppableTasks.forEach(this::stopTask);

					for (AssetEntity characteristic : characteristics) {
						// An empty setup means no active KPI assignment, no recording
						// configuration or no matching channel index; such a characteristic gets
						// its task stopped in the else branch.
						Optional<Pair<Pair<Integer, Integer>, RecordingConfigurationEntity>> optRequestSetup = createTaskSetup(characteristic, optProject.get(), mapKeyToIndex);
						if (optRequestSetup.isPresent()) {
							Pair<Pair<Integer, Integer>, RecordingConfigurationEntity> requestSetup = optRequestSetup.get();
							Pair<Integer, Integer> index = requestSetup.getLeft();
							RecordingConfigurationEntity recordingConf = requestSetup.getRight();

							ChannelCharacteristicValueRequest ccvRequest = new ChannelCharacteristicValueRequest(gson);
							logger.debug("{} start channel {} characteristic {}", getToolId(), index.getLeft(), index.getRight());
							// Each request asks for exactly one characteristic: the channel index
							// with a single monitoring-entry index.
							ccvRequest.putChannel(index.getLeft(), Collections.singletonList(index.getRight()));

							int configHash = generateTaskConfigurationHash(recordingConf.getStartTime(), recordingConf.getCycleValue(), recordingConf.getCycleUnit(), ccvRequest);
							// The hash is compared against all tasks, not only this
							// characteristic's, so when any task already has an equal hash no new
							// task is scheduled for this characteristic.
							boolean taskPresent = tasks.values().stream().anyMatch(task -> task.configHash == configHash);
							if (!taskPresent) {
								// A characteristic whose setup changed still has its old task
								// under the same key; it is cancelled before the new one replaces
								// the map entry.
								if (tasks.containsKey(characteristic)) {
									stopTask(tasks.get(characteristic));
								}
								UUID taskId = SelsavelServerConnector.get().scheduleTask(
										getToolId(),
										() -> requestChannelCharacteristicValue(ccvRequest),
										recordingConf.getStartTime(), recordingConf.getCycleValue(), recordingConf.getCycleUnit(),
										true, true);
								tasks.put(characteristic, new TaskIdentifier(taskId, configHash));
								logger.debug("{} started new task with config hash {}", getToolId(), configHash);
							} else {
								logger.debug("{} task already present with config hash {}, did not start new task", getToolId(), configHash);
							}
						} else {
							List<TaskIdentifier> matchingTasks = tasks.entrySet().stream()
									.filter(e -> e.getKey().equals(characteristic))
									.map(Map.Entry::getValue)
									.collect(Collectors.toList());

							matchingTasks.forEach(this::stopTask);
						}
					}
				}


			}
		} catch (Exception e) {
			logger.error("{} could not schedule tasks for tool  {} {}", getToolLogIdentifier(), e.getClass().getSimpleName(), e.getMessage());
			close(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "scheduling failed"));
		}
	}

	/**
	 * Returns the channel and entry indexes plus the recording configuration for one
	 * characteristic, or empty when any piece is missing; throws for a non-characteristic asset, a
	 * case refresh never passes since it filters by type first.
	 */
	private Optional<Pair<Pair<Integer, Integer>, RecordingConfigurationEntity>> createTaskSetup(final AssetEntity characteristic, CustomerProject project, final Map<String, Pair<Integer, Integer>> mapKeyToIndex) {
		if (!characteristic.isA(EntityType.FixedEntityType.Characteristic)) {
			throw new IllegalArgumentException("asset is not a characteristic");
		}
		try (AttributeDAO attribDao = new AttributeDAO(project.getRealm())) {
			KpiToAssetAssignmentService kpiAssignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, attribDao);
			Optional<KpiToAssetAssignmentEntity> kpiAssignment = kpiAssignmentService.getCurrentlyActiveVersionForAsset(characteristic, project.getProjectConfiguration());

			if (kpiAssignment.isEmpty()) {
				return Optional.empty();
			}

			// The MeasurementEventInterval attribute supplies the start time, cycle value and
			// cycle unit that refresh uses to schedule the task.
			Optional<RecordingConfigurationEntity> optRecordingConf = attribDao.getAttributeValue(characteristic, project.getProjectConfiguration(), Attributes.CoreAttribute.MeasurementEventInterval, RecordingConfigurationEntity.class);

			if (optRecordingConf.isEmpty()) {
				logger.debug("{} no recording configuration", getToolId());
				return Optional.empty();
			}

			final String kpiKey = kpiAssignment.get().getKpi().getKey();

			// The lookup uses the KPI key of the active assignment, so a KPI not present in the
			// tool's stored configuration has no index and no task.
			Pair<Integer, Integer> characteristicIndex = mapKeyToIndex.get(kpiAssignment.get().getKpi().getKey());
			if (characteristicIndex == null) {
				logger.info("{} - Channel index could not be found for kpi with id {}!", getToolId(), kpiKey);
				return Optional.empty();
			}

			return Optional.of(Pair.of(characteristicIndex, optRecordingConf.get()));
		}
	}


	/**
	 * A closed or missing session fails through the callback without sending; otherwise the
	 * message is serialized to a JSON tree, stamped with the counter and sent asynchronously, with
	 * the send result forwarded to the callback.
	 */
	@Override
	public void sendAsText(ControlMessage m, SendCallback callback) {
		if (toolSession == null || !toolSession.isOpen()) {
			callback.writeFailed(new IOException("sendAsText Error - session not open!"));
		} else {
			JsonObject jsonObject = gson.toJsonTree(m).getAsJsonObject();
			jsonObject.addProperty("messageCounter", messageCounter++);
			String json = gson.toJson(jsonObject);

			logger.debug("{} send {}", getToolLogIdentifier(), json);
			toolSession.getAsyncRemote().sendText(json, r -> {
				if (r.isOK()) {
					callback.writeSuccess();
				} else {
					callback.writeFailed(r.getException());
				}
			});
		}

	}

	/**
	 * Text that is not valid JSON for a ControlMessage is logged at debug level and dropped; valid
	 * messages go to the consumers registered for their command.
	 */
	@Override
	public void onTextMessageReceived(String message) {
		ControlMessage ctrl = null;
		try {
			ctrl = gson.fromJson(message, ControlMessage.class);
		} catch (JsonSyntaxException ex) {
			logger.debug("onTextMessage exception", ex);
			return;
		}
		notifyControlMessageListener(ctrl);
	}

	@Override
	public void onBinaryMessageReceived(ConimonBinaryObject message) {
		notifyBinaryMessageListener(message);
	}

	/**
	 * The overloads without a callback use a PublishedSendCallback for this connector; all request
	 * methods return the message id, which is also the key of the stored callback.
	 */
	public long requestConfigVersion() {
		return requestConfigVersion(new PublishedSendCallback(this));
	}

	public long requestConfigVersion(SendCallback callback) {
		logger.info("{} requestConfigVersion", getToolLogIdentifier());

		ControlMessage message = new ControlMessage(COMMAND_CONFIG_VERSION);

		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		// The callback is stored under the message id before submitting, so a reply processed
		// right after submission can already find it.
		requestCallbacks.put(message.getMsgId(), callback);
		// The three request methods submit with identical parameters and attach the same update
		// listener; they differ only in the control message they build.
		mtm.submitMessage(this,
				message,
				false,
				3,
				Duration.ofMillis(3000),
				VLX_TASK_POOL)
				.addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}

	public long requestConfig() {
		return requestConfig(new PublishedSendCallback(this));
	}

	public long requestConfig(SendCallback callback) {
		logger.debug("{} request config", getToolId());
		ControlMessage message = new ControlMessage(COMMAND_CONFIG);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		requestCallbacks.put(message.getMsgId(), callback);
		mtm.submitMessage(this,
				message,
				false,
				3,
				Duration.ofMillis(3000),
				VLX_TASK_POOL)
				.addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}

	public long requestChannelCharacteristicValue(ChannelCharacteristicValueRequest channelRequest) {
		return requestChannelCharacteristicValue(channelRequest, new PublishedSendCallback(this));
	}

	/**
	 * A null request fails fast here, before any callback is stored or message queued.
	 */
	public long requestChannelCharacteristicValue(ChannelCharacteristicValueRequest channelRequest, SendCallback callback) {
		Objects.requireNonNull(channelRequest, "Cannot send null");

		logger.debug("{} request channel(s) {}", getToolId(), channelRequest);

		ControlMessage message = channelRequest.getControlMessage(COMMAND_CHARACTERISTIC_VALUE);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		requestCallbacks.put(message.getMsgId(), callback);
		mtm.submitMessage(this,
				message,
				false,
				3,
				Duration.ofMillis(3000),
				VLX_TASK_POOL)
				.addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}

	/**
	 * A version in the parameters is checked against the stored one, and the CONFIG_VERSION event
	 * is published whether or not the check passes; parameters that are not a JSON object or lack
	 * "version" are ignored without a log.
	 */
	protected void onConfigVersion(ControlMessage message) {

		String configVersion = null;

		if (message.isWithParams()) {
			JsonElement parameter = message.getJsonParameter();
			if (parameter.isJsonObject()) {
				JsonObject parameterObject = parameter.getAsJsonObject();
				if (parameterObject.has(JSON_PROPERTY_VERSION)) {
					configVersion = parameterObject.get(JSON_PROPERTY_VERSION).getAsString();
					verifyConfigVersion(configVersion);

					ToolCommunication.publishEvent(this,
							ToolCommunication.CommunicationTopic.CONFIG_VERSION,
							new TextMessage(configVersion));
				}
			}
		} else {
			logger.warn("Received config version message without version params");
		}
	}

	/**
	 * Copies the remaining payload bytes into an array, which advances the buffer's position, then
	 * reads the version from the RAW header and unpacks the configuration; any failure in
	 * unpacking is published as CONFIG_ERROR instead of thrown.
	 */
	protected void onConfig(ConimonBinaryObject config) {
		if (config instanceof BinaryTransfer) {
			BinaryTransfer transfer = (BinaryTransfer) config;
			logger.info("{} Bytes VLX Config received", transfer.getPayload().remaining());
			byte[] configData = new byte[transfer.getPayload().remaining()];
			transfer.getPayload().get(configData);

			String configVersionString = extractVersion(transfer.getHeaders());

			try {
				VlConfigWrapper configWrapper = readConfig(configData);
				// The version from the header, which may be null when the header lacks it, is
				// stored in the parsed configuration before it is published as JSON.
				configWrapper.getConfig().setVersionString(configVersionString);
				ToolCommunication.publishEvent(this,
						ToolCommunication.CommunicationTopic.CONFIG_DATA,
						new TextMessage(configWrapper.toJson()));
			} catch (Exception e) {
				logger.warn("Unable to unpack configuration from vlx device {}", getToolId(), e);
				ToolCommunication.publishEvent(this,
						ToolCommunication.CommunicationTopic.CONFIG_ERROR,
						new TextMessage(e.getMessage()));
			}

		} else {
			// Only BinaryTransfer messages carry the headers and payload this handler reads.
			throw new IllegalArgumentException("Config transfer is only supported by BinaryTransfer");
		}
	}

	/**
	 * Returns the "version" parameter of the control message stored as JSON text in the RAW
	 * header, or null when the header, the parameters or the property is absent.
	 */
	protected String extractVersion(Map<String, Object> headers) {
		if (headers.containsKey(BinaryTransfer.TransferHeader.RAW.getHeaderKey())) {
			ControlMessage configMessage = gson.fromJson((String) headers.get(BinaryTransfer.TransferHeader.RAW.getHeaderKey()), ControlMessage.class);

			if (configMessage.isWithParams()) {
				JsonObject configParameters = configMessage.getJsonParameter().getAsJsonObject();
				if (configParameters.has(JSON_PROPERTY_VERSION)) {
					return configParameters.get(JSON_PROPERTY_VERSION).getAsString();
				}
				logger.warn("Missing version property");
			} else {
				logger.warn("Missing version params");
			}
		}
		return null;
	}

	/**
	 * The config bytes go through VLXConverter to get text, which readConfig then parses into a
	 * VlConfigWrapper; both are protected so the steps can be replaced separately.
	 */
	protected String decryptAndDecompressConfig(byte[] configData) {
		return new VLXConverter().decryptAndDecompress(configData);
	}

	protected VlConfigWrapper readConfig(byte[] configData) {
		return VlConfigWrapper.create(decryptAndDecompressConfig(configData));
	}

	/**
	 * Reads the version from the RAW header the same way as extractVersion, then stores and
	 * publishes values only when that version matches the stored one; a missing version stays null
	 * and so fails the check.
	 */
	protected void onChannelCharacteristicValue(ConimonBinaryObject message) {

		if (!(message instanceof BinaryTransfer)) {
			logger.error("invalid message type {}", message.getClass());
			return;
		}

		String versionString = null;

		BinaryTransfer ccvTransfer = (BinaryTransfer) message;
		if (ccvTransfer.getHeaders().containsKey(BinaryTransfer.TransferHeader.RAW.getHeaderKey())) {
			// The header value is only parsed when the RAW header is declared to hold a String;
			// any other declared type makes this handler throw.
			if (BinaryTransfer.TransferHeader.RAW.getValueClass() == String.class) {
				ControlMessage controlMessage = gson.fromJson(
						(String) ccvTransfer.getHeaders().get(BinaryTransfer.TransferHeader.RAW.getHeaderKey()), ControlMessage.class);


				if (controlMessage.isWithParams()) {
					JsonElement jsonParameter = controlMessage.getJsonParameter();
					if (jsonParameter != null && jsonParameter.isJsonObject()) {

						JsonObject jsonParameterObject = jsonParameter.getAsJsonObject();
						if (jsonParameterObject.has("version")) {
							versionString = jsonParameterObject.get("version").getAsString();
						}
					}
				}
			} else {
				throw new IllegalArgumentException("Cannot parse header value of " + BinaryTransfer.TransferHeader.RAW);
			}
		}

		if (verifyConfigVersion(versionString)) {
			try {
				// An empty batch is not stored, but the CHARACTERISTIC_VALUES event is still
				// published with the empty list.
				List<ChannelCharacteristicValueResponse> ccvs = readCharacteristics((BinaryTransfer) message);

				if (!ccvs.isEmpty()) {
					processIncomingValues(ccvs);
				}

				ToolCommunication.publishEvent(this,
						ToolCommunication.CommunicationTopic.CHARACTERISTIC_VALUES,
						new CharacteristicsMessage(ccvs));
			} catch (Exception e) {
				Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(toolId);
				logger.info("Could not process incoming characteristics message! Sending Adhoc Report event");
				optProject.ifPresent(customerProject -> Events.getInstance().publishGenericEvent(ConfigurationErrorMessage.generateEventTopic(), new ConfigurationErrorMessage(e, customerProject, toolId)));
			}
		} else {
			logger.error("{} stopped channel processing during version check", getToolId());
		}
	}

	/**
	 * Stores all values of one batch in a single transaction and publishes the created sets as one
	 * event afterwards; without a project nothing is stored, and without a stored configuration
	 * the tool is put into ERROR_CONFIG_MISSING.
	 */
	protected void processIncomingValues(List<ChannelCharacteristicValueResponse> ccvs) {
		List<IDSAggregateKpiValueSet> resultSets = new ArrayList<>();
		Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(getToolId());

		if (optProject.isPresent()) {
			try (KpiDAO kpiDao = new KpiDAO(optProject.get().getRealm())) {
				VLXConnectorService vlxService = EntityServiceFactory.create(VLXConnectorService.class, kpiDao);

				CustomerProject project = optProject.get();
				AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, kpiDao);

				Optional<VlConfigWrapper> optVlConfigWrapper = vlxService.getConfigWrapper(getToolId());
				if (optVlConfigWrapper.isEmpty()) {
					logger.info("{} no active vlx configuration found", getToolId());
					processToolError(VLXWsConnectorStatusCode.ERROR_CONFIG_MISSING);
					return;
				}

				VlEntityConverter vlEntityConverter = new VlEntityConverter(optVlConfigWrapper.get());

				kpiDao.inTransaction(em -> {
					for (ChannelCharacteristicValueResponse ccv : ccvs) {
						// Channel ids outside 0 to channel count minus one are logged and skipped,
						// e.g. with 4 channels only ids 0 to 3 are processed.
						if (ccv.getChannelId() >= 0 && ccv.getChannelId() < vlEntityConverter.getVlConfig().getChannels().size()) {
							// Both a KPI found by the key for this channel and entry and an active
							// assignment for the characteristic asset at the derived URL are
							// needed before a value set is stored.
							final Optional<KpiEntity> kpiOpt = vlEntityConverter.getKpiKey(toolId, ccv.getChannelId(), ccv.getKpiId())
									.flatMap(key -> kpiDao.getKpiOptional(project, key));

							final String characteristicAssetUrl = vlEntityConverter.getCharacteristicAssetUrl(getToolId(), ccv.getChannelId(), ccv.getKpiId());
							KpiToAssetAssignmentService kpiAssignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, kpiDao);

							Optional<KpiToAssetAssignmentEntity> optAssignment = kpiDao.as(ConfigurationDAO.class).getAsset(characteristicAssetUrl)
									.flatMap(assetEntity -> kpiAssignmentService.getCurrentlyActiveVersionForAsset(assetEntity, project.getProjectConfiguration()));

							if (kpiOpt.isPresent() && optAssignment.isPresent()) {
								storeDataForLocation(optAssignment.get(), ccv, kpiDao, resultSets);
							} else {
								if (kpiOpt.isEmpty()) {
									logger.error("{} no Kpi configured for channel {}", getToolId(), ccv.getChannelId());
								}
								if (optAssignment.isEmpty()) {
									logger.warn("{} no assignment for channel {} characteristic {}", getToolId(), ccv.getChannelId(), ccv.getKpiId());
								}
							}
						} else {
							logger.error("invalid channel: {}", ccv.getChannelId());
						}
					}
				});

				Events.publishEntityEvent(GlobalMessage.InfoMsgType.ValueTransferFromAcquisitionTool, project, resultSets);
			} catch (PersistenceException pEx) {
				// On a persistence failure up to 20 of the sets built so far are described in the
				// log, one per line, with config id, KPI, asset and time window.
				String errorDetails = resultSets.stream()
						.limit(20)
						.map(set -> String.format("config: %d; kpi: %s(%d)@%s(%d); %s - %s",
								set.getConfigSet().getId(),
								set.getKpiToAssetAssignment().getKpi().getKey(), set.getKpiToAssetAssignment().getKpi().getId(),
								set.getKpiToAssetAssignment().getAsset().getUrl(), set.getKpiToAssetAssignment().getAsset().getId(),
								set.getStartDateTime().toString(), set.getEndDateTime().toString()
						))
						.collect(Collectors.joining("\n\t"));


				logger.error("exception during save. Values to store \n\t{}", errorDetails, pEx);
			}
		}
	}

	/**
	 * Builds one value set whose window ends now and starts the measurement duration earlier, e.g.
	 * 5000 ms gives now minus 5 seconds to now, then persists it and adds it to the results.
	 */
	private void storeDataForLocation(KpiToAssetAssignmentEntity assignment, ChannelCharacteristicValueResponse ccv, AbstractDAO uDao, List<IDSAggregateKpiValueSet> results) {
		OffsetDateTime odt = OffsetDateTime.now();

		// Copies keep exactly two slots: missing ones are filled with 0 and extra ones are
		// dropped, so counters [3] become [3, 0] for warning and error.
		int[] countersWarnError = Arrays.copyOf(ccv.getAlarmCounter(), 2);
		long[] durationWarnError = Arrays.copyOf(ccv.getAlarmDuration(), 2);

		IDSAggregateKpiValueSet set = new IDSAggregateKpiValueSet(assignment, assignment.getConfigSet(),
				odt.minus(ccv.getMeasurementDuration(), ChronoUnit.MILLIS), odt)
				.setValues(ccv.getMinValue(),
						ccv.getMaxValue(),
						ccv.getMeanValue(),
						countersWarnError[0],
						countersWarnError[1],
						durationWarnError[0],
						durationWarnError[1]);

		uDao.getEm().persist(set);
		results.add(set);
	}

	/**
	 * Decodes records until the buffer is empty, each record being: channel byte, characteristic
	 * byte, total duration long, a count byte then that many duration longs, a count byte then
	 * that many counter longs cut to int, then current, mean, min and max floats.
	 */
	private List<ChannelCharacteristicValueResponse> readCharacteristics(BinaryTransfer transfer) {
		Objects.requireNonNull(transfer);

		ByteBuffer payload = transfer.getPayload();
		ArrayList<ChannelCharacteristicValueResponse> ccvs = new ArrayList<>();

		// With two alarm durations and two counters a record takes 1+1+8+1+16+1+16+16 = 60 bytes;
		// a payload ending mid-record makes a ByteBuffer read throw.
		while (payload.hasRemaining()) {
			int channelId = payload.get();
			int cvId = payload.get();

			long totalDuration = payload.getLong();

			long[] alarmDuration = new long[payload.get()];
			for (int adIndex = 0; adIndex < alarmDuration.length; ++adIndex) {
				alarmDuration[adIndex] = payload.getLong();
			}

			int[] alarmCounter = new int[payload.get()];
			for (int acIndex = 0; acIndex < alarmCounter.length; ++acIndex) {
				alarmCounter[acIndex] = (int) payload.getLong();
			}

			float currentValue = payload.getFloat();
			float meanValue = payload.getFloat();
			float minValue = payload.getFloat();
			float maxValue = payload.getFloat();

			logger.info("{} ccv min={} max={} mean={} current={}", getToolLogIdentifier(), minValue, maxValue, meanValue, currentValue);

			ccvs.add(new ChannelCharacteristicValueResponse(channelId, cvId,
					alarmCounter, totalDuration, alarmDuration,
					currentValue, meanValue, minValue, maxValue));
		}

		// The list is returned read-only, and the same list is both stored and published by the
		// caller.
		return Collections.unmodifiableList(ccvs);
	}

	@Override
	public void sendAsBinary(ByteBuffer byteMessage, SendCallback callback) {
	}

	/**
	 * Returns true only when the tool has a project, a stored configuration version, and the given
	 * version equals it exactly; e.g. "3" from the tool against "4" stored sets
	 * ERROR_CONFIG_VERSION and stops all tasks.
	 */
	protected boolean verifyConfigVersion(String configVersionVx) {
		Optional<CustomerProject> optProject = VLXConnectorService.getToolProject(getToolId());
		if (optProject.isPresent()) {
			try (DataAcquisitionAssetDAO daaDao = new DataAcquisitionAssetDAO(optProject.get().getRealm())) {
				VLXConnectorService vlxService = EntityServiceFactory.create(VLXConnectorService.class, daaDao);

				Optional<String> currentVersion = vlxService.getConfigVersion(getToolId());

				if (currentVersion.isEmpty()) {
					logger.error("{} has no vlx configuration set", getToolId());
					processToolError(VLXWsConnectorStatusCode.ERROR_CONFIG_MISSING);
					return false;
				} else {
					String configVersionWebapp = currentVersion.get();
					if (configVersionVx == null || !configVersionVx.equals(configVersionWebapp)) {
						logger.info("{} versions are different. VLX Version != VLX Webapp Version ({} != {})",
								getToolId(), configVersionVx, configVersionWebapp);
						processToolError(VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION);
						return false;
					} else {
						return true;
					}
				}
			}
		} else {
			logger.info("{} is not assigned to any project", getToolId());
			processToolError(ToolConnectorStatusCode.ERROR_NO_PROJECT);
			return false;
		}
	}

	/**
	 * Accepts only codes of status type ERROR; it publishes the configuration error event when the
	 * tool has a project, then sets the status and stops all scheduled tasks.
	 */
	protected void processToolError(IToolConnectorStatusCode errorCode) {
		if (errorCode.getStatusType() != IToolConnectorStatusCode.StatusType.ERROR) {
			throw new IllegalArgumentException("OnToolError should be called with an error type");
		}

		Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(toolId);
		logger.info("Adhoc report should be triggered. -" + errorCode.toMessage());
		if (optProject.isPresent()) {
			logger.info("Tool error occurred with message {}! Sending Adhoc Report event", errorCode.toMessage());
			Events.getInstance().publishGenericEvent(ConfigurationErrorMessage.generateEventTopic(), new ConfigurationErrorMessage(new Exception(errorCode.toMessage()), optProject.get(), toolId));
			logger.info("Adhoc report is triggered.");
		}

		setStatusCode(errorCode);
		stopTasks();
	}

	/**
	 * Log prefix of the tool id string plus the session id, or "N/A" when there is no session.
	 */
	private String getToolLogIdentifier() {
		String logName = VLXConnectorService.getToolIdString(getToolId());
		logName += " SessionId=" + (toolSession != null ? toolSession.getId() : "N/A");
		return logName;
	}

	/**
	 * Refreshes the tasks only when the changed link's data source is one of this tool's channels;
	 * a missing channel list counts as empty, so no refresh happens.
	 */
	private void onAssetEvent(AssetLinkChangedEvent event) {
		logger.debug("{} received asset event {}", toolId, event.getType());
		Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(getToolId());
		if (optProject.isEmpty()) {
			logger.warn("{} has no assigned project!", getToolId());
			processToolError(ToolConnectorStatusCode.ERROR_NO_PROJECT);
			return;
		}

		try (AttributeDAO dao = new AttributeDAO(optProject.get().getRealm())) {

			VLXConnectorService vlxConnectorService = EntityServiceFactory.create(VLXConnectorService.class, dao);

			List<ChannelMetaAssetEntity> channels = vlxConnectorService.getToolEntityChannels(getToolId())
					.orElse(Collections.emptyList());

			if (channels.stream().anyMatch((e) -> e.getId() == event.getDataSourceAssetId())) {
				refresh();
			}
		}
	}

	/**
	 * Does nothing when no server connector exists; otherwise the ping is submitted and a callback
	 * is stored under the process id, so an answered ping renews the connected flag and a failed
	 * one closes the connection as UNEXPECTED_CONDITION.
	 */
	@Override
	public void ping(final ByteBuffer payload) {
		if (SelsavelServerConnector.exists()) {
			MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
			Long processId = mtm.submitPing(this, payload, 3, Duration.ofSeconds(3));
			mtm.getTransferProcess(processId).addUpdateListener(this::onProcessUpdate);

			requestCallbacks.put(processId, new SendCallback() {
				@Override public void writeSuccess() {
					logger.debug("{} pong received", getToolLogIdentifier());
					SelsavelServerConnector.get().storeValue(VLXWsConnector.this, ToolCommunication.StorageKey.TOOL_CONNECTED, true, TOOL_CONNECTED_TIMOUT);
				}

				@Override public void writeFailed(Throwable x) {
					logger.info("{} heartbeat failed, closing connection", getToolLogIdentifier());
					VLXWsConnector.this.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Client did not respond to heartbeat ping"));
				}
			});
		}
	}

	/**
	 * Sends the ping synchronously and reports success right after the send; a JSR 356 sendPing
	 * throws IllegalArgumentException for payloads over 125 bytes, which is reported as a failure
	 * like an I/O error.
	 */
	@Override
	public void sendAsPing(ByteBuffer payload, SendCallback sendCallback) {
		try {
			toolSession.getBasicRemote().sendPing(payload);
			sendCallback.writeSuccess();
		} catch (IllegalArgumentException | IOException e) {
			sendCallback.writeFailed(e);
		}
	}

	@Override
	public String getSessionId() {
		return toolSession != null ? toolSession.getId() : null;
	}

	/**
	 * Pairs a scheduler task id with the configuration hash it was scheduled for; equality uses
	 * both fields so stopTask removes only the entry for that exact task.
	 */
	private static class TaskIdentifier {
		private final UUID taskId;
		private final int configHash;

		private TaskIdentifier(UUID taskId, int configHash) {
			this.taskId = taskId;
			this.configHash = configHash;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TaskIdentifier that = (TaskIdentifier) o;
			return configHash == that.configHash && Objects.equals(taskId, that.taskId);
		}

		@Override public int hashCode() {
			return Objects.hash(taskId, configHash);
		}
	}
}
