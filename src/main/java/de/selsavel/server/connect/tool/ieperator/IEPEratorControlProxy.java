/*
 * Offers recording and configuration control for one tool id by publishing events on that tool's
 * communication topics, which IEPEratorConnector subscribes to for the same id and turns into
 * device commands. Recording calls and configuration updates only publish and return;
 * getCurrentConfiguration instead returns a SyncRequest that pairs a REQUEST_CONFIG publication
 * with a reply expected on CONFIG_DATA, mapped from TextMessage to its string. Restarting is not
 * supported.
 */
package de.selsavel.server.connect.tool.ieperator;

import de.selsavel.server.connect.ability.Configurable;
import de.selsavel.server.connect.ability.Recordable;
import de.selsavel.server.connect.event.RecordingToggleMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolCommunication.CommunicationTopic;
import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.state.dto.ToolStatusDTO;
import de.selsavel.server.connect.tool.DefaultToolControlProxy;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.impl.SyncRequest;
import de.selsavel.server.events.messages.TextMessage;

import java.time.Duration;
import java.util.Set;

/**
 * Proxy to handle interaction with a connected ieperator
 */

public class IEPEratorControlProxy extends DefaultToolControlProxy implements Configurable, Recordable {

  public IEPEratorControlProxy(String toolId) {
    super(toolId);
  }

  @Override
  public void startRecording(Set<Integer> channelIndices) {
    ToolCommunication.publishEvent(getToolId(), CommunicationTopic.REQUEST_RECORDING_START, new RecordingToggleMessage(channelIndices));
  }

  @Override
  public void startRecording(Set<Integer> channelIndices, Duration duration) {
    ToolCommunication.publishEvent(getToolId(), CommunicationTopic.REQUEST_RECORDING_START, new RecordingToggleMessage(channelIndices, duration));
  }

  @Override
  public void stopRecording(Set<Integer> channelIndices) {
    ToolCommunication.publishEvent(getToolId(), CommunicationTopic.REQUEST_RECORDING_STOP, new RecordingToggleMessage(channelIndices));
  }

  @Override
  public SyncRequest<String> getCurrentConfiguration() {
    // An empty text is sent because the connector's requestConfiguration rejects a null message,
    // while the content is ignored.
    return Events.getInstance().request(ToolCommunication.getToolTopic(toolId, CommunicationTopic.REQUEST_CONFIG), new TextMessage(""), ToolCommunication.getToolTopic(toolId, CommunicationTopic.CONFIG_DATA), TextMessage.class, TextMessage::getMessage);
  }

  @Override
  public void updateConfiguration(String configuration) {
    ToolCommunication.publishEvent(getToolId(), CommunicationTopic.REQUESTS_CONFIG_UPDATE, new TextMessage(configuration));
  }

  @Override
  public void restartTool() {
    throw new UnsupportedOperationException("Cannot restart ieperator");
  }


  @Override
  public void updateListener(String listenerId, ToolControlListener listener) {
    // After the base class has handled the listener, only IEPEratorControlListener instances also
    // get TOOL_STATUS_SAVED events, decoded as ToolStatusDTO and passed to onStatusSaved.
    super.updateListener(listenerId, listener);

    if(listener instanceof IEPEratorControlListener) {
      IEPEratorControlListener ieperatorListener = (IEPEratorControlListener) listener;

      updateListener(CommunicationTopic.TOOL_STATUS_SAVED, ToolStatusDTO.class, ieperatorListener::onStatusSaved);
    }
  }
}
