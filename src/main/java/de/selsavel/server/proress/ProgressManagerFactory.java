/*
 * Looks up or creates the ProgressManager used by the caller.
 */
package de.selsavel.server.proress;

import de.selsavel.server.progress.ProgressManager;

public interface ProgressManagerFactory {
    ProgressManager get();
    ProgressManager create();
}
