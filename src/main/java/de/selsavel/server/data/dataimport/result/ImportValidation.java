/*
 * The single check ImportResult uses to choose success or failure.
 */
package de.selsavel.server.data.dataimport.result;

public interface ImportValidation {

    boolean isValid();

}
