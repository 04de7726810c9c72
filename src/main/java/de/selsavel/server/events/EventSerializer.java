/*
 * Converts events to strings and back; deserializing also returns the event's metadata.
 */
package de.selsavel.server.events;

public interface EventSerializer {
    String serialize(Event event);
    <T extends Event> Pair<T, EventMetaData> deserialize(String data, Class<T> eventClass);
}
