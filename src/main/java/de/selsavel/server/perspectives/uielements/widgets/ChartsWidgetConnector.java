/*
 * Receives lists of KPI ids from ChartsWidget, which passes an empty list whenever the current
 * asset changes.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import java.util.List;

public interface ChartsWidgetConnector {
	void updateKpis(List<String> kpiIds);
}
