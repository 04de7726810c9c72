package de.selsavel.server.perspectives;

/**
 * Bean which is used to initialize a view with Gson.
 */
public interface ViewConfiguration {

}
