package de.selsavel.server.events;

import java.util.Objects;

/**
 * Holds the single global event system; all access is synchronized on the class.
 */
public class EventSystemHolder {

    private static EventSystem instance;

    /**
     * Sets a new instance for the holder class.
     * The caller must close the eventsystem by himself before if it really needs to be replaced.
     *
     * @param eventSystem new event system
     */
    public static synchronized void setInstance(EventSystem eventSystem) {
        // Null is rejected; to reset, use cleanUp instead.
        Objects.requireNonNull(eventSystem);
        // A previous instance is replaced without being closed.
        EventSystemHolder.instance = eventSystem;
    }

    /**
     * Get instance
     *
     * @return instance of event system. Throws an IllegalStateException if it was not set before
     */
    protected static synchronized EventSystem getInstance() {
        if (instance == null) {
            throw new IllegalStateException("eventsystem was not initialized before");
        }
        return instance;
    }

    /**
     * cleans state up and reset to the clean state.
     */
    public static synchronized void cleanUp() {
        // Closes before clearing so the old system releases its adapters; a second call does
        // nothing.
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Check whether a instance was already set.
     *
     * @return true if already was initialized before
     */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
