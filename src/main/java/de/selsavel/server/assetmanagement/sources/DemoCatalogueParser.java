/*
 * Reads a demo inventory of assets and configuration sets from JSON, taken from a file path when
 * that file exists and otherwise from a classpath resource. Gson fills the lists of a new parser
 * instance directly. Reading takes two passes: readInventory parses assets and sets while turning
 * every configuration item into null, and loadConfig parses the same source again, resolving each
 * item's set id and asset urls against the first pass's lists. loadConfig works only on an
 * instance returned by readInventory, whose resource name it reuses.
 */
package de.selsavel.server.assetmanagement.sources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.ScalarParameterConfigurationItem;
import de.selsavel.tools.FileTools;
import de.selsavel.type.GenericScalar;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.ScalarValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoCatalogueParser {

    /**
     * Filled by Gson from JSON fields of the same name; the getters hand them out read-only.
     */
    private final List<AssetEntity> assets = new ArrayList<>();
    private final List<ConfigurationSet> configSets = new ArrayList<>();

    /**
     * After readInventory this holds one null per item, since items are deserialized as null in
     * that pass; loadConfig replaces them with real items.
     */
    private final List<AbstractConfigurationItem> assetConfigs = new ArrayList<>();

    /**
     * Not a JSON field; readInventory sets it so loadConfig can read the same source again.
     */
    private String resName;
    protected static Logger logger = LoggerFactory.getLogger(DemoCatalogueParser.class);


    public List<AssetEntity> getAssets() {
        return Collections.unmodifiableList(assets);
    }


    public List<ConfigurationSet> getConfigSets() {
        return Collections.unmodifiableList(configSets);
    }

    /**
     * For an existing file, any read or parse error is logged and the result is empty.
     */
    public static Optional<DemoCatalogueParser> readInventory(String resName) {

        // configuration items are skipped here; loadConfig reads them once assets and sets are known
        JsonDeserializer<AbstractConfigurationItem> deserializer = new JsonDeserializer<AbstractConfigurationItem>() {

            @Override
            public AbstractConfigurationItem deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                return null;
            }
        };

        Gson customGson = new GsonBuilder()
                .registerTypeAdapter(AbstractConfigurationItem.class, deserializer)
                .registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {
            public DateTime deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // Dates are parsed from their string form with DateTime.parse, the same way in
                // both passes.
                return DateTime.parse(json.getAsString());
            }
        }).create();

        Optional<DemoCatalogueParser> inv = getFromResource(resName, customGson);

        if (inv.isPresent()) {
            // Set after parsing because Gson has no value for it.
            inv.get().resName = resName;
        }

        return inv;

    }

    public boolean loadConfig() {

        JsonDeserializer<AbstractConfigurationItem> deserializer = new JsonDeserializer<AbstractConfigurationItem>() {

            @Override
            public AbstractConfigurationItem deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {

                JsonObject jsonObject = json.getAsJsonObject();
                // An item names its set by numeric id and its subject asset by url; get on the
                // stream result throws NoSuchElementException when nothing matches, which ends the
                // parse.
                long setId = jsonObject.get("set").getAsLong();
                final ConfigurationSet cSet = configSets.stream().filter(set -> set.getId() == setId)
                        .findAny().get();

                String subject = jsonObject.get("subjectAsset").getAsString();
                final AssetEntity subjectAsset = assets.stream().filter(asset -> asset.getUrl().equals(subject))
                        .findAny().get();

                // The type string must match a PropertyValue constant name exactly, or valueOf
                // throws IllegalArgumentException.
                final PropertyValue type = PropertyValue.valueOf(jsonObject.get("type").getAsString());


                // Any item with jsonValue becomes a scalar parameter read as GenericScalar
                // whatever its type, and jsonValue is checked before objectAsset, so it wins when
                // both are present.
                if (jsonObject.has("jsonValue")) {
                    switch (type) {
                        default:
                            ScalarValue<?> value = context.deserialize(jsonObject.get("jsonValue"), GenericScalar.class);
                            return new ScalarParameterConfigurationItem(subjectAsset,
                                    type, value, cSet);
                    }
                } else if (jsonObject.has("objectAsset")) {
                    AssetEntity objectAsset = null;
                    // A JSON null objectAsset gives a link with no object asset; a url that
                    // matches no asset throws IllegalStateException.
                    if (!jsonObject.get("objectAsset").isJsonNull()) {
                        String object = jsonObject.get("objectAsset").getAsString();
                        Optional<AssetEntity> optObject = assets.stream().filter(asset -> asset.getUrl().equals(object))
                                .findAny();
                        if (!optObject.isPresent()) {
                            throw new IllegalStateException();
                        }
                        objectAsset = optObject.get();
                    }
                    return new AssetToAssetConfigurationItem(subjectAsset, type, cSet, objectAsset);
                } else {
                    // An item with neither jsonValue nor objectAsset is rejected.
                    throw new JsonParseException("field missing!");
                }
            }
        };


        Gson customGson = new GsonBuilder()
                .registerTypeAdapter(AbstractConfigurationItem.class, deserializer)
                .registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {
            public DateTime deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                return DateTime.parse(json.getAsString());
            }
        }).create();

        // Clearing first makes repeated calls replace the items instead of appending them again.
        assetConfigs.clear();
        Optional<DemoCatalogueParser> inv = getFromResource(resName, customGson);
        // Copies the items from the throwaway instance Gson built; get throws if the source could
        // not be read, so the method returns true or throws, never false.
        assetConfigs.addAll(inv.get().assetConfigs);
        return true;
    }

    private static Optional<DemoCatalogueParser> getFromResource(String resName, Gson gson) {
        Optional<DemoCatalogueParser> inv = Optional.empty();
        // A path to an existing file wins over a classpath resource of the same name.
        if (new File(resName).exists()) {
            try (InputStream istr = new FileInputStream(resName)) {
                inv = FileTools.loadJson(istr, gson, DemoCatalogueParser.class);
            } catch (Exception e) {
                logger.error("error reading resource file {}", resName, e);
            }
        } else {
            // Otherwise the name is resolved by Class.getResourceAsStream, relative to this
            // class's package unless it starts with a slash, and errors here are not caught in
            // this method.
            inv = FileTools.loadJson(
                    DemoCatalogueParser.class.getResourceAsStream(resName), gson, DemoCatalogueParser.class);
        }
        return inv;
    }

    /**
     * Unlike the other getters this returns the live list, which loadConfig clears and refills.
     */
    public List<AbstractConfigurationItem> getAssetConfigs() {
        return assetConfigs;
    }
}
