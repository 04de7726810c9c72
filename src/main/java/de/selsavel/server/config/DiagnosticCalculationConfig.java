package de.selsavel.server.config;

import java.io.Serializable;

/**
 * Marker interface for diagnostic calculation configuration classes.
 */
public interface DiagnosticCalculationConfig extends Serializable {

}
