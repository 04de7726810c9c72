/*
 * Read-only view of one state entry: its time range as raw and localized values, display color,
 * reliability, underlying state, tooltip support, and nested per-asset items of the same type.
 */
package de.selsavel.server.data.state;

import de.selsavel.server.data.dtos.AssetDTO;

import java.time.OffsetDateTime;
import java.util.Map;

public interface DiagnosisObjectStateViewItem {

    OffsetDateTime getStartTime();

    String getLocalizedStartTime();

    OffsetDateTime getEndTime();

    String getLocalizedEndTime();

    String getLocalizedTimeRange();

    String getColor();

    boolean isReliable();

    DiagnosisObjectState getDiagnosisObjectState();

    Map<AssetDTO, DiagnosisObjectStateViewItem> getPrimaryStates();

    boolean isTooltipSupported();
}
