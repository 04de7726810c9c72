/*
 * Lists the command names exchanged with a tool; each name is appended to the per-device base
 * path, except ADVERTISEMENT, which the translator places under a separate base.
 */
package de.selsavel.server.connect.tool.ieperator;

/**
 * IEPErator MQTT topics
 */
public enum IEPEratorTopics {
  // Advertisement
  ADVERTISEMENT("advertisement"),

  // Recording
  RECORDING_START("start_recording"),
  RECORDING_STOP("stop_recording"),

  // Config
  CONFIG_READ("read_config"),
  CONFIG_CURRENT("current_config"),
  CONFIG_UPDATE("write_config"),

  STATUS("status"),

  LAST_WILL("last_will");

  private final String topicName;

  IEPEratorTopics(String topicName) {
    this.topicName = topicName;
  }

  public String getTopicName() {
    return this.topicName;
  }

}
