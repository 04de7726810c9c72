package de.selsavel.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.OffsetDateTime;

import org.joda.time.DateTime;

/**
 * Gson set up for the messages exchanged with the measurement tools (control messages, binary
 * transfer headers, recording metadata). Unlike {@link FileTools#gson()} it knows nothing of JPA
 * entities or config adapters; it writes dates as ISO-8601 strings and keeps NaN and infinite
 * sample values.
 */
public final class SerializationTools {

	/**
	 * Serializer and deserializer are registered separately for each type, and Gson uses each for
	 * its own direction. Values are written with toString() and read back with parse(), which
	 * accept the same ISO-8601 form. The Gson instance is immutable, so one shared instance
	 * suffices.
	 */
	private static final Gson MESSAGE_GSON = new GsonBuilder()
			.serializeSpecialFloatingPointValues()
			.registerTypeAdapter(DateTime.class,
					(JsonSerializer<DateTime>) (time, type, context) -> new JsonPrimitive(time.toString()))
			.registerTypeAdapter(DateTime.class,
					(JsonDeserializer<DateTime>) (json, type, context) -> DateTime.parse(json.getAsString()))
			.registerTypeAdapter(OffsetDateTime.class,
					(JsonSerializer<OffsetDateTime>) (time, type, context) -> new JsonPrimitive(time.toString()))
			.registerTypeAdapter(OffsetDateTime.class,
					(JsonDeserializer<OffsetDateTime>) (json, type, context) -> OffsetDateTime.parse(json.getAsString()))
			.create();

	private SerializationTools() {
		throw new IllegalStateException("static util class");
	}

	/**
	 * @return the shared, thread-safe Gson for tool messages
	 */
	public static Gson getMessageGson() {
		return MESSAGE_GSON;
	}
}
