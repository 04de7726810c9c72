/*
 * Unchecked exception that ImportSuccess throws whenever getError is called.
 */
package de.selsavel.server.data.dataimport.result;

public class SuccessfulResultHasNoErrorException extends RuntimeException {
}
