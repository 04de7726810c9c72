package de.selsavel.server.perspectives.uielements.interfaces;

import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.Timespan;
import de.selsavel.server.perspectives.uielements.widgets.types.MeasurementEntry;

import java.util.Collection;

/**
 * The callback that can be registered at a {@link de.selsavel.server.perspectives.uielements.SelsavelChart}
 * @param <T> the data type of the measurements
 */
public interface SelsavelChartCallback<T> {

    /**
     * Use the function to return a list of measurements to show.
     *
     * Please note, that the returned list must
     * only contain items from the given timespan, as others will be ignored.
     * @param sender the sender of the call, implementing {@link SelsavelChartSelectionListener}
     * @param timespan the timespan to return the measurements for
     * @return a measurement list to show on the chart
     */
    Collection<MeasurementEntry<T>> getMeasurementsBetween(Object sender, Timespan timespan);

    /**
     * Triggered when the user selects a measurement to show
     * @param sender the sender of the call
     * @param selectedMeasurement the selected measurement entry
     */
    void measurementSelected(Object sender, MeasurementEntry<T> selectedMeasurement);

    /**
     * Called when the user clicks on a datapoint
     * @param series series in which the point is contained
     * @param point the clicked point
     */
    void dataPointClicked(Object sender, String series, int index, GenericDataPoint<?, ? extends Number> point);

    /**
     * Called when the user navigates the chart, i.e. by clicking the navigation buttons or using the table
     * @param sender the sender of the call
     * @param navigation the distance to navigate, i.e. 1 for next or -10 for 10 backwards
     */
    void measurementsNavigated(Object sender, long navigation);

    /**
     * Called when the user sets the start and stop date by brushing
     * @param sender the sender of the call
     * @param newRange the new selected time range
     */
    void measurementsSelected(Object sender, Timespan newRange);
}
