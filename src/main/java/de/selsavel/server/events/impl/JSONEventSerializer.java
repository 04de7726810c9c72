package de.selsavel.server.events.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.events.Event;
import de.selsavel.server.events.EventMetaData;
import de.selsavel.server.events.EventSerializer;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.Pair;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.session.InvalidSessionException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

/**
 * This class serializes events to JSON and deserializes them again.<br>
 * 
 * The event payload is serialized or deserialized with gson.<br>
 * The structure of the events is:
 * 
 * <pre>
 * <code>{
 * 		"version":1,
 * 		"metadata":{
 * 			"sender":"sender name",
 * 			"senderThread":"name of the sending thread",
 * 			"senderUser":"id of sender user",
 * 			"senderRealm":"name of sender user default realm",
 * 			"eventClass":"class name of the event",
 * 			"timestamp":1234 // unix timestamp in ms of when the event was originally sent
 * 		},
 * 		"payload":"{JSON String of event}"
 * 	}
 * </code>
 * </pre>
 *
 */
public class JSONEventSerializer implements EventSerializer {
	private static final int SERIALIZER_VERSION = 1;
	private final static Logger logger = LoggerFactory.getLogger(JSONEventSerializer.class);

	private Gson gson;

	public JSONEventSerializer() {
		// NaN and infinite values in events are written instead of rejected.
		gson = new GsonBuilder().serializeSpecialFloatingPointValues()
				.registerTypeHierarchyAdapter(Throwable.class, new ThrowableAdapter()).create();
	}

	/**
	 * Events that carry an error (ToolErrorMessage, ConfigurationErrorMessage) hold a Throwable, whose
	 * fields are closed to reflection and whose cause may be itself; it travels as its class name and
	 * message and comes back as an Exception with that message.
	 */
	private static class ThrowableAdapter implements JsonSerializer<Throwable>, JsonDeserializer<Throwable> {

		@Override
		public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
			final JsonObject json = new JsonObject();
			json.addProperty("class", src.getClass().getName());
			json.addProperty("message", src.getMessage());
			return json;
		}

		@Override
		public Throwable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			final JsonElement message = json.getAsJsonObject().get("message");
			return new Exception(message == null || message.isJsonNull() ? null : message.getAsString());
		}
	}

	@Override
	public String serialize(Event event) {
		Objects.requireNonNull(event);
		JSONObject json = new JSONObject();
		json.put("version", SERIALIZER_VERSION);
		JSONObject metaData = new JSONObject();
		metaData.put("sender", Events.getSenderName());
		metaData.put("senderThread", Thread.currentThread().getName());
		metaData.put("senderUser", getSenderUser());
		metaData.put("senderRealm", getSenderRealm());
		// add class name for automatically later deserialization
		metaData.put("eventClass", event.getClass().getName());
		// The timestamp is the time of serialization, in milliseconds.
		metaData.put("timestamp", System.currentTimeMillis());
		json.put("metadata", metaData);
		// The payload is stored as a JSON string inside the envelope rather than as a nested
		// object, so it is encoded twice.
		String eventJSON = gson.toJson(event);
		json.put("payload", eventJSON);
		return json.toString();
	}

	private String getSenderUser() {
		try {
			// "-1" marks the absence of a current user.
			return Subjects.getCurrentUser() != null ? "" + Subjects.getCurrentUser().getId() : "-1";
		} catch (UnavailableSecurityManagerException | InvalidSessionException | IllegalStateException e) {
			// session does not exists, might happen if no UI is available
			logger.debug(
					"Session does not exists. Error was: {}. It might be normal (not a real error), in case no UI is available.",
					e.getClass().getSimpleName());
			return "-1";
		}
	}

	private String getSenderRealm() {
		try {
			// With no user or no default customer manager this yields "", but an unavailable
			// session yields "-1".
			return Optional.ofNullable(Subjects.getCurrentUser()).map(SelsavelUser::getDefaultCustomerManager).map(CustomerManager::getName).orElse("");
		} catch (UnavailableSecurityManagerException | InvalidSessionException | IllegalStateException e) {
			// session does not exists, might happen if no UI is available
			logger.debug(
					"Session does not exists. Error was: {}. It might be normal (not a real error), in case no UI is available.",
					e.getClass().getSimpleName());
			return "-1";
		}
	}

	@Override
	public <T extends Event> Pair<T, EventMetaData> deserialize(String content, Class<T> cls) {
		JSONObject json = new JSONObject(content);
		// Only newer versions are rejected; events at this version or an older one are accepted.
		if (json.getInt("version") > SERIALIZER_VERSION) {
			throw new IllegalStateException(
					"event was serialized with an higher serializer version, so serializer cannot unserialize this event");
		}
		JSONObject metaData = json.getJSONObject("metadata");
		String sender = metaData.getString("sender");
		String eventClass = metaData.getString("eventClass");
		long timestamp = metaData.getLong("timestamp");
		try {
			// The concrete type comes from the metadata, not from cls, so a subclass of cls is
			// rebuilt as its own type. Unrelated classes are rejected just below.
			Class<T> targetClass = (Class<T>) Class.forName(eventClass);
			if (!cls.isAssignableFrom(targetClass)) {
				throw new IllegalStateException("event cannot be unserialize to given event class '"
						+ cls.getCanonicalName() + "', because event is of class '" + eventClass + "'");
			}
			String payload = json.getString("payload");
			T event = gson.fromJson(payload, targetClass);
			return Pair.create(event, new EventMetaData(sender, timestamp));
		} catch (ClassNotFoundException e) {
			logger.error("could not unserialize event content", e);
		}
		// Reached only when the named class cannot be loaded. A null result makes the caller's
		// pair access fail, and DefaultEventSystem's consumer wrapper swallows that failure.
		return null;
	}
}
