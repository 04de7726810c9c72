/*
 * Bridges one IEPErator tool and the server: event-bus requests (recording start/stop,
 * configuration read/update) become JSON ControlMessages whose command is the translated topic for
 * this tool id, and are sent through the endpoint adapter. Incoming text is parsed with Gson into
 * ControlMessages and dispatched to the consumers that onConnect registers: a current
 * configuration is republished as a CONFIG_DATA event, and a status is stored in the metadata
 * service and becomes the connector's status code. subscribeToEventSystem and
 * unsubscribeFromEventSystem share proxyCommandsSubscription, so re-subscribing replaces rather
 * than stacks handlers. Binary traffic is not supported in either direction.
 */
package de.selsavel.server.connect.tool.ieperator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.DefaultSendCallback;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.endpoint.adapater.EndpointAdapter;
import de.selsavel.server.connect.event.RecordingToggleMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.meta.service.ToolMetaDataService;
import de.selsavel.server.connect.state.code.MQTTToolStatusCode;
import de.selsavel.server.connect.state.dto.ToolStatusDTO;
import de.selsavel.server.connect.tool.dto.ToolDTO;
import de.selsavel.server.connect.topic.dto.ConfigurationDTO;
import de.selsavel.server.connect.topic.dto.ConfigurationRequestDTO;
import de.selsavel.server.connect.topic.dto.RecordingStartDTO;
import de.selsavel.server.connect.topic.dto.RecordingStopDTO;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.events.Event;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.messages.TextMessage;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocketclient.ConimonBinaryObject;

/**
 * ToolConnector for IEPErator tools. Handles communication between SelsavelServer and Tool.
 */
public class IEPEratorConnector extends ToolConnector {

  private final static Logger logger = LoggerFactory.getLogger(IEPEratorConnector.class);

  private ToolMetaDataService toolMetaDataService;
  /**
   * Holds the four event-bus subscriptions made in subscribeToEventSystem so
   * unsubscribeFromEventSystem can drop them together.
   */
  private SubscriptionSet proxyCommandsSubscription;
  /**
   * Turns an IEPEratorTopics value plus this tool's id into the command string used both for
   * outgoing messages and as the key of incoming consumers.
   */
  private IEPEratorTopicTranslatorService topicTranslatorService;
  private EndpointAdapter endpointAdapter;
  private Gson gson;

  /**
   * All dependencies are checked up front: an empty tool id gives IllegalArgumentException, nulls
   * give NullPointerException. toolId goes into the inherited field; no event subscriptions are
   * made here.
   */
  public IEPEratorConnector(String toolId, ToolMetaDataService toolMetaDataService,
                            IEPEratorTopicTranslatorService topicTranslatorService,
                            EndpointAdapter endpointAdapter, Gson gson) {
    Objects.requireNonNull(toolId);
    if (toolId.isEmpty()) {
      throw new IllegalArgumentException("Tool id cannot be empty");
    }
    Objects.requireNonNull(endpointAdapter);
    Objects.requireNonNull(toolMetaDataService);
    Objects.requireNonNull(topicTranslatorService);
    Objects.requireNonNull(gson);

    this.toolId = toolId;
    this.endpointAdapter = endpointAdapter;
    this.toolMetaDataService = toolMetaDataService;
    this.topicTranslatorService = topicTranslatorService;
    this.proxyCommandsSubscription = new SubscriptionSet();

    this.gson = gson;
  }

  /**
   * Consumers are keyed by the translated topic, so for tool id t1 the status handler is
   * registered under devices/t1/status.
   */
  protected void createControlMessageListeners() {
    registerControlMessageConsumer(getCommand(IEPEratorTopics.CONFIG_CURRENT), this::onCurrentConfiguration);
    registerControlMessageConsumer(getCommand(IEPEratorTopics.STATUS), this::onStatus);
  }

