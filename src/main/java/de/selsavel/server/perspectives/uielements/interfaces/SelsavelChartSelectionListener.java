package de.selsavel.server.perspectives.uielements.interfaces;

/**
 * Receives the range of measurement indices currently shown in a chart; the bounds are doubles, so
 * they need not be whole indices.
 */
public interface SelsavelChartSelectionListener {
    /**
     * triggered when the shown measurements within the chart changed, i.e. by navigating through the measurements
     * @param sender the sender of the call
     * @param startIndex the lowest shown index of the chart
     * @param stopIndex the highest shown index of the chart
     */
    void measurementsNavigated(Object sender, double startIndex, double stopIndex);
}
