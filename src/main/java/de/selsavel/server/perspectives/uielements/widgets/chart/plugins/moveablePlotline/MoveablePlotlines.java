/*
 * Attaches a browser-side JavaScript extension to a Vaadin chart so that chosen plot lines can be
 * dragged. The server keeps a map from plot-line id to axis settings. makeMoveable and
 * removeMoveable edit that map and then ask the client to report that rendering finished. When the
 * client calls renderingFinished, enableMovablePlotlines is sent once per entry. Drag results come
 * back through plotLineMoved and go to every registered listener.
 */
package de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline;

import com.vaadin.addon.charts.Chart;
import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JavaScript("moveable_plotlines.js")
@JavaScript("jquery-3.3.1.min.js")
public class MoveablePlotlines extends AbstractJavaScriptExtension {

	private static final long serialVersionUID = 4420025974944479655L;
	
	/**
	 * Settings for one plot line, sent as the arguments of enableMovablePlotlines.
	 */
	private static class ToExtend{
		boolean xAxis;
		boolean updateLabel;
		int axisIndex;
		String plotLine;
		
		public ToExtend(boolean xAxis, int axisIndex, String plotLine, boolean updateLabel) {
			this.xAxis = xAxis;
			this.axisIndex = axisIndex;
			this.plotLine = plotLine;
			this.updateLabel = updateLabel;
		}
	}
	
	/**
	 * Keyed by plot-line id, so listing an id again replaces its earlier settings.
	 */
	private Map<String, ToExtend> toExtend = new HashMap<>();
	private List<PlotlineMovedListener> listeners = new ArrayList<>();
	
	/**
	 * Held while renderingFinished walks the map.
	 */
	private final Object lock = new Object();
	
	public MoveablePlotlines(Chart chart) {
		// extend the chart
		extend(chart);
		// define function to enable moveable plot lines
		addFunction("renderingFinished", arguments -> {
			synchronized (lock) {
				toExtend.values().forEach(te -> callFunction("enableMovablePlotlines", te.xAxis, te.axisIndex, te.plotLine, te.updateLabel));
			}
		});
		addFunction("plotLineMoved", arguments -> {
			// Calls that lack the id or the new value are dropped.
			if(arguments.get(1) == null || arguments.get(0) == null)return;
			String plID = arguments.getString(0);
			double newValue = arguments.getNumber(1);
			listeners.forEach(l -> l.plotlineMoved(plID, newValue));
		});
	}
	
	/**
	 * The axis flag, index and label flag apply to each id given.
	 */
	public void makeMoveable(boolean xAxis, int axisIndex, boolean updateLabel, String ... plotLines) {
		for(String pl : plotLines) {
			toExtend.put(pl, new ToExtend(xAxis, axisIndex, pl, updateLabel));
		}
		markDirty();
	}
	
	/**
	 * make the plot lines moveable again, if they have been removed from the plot
	 */
	public synchronized void markDirty() {
		callFunction("notifyRenderingFinished");
	}
	
	public void removeMoveable(String ... plotLines) {
		for(String pl : plotLines) toExtend.remove(pl);
		markDirty();
	}
	
	public void addPlotlineMovedListener(PlotlineMovedListener listener) {
		listeners.add(listener);
	}
	
	public void removePlotlineMovedListener(PlotlineMovedListener listener) {
		listeners.remove(listener);
	}
	
}
