/*
 * Callback receiving a dragged plot line's id and its new axis value.
 */
package de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline;

public interface PlotlineMovedListener {

	void plotlineMoved(String plotLineId, double newValue);
	
}
