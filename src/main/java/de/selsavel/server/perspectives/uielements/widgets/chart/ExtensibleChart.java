/*
 * Vaadin Chart subclass that hands moveable plot-line support to a MoveablePlotlines helper bound
 * to this chart. Each drawChart overload first draws, then marks the helper dirty. The other
 * methods forward plot-line ids and listeners to the helper unchanged.
 */
package de.selsavel.server.perspectives.uielements.widgets.chart;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;

import de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline.MoveablePlotlines;
import de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline.PlotlineMovedListener;

/**
 * Extensible chart
 */
public class ExtensibleChart extends Chart {

	private static final long serialVersionUID = 3030453787750451548L;

	/**
	 * Created together with the chart during field initialization, before the constructor body
	 * runs, and kept for the chart's whole lifetime.
	 */
	private MoveablePlotlines mpl = new MoveablePlotlines(this);

	public ExtensibleChart(ChartType chartType) {
		super(chartType);
	}

	@Override
	public void drawChart(Configuration configuration) {
		super.drawChart(configuration);
		// The helper is marked dirty only after the superclass has drawn, so each new
		// configuration, object or JSON, is followed by the mark.
		mpl.markDirty();
	}

	@Override
	public void drawChart(String jsonConfig) {
		super.drawChart(jsonConfig);
		mpl.markDirty();
	}

	public void enableMoveable(boolean xAxis, int axisIndex, boolean updateLabel, String... plotlineIDs) {
		mpl.makeMoveable(xAxis, axisIndex, updateLabel, plotlineIDs);
	}

	public void disableMoveable(String... plotlineIDs) {
		mpl.removeMoveable(plotlineIDs);
	}

	public void addPlotlineMovedListener(PlotlineMovedListener listener) {
		mpl.addPlotlineMovedListener(listener);
	}

	public void removePlotlineMovedListener(PlotlineMovedListener listener) {
		mpl.removePlotlineMovedListener(listener);
	}
}
