/*
 * Collects optional diagnostic checkpoints from calculations into one process-wide list and
 * renders them as pretty-printed JSON. Recording happens only when the system property
 * log.calculations equals "true", ignoring case. Each log call merges its parameter maps into one
 * entry. getPrintLog serializes all entries, using adapters that shrink entities and data
 * collections to short summaries, and reset empties the list.
 */
package de.selsavel.server.logic.kpi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.selsavel.server.data.conversion.LongTransformedCollection;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;
import de.selsavel.server.data.types.Spectrum;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CalculationLogger {
  /**
   * The property is read once when the class loads, so setting it later has no effect.
   */
  private static final boolean CALCULATIONLOG_ENABLED = "true".equalsIgnoreCase(System.getProperty("log.calculations", "false"));

  @SuppressWarnings("unused")
  private static class CalculationLog {

    final String checkpoint;
    final String id;
    /**
     * The TreeMap sorts parameter names, so the JSON lists them alphabetically whatever their
     * insertion order.
     */
    final Map<String, Object> paramMap = new TreeMap<>();
    /**
     * Both time stamps are taken when log creates the entry; only timestamp appears in the JSON
     * output.
     */
    final long nanotime = System.nanoTime();
    final DateTime timestamp = new DateTime();

    @Override
    public String toString() {
      return "CalculationLog [id=" + id + ", checkpoint=" + checkpoint + ", value=" + paramMap + ", timestamp=" + timestamp + ", nanotime="
          + nanotime + "]";
    }

    public CalculationLog(String checkpoint, String id,Map<String, Object> params) {
      super();
      this.checkpoint = checkpoint;
      this.id = id;
      paramMap.putAll(params);
    }

  }
  /**
   * Shared by all threads; entries pile up without limit until reset is called.
   */
  private static final List<CalculationLog> logs = Collections.synchronizedList(new LinkedList<>());

  @SafeVarargs
  public static void log(String checkpoint,String id,Map<String, Object>... values) {
    if (!CALCULATIONLOG_ENABLED) return;

    Map<String, Object> allMap = new LinkedHashMap<>();
    for (Map<String, Object> map : values) {
      allMap.putAll(map);
    }

    logs.add(new CalculationLog(checkpoint,id,allMap));
  }




  /**
   * Writes an entity as just its runtime class and id, not all of its fields.
   */
  public static class GenericEntitySerializer implements JsonSerializer<RecordingMetaDataEntity> {
    @Override
    public JsonElement serialize(RecordingMetaDataEntity value, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();
      result.addProperty("class",value!=null?value.getClass().toGenericString():"null");
      result.addProperty("id",value.getId());
      return result;
    }
  }
  /**
   * Writes a data collection as its runtime class and element count, which keeps large series out
   * of the log. For a null value, class becomes the string "null" and size a JSON null.
   */
  public static class DataCollectionSerializer implements JsonSerializer<DataCollection2D<Serializable, Serializable>> {
    @Override
    public JsonElement serialize(DataCollection2D<Serializable, Serializable> value, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();
      result.addProperty("class",value!=null?value.getClass().toGenericString():"null");
      result.addProperty("size",value!=null?value.size():null);
      return result;
    }
  }
  /**
   * Writes id, checkpoint and ISO time first, then each parameter as a top-level property
   * serialized through the shared context. A parameter named id, checkpoint or time replaces that
   * property.
   */
  public static class CalculationLogSerializer implements JsonSerializer<CalculationLog> {
    private static final DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
    @Override
    public JsonElement serialize(CalculationLog value, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();
      result.addProperty("id",value.id);
      result.addProperty("checkpoint",value.checkpoint);
      result.addProperty("time",dtf.print(value.timestamp));
      for (Map.Entry<String, Object> entry : value.paramMap.entrySet()) {
        JsonElement json = context.serialize(entry.getValue());
        result.add(entry.getKey(),json);
      }

      return result;
    }
  }

  public static String getPrintLog() {
    // A new Gson is built on every call. Each adapter applies only to the exact class it is
    // registered for, and special floats such as NaN are written out instead of rejected.
    Gson gson = new GsonBuilder()
        .setPrettyPrinting()
        .serializeSpecialFloatingPointValues()
        .serializeNulls()
        .registerTypeAdapter(CalculationLog.class, new CalculationLogSerializer())
        .registerTypeAdapter(RecordingMetaDataEntity.class, new GenericEntitySerializer())
        .registerTypeAdapter(Spectrum.class, new DataCollectionSerializer())
        .registerTypeAdapter(LongTransformedCollection.class, new DataCollectionSerializer())
        .registerTypeAdapter(NanotimeDoubleArrayCollection.class, new DataCollectionSerializer())
        .create();
    return gson.toJson(logs);
  }

  public static void reset() {
    // Clears the entries even when logging is disabled.
    logs.clear();
  }

  public static boolean isEnabled() {
    return CALCULATIONLOG_ENABLED;
  }
}
