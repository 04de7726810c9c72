/*
 * Callback through which a running operation reports progress, success or failure.
 */
package de.selsavel.server;

public interface OpProgressListener {

	void opFailed();

	void opSucceeded();

	void opProgress(float progress, String message);

}
