/*
 * Contract for laying out a KPI's value bands on a display for the current UI context.
 */
package de.selsavel.server.data.format;

import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.userinteraction.UserInteractionController;

public interface KpiDisplayFormatter {
	KpiDisplayRange getDisplayRange(String kpiId, AssetKPIRange range, UserInteractionController uiController);
}
