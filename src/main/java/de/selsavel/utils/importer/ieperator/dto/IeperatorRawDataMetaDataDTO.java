/*
 * Carries the metadata that goes with one block of raw data from the importer: a timestamp, a
 * sensitivity, the channel indices it covers, a signal type and an optional gain. Jackson fills it
 * through the no-argument constructor and the setters. A caller checks requiresScaling to decide
 * whether the gain block has to be applied. The nested Gain type groups a scaling type, an offset
 * and a map of values keyed by string.
 */
package de.selsavel.utils.importer.ieperator.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.selsavel.type.PropertyValue;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Fields in the input that this class does not declare are skipped, so extra keys do not make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IeperatorRawDataMetaDataDTO {
  private OffsetDateTime timestamp;
  /**
   * This is a primitive, so if the key is missing it stays 0.0 instead of becoming null.
   */
  private double sensitivity;
  private List<Integer> channelIndices;
  private PropertyValue signalType;

  /**
   * When the key is absent, gain stays null, and requiresScaling then returns false.
   */
  @JsonProperty(required = false)
  private Gain gain;

  public static class Gain {
    private ScalingType type;
    /**
     * This is a primitive, so a gain block that has no offset key gets 0.0.
     */
    private double offset;
    private Map<String, Double> values;

    public Gain() {
    }

    public Gain(ScalingType type, double offset, Map<String, Double> values) {
      this.type = type;
      this.offset = offset;
      this.values = values;
    }

    public ScalingType getType() {
      return type;
    }

    public void setType(ScalingType type) {
      this.type = type;
    }

    public double getOffset() {
      return offset;
    }

    public void setOffset(double offset) {
      this.offset = offset;
    }

    public Map<String, Double> getValues() {
      return values;
    }

    public void setValues(Map<String, Double> values) {
      this.values = values;
    }
  }

  public IeperatorRawDataMetaDataDTO() {
  }

  public IeperatorRawDataMetaDataDTO(OffsetDateTime timestamp, double sensitivity, List<Integer> channelIndices, PropertyValue signalType, Gain gain) {
    this.timestamp = timestamp;
    this.sensitivity = sensitivity;
    this.channelIndices = channelIndices;
    this.signalType = signalType;
    this.gain = gain;
  }

  public OffsetDateTime getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(OffsetDateTime timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Only the presence of a gain block counts here, not its contents. A gain with a null type or an
   * empty values map still returns true.
   */
  public boolean requiresScaling() {
    return this.gain != null;
  }

  public double getSensitivity() {
    return this.sensitivity;
  }

  public void setSensitivity(double sensitivity) {
    this.sensitivity = sensitivity;
  }

  public List<Integer> getChannelIndices() {
    return channelIndices;
  }

  public void setChannelIndices(List<Integer> channelIndices) {
    this.channelIndices = channelIndices;
  }

  public PropertyValue getSignalType() {
    return signalType;
  }

  public void setSignalType(PropertyValue signalType) {
    this.signalType = signalType;
  }

  public Gain getGain() {
    return gain;
  }

  public void setGain(Gain gain) {
    this.gain = gain;
  }

}
