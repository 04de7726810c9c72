/*
 * Defines the built-in attributes and turns raw values into typed attribute value entities. An
 * attribute's declared data type is mapped to a StorageClass by forClass. The two factory methods
 * then switch on that class to build the matching value entity, either by parsing text or by
 * casting an object. findUniqueValue looks up an existing stored value by attribute and by the
 * string form of the value.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.BooleanAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.DoubleAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.EntityAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.LongAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.StringAttributeValueEntity;

import java.util.Optional;
import java.util.stream.Stream;

public final class Attributes {

  /**
   * Each constant pairs a url key with the Java class expected for its value, for example
   * SampleCount with Long and Spectrogram with BinaryValueEntity.
   */
  public static enum CoreAttribute implements RegisteredAttribute {

    MeasurementEventInterval("attribute.measurementEvent", RecordingConfigurationEntity.class),
    MaintenanceEvent("attribute.maintenanceEvent", EventEntity.class),

    SampleCount("attribute.sampleCount", Long.class),
    SampleSize("attribute.sampleSize", Long.class),
    ReferenceVariable("attribute.referenceVariable", String.class),

    Spectrogram("attribute.spectrogram", BinaryValueEntity.class),

    KpiThreshold("attribute.asset.kpiThreshold", KpiRangeEntity.class),

    WaveSignal("attribute.waveSignal", BinaryValueEntity.class),

    LocationKey("attribute.locationKey", String.class),

    OrientationKey("attribute.orientationKey", String.class),

    BearingType("attribute.bearingType", String.class),

    AssetKpiConfiguration("attribute.assetKpiConfiguration", String.class),

    DisableRecording("attribute.disableRecording", Long.class),

    CurrentlyDisplayedKpi("attribute.currenlyDisplayedKpi", String.class),

    AssetToolUser("attribute.tooluser", SelsavelUser.class),

    ToolChannelIndex("attribute.toolChannelIndex", Long.class),

    MANUFACTURER("attribute.asset.manufacturer", String.class),

    MODEL("attribute.asset.model", String.class),

    ;

    private final Class<?> valueClass;
    private final String url;

    private <T extends AbstractEntity> CoreAttribute(final String url, final Class<?> valueClass) {
      this.valueClass = valueClass;
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }

    @Override
    public Class<?> getValueClass() {
      return valueClass;
    }
  }

  /**
   * Links each supported Java data type to the value entity class that stores it.
   */
  public static enum StorageClass {
    TEXT(String.class, StringAttributeValueEntity.class),
    INTEGER(Long.class, LongAttributeValueEntity.class),
    FLOAT(Double.class, DoubleAttributeValueEntity.class),
    BOOLEAN(Boolean.class, BooleanAttributeValueEntity.class),
    ENTITY(AbstractEntity.class, EntityAttributeValueEntity.class);

    private final Class<?> dataType;
    private Class<? extends AbstractAttributeValueEntity> valueClass;

    private <T extends AbstractAttributeValueEntity, Q> StorageClass(final Class<Q> dataType,
                                                                     final Class<T> valueClass) {
      this.dataType = dataType;
      this.valueClass = valueClass;
    }

    public Class<?> getDataType() {
      return dataType;
    }

    public Class<? extends AbstractAttributeValueEntity> getValueClass() {
      return valueClass;
    }

    /**
     * Picks the constant whose data type is clazz or a supertype of it. Long.class yields INTEGER
     * and any AbstractEntity subclass yields ENTITY. Integer.class or Number.class match none
     * because Long is not assignable from them, so they throw IllegalArgumentException.
     */
    public static StorageClass forClass(final Class<?> clazz) {
      Optional<StorageClass> optAttribute = Stream.of(values()).filter(sc -> sc.getDataType().isAssignableFrom(clazz)).findAny();
      if (!optAttribute.isPresent())
        throw new IllegalArgumentException(String.format("no storage class found for %s", clazz));

      return optAttribute.get();
    }

  }

  /**
   * T is chosen by the caller through an unchecked cast, so a T that differs from the created
   * entity class fails with ClassCastException at the caller's assignment.
   */
  @SuppressWarnings("unchecked")
  public static <T extends AbstractAttributeValueEntity> T createValueFromText(final AttributeEntity attribute,
                                                                              final String text) {

    StorageClass sc = StorageClass.forClass(attribute.getDataType());

    // ENTITY has no case here and falls to default, so entity-typed attributes cannot be created
    // from text.
    switch (sc) {
      case TEXT:
        return (T) new StringAttributeValueEntity(attribute, text);
      case INTEGER:
        // Malformed text such as "1.5" throws NumberFormatException. Boolean.parseBoolean gives
        // true only for "true" in any letter case, so "yes" becomes false.
        return (T) new LongAttributeValueEntity(attribute, Long.parseLong(text));
      case FLOAT:
        return (T) new DoubleAttributeValueEntity(attribute, Double.parseDouble(text));
      case BOOLEAN:
        return (T) new BooleanAttributeValueEntity(attribute, Boolean.parseBoolean(text));
      default:
        throw new UnsupportedOperationException("no factory for " + attribute.getUrl());

    }

  }

  @SuppressWarnings("unchecked")
  public static <T extends AbstractAttributeValueEntity> T createValue(final AttributeEntity attribute,
                                                                       final Object value) {

    StorageClass sc = StorageClass.forClass(attribute.getDataType());

    // Numeric cases accept any Number: an Integer 5 becomes 5L and a Double 2.9 is truncated to 2L
    // by longValue. A value of the wrong type throws ClassCastException, and a null value throws
    // NullPointerException in the Number and Boolean cases.
    switch (sc) {
      case TEXT:
        return (T) new StringAttributeValueEntity(attribute, (String) value);
      case INTEGER:
        return (T) new LongAttributeValueEntity(attribute, ((Number) value).longValue());
      case FLOAT:
        return (T) new DoubleAttributeValueEntity(attribute, ((Number) value).doubleValue());
      case BOOLEAN:
        return (T) new BooleanAttributeValueEntity(attribute, ((Boolean) value).booleanValue());
      case ENTITY:
        return (T) new EntityAttributeValueEntity<AbstractEntity>(attribute, (AbstractEntity) value);
      default:
        throw new UnsupportedOperationException("no factory for " + attribute.getUrl());

    }

  }

  /**
   * Matches by the value's toString form, so a Long value 12 is looked up as "12"; a null value
   * throws NullPointerException before the DAO is called.
   */
  public static <T extends AbstractAttributeValueEntity> Optional<T> findUniqueValue(final AttributeDAO dao,
                                                                                     final T newVal) {

    return dao.getValueByValue(newVal.getAttribute(), newVal.getValue().toString());

  }

}