  public void subscribeToEventSystem() {
    // Clearing first keeps a second call from leaving duplicate handlers on the same topics.
    unsubscribeFromEventSystem();
    // Each lambda drops the event metadata and forwards only the message; the handlers throw
    // IllegalArgumentException when the payload has the wrong type.
    proxyCommandsSubscription.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_RECORDING_START, (message, meta) -> onStartRecording(message)));
    proxyCommandsSubscription.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_RECORDING_STOP, (message, meta) -> onStopRecording(message)));
    proxyCommandsSubscription.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG, (message, meta) -> onRequestConfiguration(message)));
    proxyCommandsSubscription.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.REQUESTS_CONFIG_UPDATE, (message, meta) -> onUpdateConfiguration(message)));
    logger.info("{} Started listening on events", getToolLogIdentifier());
  }

  public void unsubscribeFromEventSystem() {
    // The log line appears only when at least one subscription was removed, so repeated calls stay
    // quiet.
    if(proxyCommandsSubscription.unsubscribeAll() > 0) {
      logger.info("{} Stopped listening on events", getToolLogIdentifier());
    }
  }


  public void onConnect() {
    // The central server connector is notified only if it exists, otherwise a warning is logged;
    // the control listeners are registered in either case.
    if(SelsavelServerConnector.exists()) {
      SelsavelServerConnector.get().onToolConnect(this);
    }
    else {
      logger.warn("{} Selsavel server connector not present", getToolLogIdentifier());
    }

    createControlMessageListeners();
  }

  public void onDisconnect(boolean closedAbnormally, String reasonPhrase) {
    if(SelsavelServerConnector.exists()) {
      SelsavelServerConnector.get().onToolDisconnect(this, closedAbnormally, reasonPhrase);
    }
    else {
      logger.warn("{} Selsavel server connector not present", getToolLogIdentifier());
    }
  }

  /**
   * Only RecordingToggleMessage is accepted; failures while processing it are logged and
   * swallowed, but a wrong event type escapes to the caller as IllegalArgumentException.
   */
  public void onStartRecording(Event event) {
    if(event instanceof RecordingToggleMessage) {
      try {
        startRecording((RecordingToggleMessage) event);
      } catch(Exception e) {
        logger.error("{} Failed to process recording start event {}",getToolLogIdentifier(), e);
      }
      return;
    }
    throw new IllegalArgumentException(getToolLogIdentifier()+" Invalid event type for start recording");
  }

  /**
   * Same contract as onStartRecording, for stop requests.
   */
  public void onStopRecording(Event event) {
    if(event instanceof RecordingToggleMessage) {
      try {
        stopRecording((RecordingToggleMessage) event);
      } catch(Exception e) {
        logger.error("{} Failed to process recording stop event {}",getToolLogIdentifier(), e);
      }
      return;
    }
    throw new IllegalArgumentException(getToolLogIdentifier()+" Invalid event type for stop recording");
  }

  /**
   * Listener to handle configuration update requests
   * @param configuration Event-Message with string-payload containing configuration
   */
  public void onUpdateConfiguration(Event configuration) {
    // Only JsonProcessingException is caught here, and the exception itself is not included in the
    // log line.
    if(configuration instanceof TextMessage) {
      try {
        updateConfiguration(((TextMessage) configuration).getMessage());
      } catch(JsonProcessingException e) {
        logger.error("{} Failed to process configuration update event",getToolLogIdentifier());
      }
      return;
    }
    throw new IllegalArgumentException(getToolLogIdentifier()+" Invalid event type for update configuration");
  }

  /**
   * Listener to handle configuration requests
   * @param message Message-event that does not contain any payload
   */
  public void onRequestConfiguration(Event message) {
    // A wrong event type is logged and then thrown as IllegalArgumentException; a TextMessage's
    // text is passed on only to satisfy requestConfiguration's non-null check.
    if(message instanceof TextMessage) {
      try {
        requestConfiguration(((TextMessage) message).getMessage());
      } catch(JsonProcessingException e) {
        logger.error("{} Failed to process configuration request event",getToolLogIdentifier());
      }
      return;
    }
    else {
      logger.error("{} Received invalid configuration request event type",getToolLogIdentifier());
    }
    throw new IllegalArgumentException(getToolLogIdentifier()+" Invalid event type for request configuration");
  }

  /**
   * Sends a recording start request to the tool. Send failures are logged.
   * @param recordingToggleMessage Recording instructions
   */
  public void startRecording(RecordingToggleMessage recordingToggleMessage) {
    Objects.requireNonNull(recordingToggleMessage);

    // Channel indices and the optional duration are copied into the DTO, which Gson turns into the
    // JSON parameter of the start_recording command.
    RecordingStartDTO recordingDTO = new RecordingStartDTO(recordingToggleMessage.getChannelIndicies(), recordingToggleMessage.getRecordingDuration());
    try {
      ControlMessage controlMessage = new ControlMessage(getCommand(IEPEratorTopics.RECORDING_START), gson.toJsonTree(recordingDTO));
      // The catch below covers exceptions thrown while building or handing off the message; the
      // outcome of the send itself goes to DefaultSendCallback.
      sendAsText(controlMessage, new DefaultSendCallback());
    } catch(Exception e) {
      logger.error("{} Failed to create recording start request {}",getToolLogIdentifier(), e);
    }
  }

  /**
   * Sends a recording stop request to the tool. Send failures are logged.
   * @param recordingToggleMessage Recording instructions
   */
  public void stopRecording(RecordingToggleMessage recordingToggleMessage) {
    Objects.requireNonNull(recordingToggleMessage);

    // A stop command carries no duration, so a supplied one is dropped with a warning rather than
    // rejected.
    if(recordingToggleMessage.getRecordingDuration().isPresent()) {
      logger.warn("{} Duration for recording stop will be ignored", getToolLogIdentifier());
    }

    RecordingStopDTO recordingDTO = new RecordingStopDTO(recordingToggleMessage.getChannelIndicies());
    try {
      ControlMessage controlMessage = new ControlMessage(getCommand(IEPEratorTopics.RECORDING_STOP), gson.toJsonTree(recordingDTO));
      sendAsText(controlMessage, new DefaultSendCallback());
    } catch(Exception e) {
      logger.error("{} Failed to create recording stop request {}",getToolLogIdentifier(), e);
    }
  }

  /**
   * Creates a configuration update request to update the configuration of a tool.
   * @param configuration New configuration (Json)
   */
  public void updateConfiguration(String configuration) throws JsonProcessingException {
    Objects.requireNonNull(configuration);

    // An empty configuration is still sent, only with a warning.
    if(configuration.isEmpty()) {
      logger.warn("{} New configuration is empty", getToolLogIdentifier());
    }

    ConfigurationDTO configurationDTO = new ConfigurationDTO(configuration);
    try {
      ControlMessage controlMessage = new ControlMessage(getCommand(IEPEratorTopics.CONFIG_UPDATE), gson.toJsonTree(configurationDTO));
      sendAsText(controlMessage, new DefaultSendCallback());
    } catch(Exception e) {
      logger.error("{} Failed to create configuration update request {}",getToolLogIdentifier(), e);
    }
  }

  /**
   * Requests the currently active configuration from the tool
   * @param message Unused, must not be null
   */

  public void requestConfiguration(String message) throws JsonProcessingException {
    Objects.requireNonNull(message, "Message has no purpose, but cannot be null for future compatibility");

    try {
      // Sends a read_config command with an empty ConfigurationRequestDTO; unlike the other
      // senders, a failure here is logged and rethrown to the caller.
      ControlMessage controlMessage = new ControlMessage(getCommand(IEPEratorTopics.CONFIG_READ), gson.toJsonTree(new ConfigurationRequestDTO()));
      sendAsText(controlMessage, new DefaultSendCallback());
    } catch(Exception e) {
      logger.error("{} Failed to create configuration request",getToolLogIdentifier());
      throw e;
    }
  }

  /**
   * The tool's reply is parsed into ConfigurationDTO only as a check, and the original JSON text
   * is republished unchanged on CONFIG_DATA, the topic
   * IEPEratorControlProxy.getCurrentConfiguration expects its reply on. A JSON null parameter
   * makes fromJson return null, which requireNonNull turns into an exception, so nothing is
   * published.
   */
  protected void onCurrentConfiguration(ControlMessage controlMessage) {
    String configurationJson = controlMessage.getJsonParameter().toString();
    try {
      Objects.requireNonNull(gson.fromJson(configurationJson, ConfigurationDTO.class));
      ToolCommunication.publishEvent(this, ToolCommunication.CommunicationTopic.CONFIG_DATA, new TextMessage(configurationJson));
    } catch(Exception e) {
      logger.error("{} Failed to read configuration message: {} {}", getToolLogIdentifier(), configurationJson, e);
    }
  }

  protected void onStatus(ControlMessage controlMessage) {
    // Status messages without parameters, or whose parameter is not a JSON object, are ignored
    // without logging.
    if(controlMessage.isWithParams() && controlMessage.getJsonParameter().isJsonObject()) {
      String status = controlMessage.getJsonParameter().toString();
      try {
        // The parsed status is tagged with this tool's ToolDTO, stored through the metadata
        // service and then turned into the current status code; only JSON syntax errors are caught
        // here.
        ToolStatusDTO toolStatusDTO = gson.fromJson(status, ToolStatusDTO.class);
        toolStatusDTO.setTool(asDTO());
        toolMetaDataService.addToolStatus(toolStatusDTO);
        setStatusCode(new MQTTToolStatusCode(toolStatusDTO));
      } catch(JsonSyntaxException e) {
        logger.error("{} Failed to read status message {} {}", getToolLogIdentifier(), status, e);
      }
    }
  }

  // communication
  @Override
  public void sendAsText(ControlMessage message, SendCallback callback) {
    // The ControlMessage is handed to the endpoint adapter as an object together with the
    // callback, not as a serialized string.
    endpointAdapter.sendMessage(message, callback);
  }

  @Override
  public void sendAsBinary(ByteBuffer byteMessage, SendCallback callback) {
    // IEPErator communication is JSON text only; sending and receiving binary both throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException(getToolLogIdentifier()+" Binary messages are not supported");
  }

  @Override
  public void close() {
    logger.debug("{} close (does nothing)", getToolLogIdentifier());
  }

  @Override
  public void onTextMessageReceived(String message) {
    try {
      // Any parse or dispatch failure, including one thrown by a registered consumer, is logged
      // with the raw text and not rethrown.
      ControlMessage controlMessage = gson.fromJson(message, ControlMessage.class);
      notifyControlMessageListener(controlMessage);
    } catch(Exception e) {
      logger.error("{} Failed to read control message '{}' \n Exception",getToolLogIdentifier(), message, e);
    }
  }

  @Override
  public void onBinaryMessageReceived(ConimonBinaryObject message) {
    throw new UnsupportedOperationException(getToolLogIdentifier() + " Tool only accepts json messages as string");
  }

  // log message prefix
  private String getToolLogIdentifier() {
    // For tool id t1 this yields "IEPErator:t1 ::", the prefix of every log line and exception
    // message in this class.
    return "IEPErator:" + getToolId() + " ::";
  }

  public ToolDTO asDTO() {
    // The realm is looked up by building a UserSummary from the tool id; the id itself is passed
    // through unchanged.
    UserSummary userSummary = new UserSummary(getToolId());
    return new ToolDTO(getToolId(), userSummary.getRealmName());
  }

  /**
   * For tool id t1, CONFIG_UPDATE gives devices/t1/write_config, while ADVERTISEMENT gives the
   * advertisement base followed by /t1.
   */
  public String getCommand(IEPEratorTopics topic) {
    return topicTranslatorService.getTopic(getToolId(), topic);
  }
}
