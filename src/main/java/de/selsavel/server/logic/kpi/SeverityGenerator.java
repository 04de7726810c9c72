/*
 * Contract for looking up an asset's highest KPI severity, empty when none is known.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.Optional;

public interface SeverityGenerator {
    
    Optional<AbstractSeverityGenerator.KPISeverity> getOptionalMaxSeverity(AssetEntity asset);
}
