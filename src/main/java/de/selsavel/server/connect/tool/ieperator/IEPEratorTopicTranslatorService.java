/*
 * Builds the topic string for an IEPErator command from a tool id: ADVERTISEMENT uses the
 * inherited advertisement base plus /toolId, every other topic uses devices/toolId/ followed by
 * its name, e.g. devices/t1/status.
 */
package de.selsavel.server.connect.tool.ieperator;

import de.selsavel.server.connect.tool.services.TopicTranslatorService;

import org.springframework.stereotype.Service;

@Service
public class IEPEratorTopicTranslatorService extends TopicTranslatorService {

  public IEPEratorTopicTranslatorService() {
    super();
  }

  public String getTopic(String toolId, IEPEratorTopics topic) {
    if(topic.equals(IEPEratorTopics.ADVERTISEMENT)) {
      return getDeviceAdvertisementBase() + "/" + toolId;
    }
    else {
      return getTopicDeviceBase(toolId) + topic.getTopicName();
    }
  }

  public String getTopicDeviceBase(String toolId) {
    return "devices/" + toolId + "/";
  }

  /**
   * Appending # yields a pattern covering every topic under one device, e.g. devices/t1/#.
   */
  public String getTopicDeviceBaseWildcard(String toolId) {
    return getTopicDeviceBase(toolId) + "#";
  }
}
