package de.selsavel.type;

import java.io.Serializable;

/**
 * Identifies one diagnostic calculation, such as a KPI trend. Implementations return the KPI id
 * from {@link Object#toString()}, which is used to look up limits and ranges.
 */
public interface DiagnosticCalculationKey extends Serializable {
}
