/*
 * No-op base implementation of SelsavelChartCallback: every notification method does nothing, so
 * subclasses override only the events they care about.
 */
package de.selsavel.server.perspectives.uielements.interfaces.impl;

import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.Timespan;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChartCallback;
import de.selsavel.server.perspectives.uielements.widgets.types.MeasurementEntry;

import java.util.Collection;

public class DefaultSelsavelChartCallback implements SelsavelChartCallback<Object> {

	@Override
	public void measurementsNavigated(Object source, long timestamp) {
		// nothing
	}

	@Override
	public void measurementsSelected(Object source, Timespan selectedTimespan) {
		// nothing
	}

	@Override
	public Collection<MeasurementEntry<Object>> getMeasurementsBetween(Object source, Timespan timespan) {
		// Callers get null here, not an empty collection, unless a subclass overrides this method.
		return null;
	}

	@Override
	public void measurementSelected(Object source, MeasurementEntry<Object> selectedMeasurement) {
		// nothing
	}

	@Override
	public void dataPointClicked(Object source, String seriesID, int index,
			GenericDataPoint<?, ? extends Number> dataPoint) {
		// nothing
	}
}
